/*
 * Holds a sales point read from a JSON object in which all five fields are required, keeping the
 * coordinates as text.
 */
package es.talnetor.movil.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase contiene los datos de un punto de venta.
 *
 */
public class PuntoDeVenta {
	private String id;
	private String direccion;
	private String nucleo;
	private String latitud;
	private String longitud;
	
	public PuntoDeVenta(JSONObject jsonPunto) throws JSONException {
		id = jsonPunto.getString("id");
		direccion = jsonPunto.getString("direccion");
		nucleo = jsonPunto.getString("nucleo");
		latitud = jsonPunto.getString("latitud");
		longitud = jsonPunto.getString("longitud");
	}


	public String getDireccion() {
		return direccion;
	}

	public String getNucleo() {
		return nucleo;
	}

	/**
	 * Parsed again on every call, so text like "36.5" gives 36.5 and non-numeric text throws
	 * NumberFormatException.
	 */
	public double getLatitud() {
		return Double.parseDouble(latitud);
	}

	public double getLongitud() {
		return Double.parseDouble(longitud);
	}
}
