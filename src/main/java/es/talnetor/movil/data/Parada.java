/*
 * Holds a stop read from one JSON object of a service response. The constructor pulls the required
 * id, name, zone and town, then the optional position, notes and list of lines. The getters and
 * toString only expose what it stored. Missing optional parts are marked rather than rejected, so
 * callers check tienePosicion() before using the coordinates and allow getLineas() to return null.
 */
package es.talnetor.movil.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que contiene toda la información de una parada.
 * 
 */
public class Parada {
	private Integer id;
	private String nombre;
	private String zona;
	private String municipio;
	private Double latitud;
	private Double longitud;
	private boolean tienePosicion;
	private String observaciones;
	private List<String> lineas;
	
	/**
	 * Constructor de la clase a partir del JSONObject con la respuesta al servicio.
	 */
	public Parada(JSONObject jsonObj) throws JSONException {
			id = jsonObj.getInt("id");
			nombre = jsonObj.getString("nombre");
			zona = jsonObj.getString("zona");
			municipio = jsonObj.getString("municipio");
			JSONObject posicion;
			// Any failure in this block only clears the flag, including the NullPointerException
			// when optJSONObject returns null for a missing posicion. If latitud is read and
			// longitud then fails, latitud keeps its value.
			try {
				posicion = jsonObj.optJSONObject(("posicion"));
				latitud = posicion.getDouble("latitud");
				longitud = posicion.getDouble("longitud");
				tienePosicion = true;
			} catch (Exception e) {
				tienePosicion = false;
			}
			// Unlike the fields above, the notes and lines are optional: the opt* calls return
			// defaults instead of throwing.
			observaciones = jsonObj.optString("observaciones");
			JSONArray jsLineas = jsonObj.optJSONArray("lineas");
			// lineas is created only when the array exists, so without it getLineas() returns null
			// rather than an empty list.
			if (jsLineas != null) {
				int i;
				lineas = new ArrayList<>();
				for (i = 0; i < jsLineas.length(); ++i) {
					lineas.add(jsLineas.getString(i));
				}
			}
	}
	
	/**
	 * Método para obtener la lista de líneas que paran en esta parada.
	 */
	public List<String> getLineas(){ return lineas; }
	
	/**
	 * Método para convertir los datos de una parada en una cadena.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{id: ");
		sb.append(id);
		sb.append(", nombre: ");
		sb.append(nombre);
		sb.append(", zona: ");
		sb.append(zona);
		sb.append(", municipio: ");
		sb.append(municipio);
		sb.append(", latitud: ");
		sb.append(latitud);
		sb.append(", longitud: ");
		sb.append(longitud);
		sb.append(", observaciones: ");
		sb.append(observaciones);
		sb.append(", lineas: ");
		sb.append(lineas);
		sb.append('}');
		
		return sb.toString();
	}
	
	public String getNombre() {return nombre;}
	public Integer getId() { return id; }
	public String getZona() {return zona;}
	public String getMunicipio() {return municipio;}
	public Double getLatitud() {return latitud;}
	public Double getLongitud() {return longitud;}
	public String getObservaciones() {return observaciones;}
	public boolean tienePosicion() {return tienePosicion;}

	public final static  String ZONA_A = "A";
	public final static  String ZONA_B = "B";
	public final static  String ZONA_C = "C";
	public final static  String ZONA_D = "D";
	public final static  String ZONA_E = "E";

}
