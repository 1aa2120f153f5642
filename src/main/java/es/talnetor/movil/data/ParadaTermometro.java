/*
 * Holds one stop within one direction of a line, read from a JSON object whose four integer fields
 * idParada, orden, tipo and tiempo are all required. A missing or non-integer field makes the
 * constructor throw JSONException.
 */
package es.talnetor.movil.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para guardar los datos de una parada en un sentido de una línea.
 *
 */
public class ParadaTermometro {
	private Integer idParada;
	private Integer orden;
	private Integer tipo;
	private Integer tiempo;
	
	/**
	 * Values that tipo is compared against. orden has no getter and is only shown through
	 * toString.
	 */
	public final static int TIPO_SUBIDA = 1;
	public final static int TIPO_BAJADA = 2;

	public ParadaTermometro(JSONObject datos) throws JSONException {
		idParada = datos.getInt("idParada");
		orden = datos.getInt("orden");
		tipo = datos.getInt("tipo");
		tiempo = datos.getInt("tiempo");
	}

	public Integer getIdParada() { return idParada; }
	public Integer getTipo() { return tipo; }
	public Integer getTiempo() { return tiempo; } 
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ParadaTermometro {Id parada: ");
		sb.append(idParada);
		sb.append(", Orden: ");
		sb.append(orden);
		sb.append(", Tipo: ");
		sb.append(tipo);
		sb.append(", Tiempo: ");
		sb.append(tiempo);
		sb.append('}');
		
		return sb.toString();
	}
	
}
