/*
 * Parses the raw text of a pre-update response into public fields. exito and descripcion are
 * required, and the constructor throws JSONException when either is absent. version and error fall
 * back to the optString and optInt defaults, which is 0 for error.
 */
package es.talnetor.movil.data;

import org.json.JSONException;
import org.json.JSONObject;

public class RespuestaPreactualizacion {
	public boolean exito;
	public String version;
	public int error;				// Error con el que ha fallado la ejecución (si ha sido el caso)
	public String descripcion;
	
	public RespuestaPreactualizacion(String strRespuesta) throws JSONException {
		JSONObject respuesta = new JSONObject(strRespuesta);
		
		exito = respuesta.getBoolean("exito");
		version = respuesta.optString("version");
		error = respuesta.optInt("error");
		descripcion = respuesta.getString("descripcion");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "{ exito: " );
		sb.append( exito );
		sb.append( ", version: " );
		sb.append( version );
		sb.append( ", error: " );
		sb.append( error );
		sb.append( ", descripcion: " );
		sb.append( descripcion );
		sb.append( " }" );
		return sb.toString();
	}
}
