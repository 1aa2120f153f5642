package es.talnetor.movil.data;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Organiza los datos del horario de METRO por idiomas
 *
 */
public class HorariosMetro {
	
	/**
	 * Keyed by language code; only "es" and "en" are stored.
	 */
	HashMap<String, JSONObject> mDatos;

    /**
     * Both languages are required; a missing one throws JSONException.
     */
    public HorariosMetro(JSONObject json) throws JSONException {
    	
    	//Idiomas: "es": español, "en": ingles
    	mDatos = new HashMap<String, JSONObject>(2);
    	mDatos.put("es", json.getJSONObject("es"));
    	mDatos.put("en", json.getJSONObject("en"));    	
    	   
    }
   
	/**
	 * Obtiene el JSONObject con la informacion de las tablas de horarios para
	 * el idioma correspondiente
	 */
    public JSONObject getHorarioMetroLocalizado(String idioma){
		// Returns null for any code other than "es" or "en".
		return mDatos.get(idioma);
	}
	
}
