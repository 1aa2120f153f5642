package es.talnetor.movil.data;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representa los datos que entrega el servicio de información sobre las paradas de una línea, agrupadas por sentido.
 */
public class Termometro {
	/**
	 * A TreeMap keeps the directions in ascending numeric order, for example 1 before 2, whatever
	 * order the JSON keys arrive in.
	 */
	private Map<Integer, List<ParadaTermometro>> datos = new TreeMap<>();

	public Termometro(JSONObject json) throws JSONException, ParseException {
		JSONObject datosJson = json.getJSONObject("datos");
		Iterator<String> itSentidos = datosJson.keys();
		String strSentido;
		while (itSentidos.hasNext()) {
			strSentido = itSentidos.next();
			// Each key of "datos" must be an integer direction whose value is an array of stops.
			JSONArray jsParadas = datosJson.getJSONArray(strSentido);
			int i, numParadas = jsParadas.length();
			List<ParadaTermometro> arParadas = new ArrayList<>(numParadas);
			for (i = 0; i < numParadas; ++i) {
				arParadas.add(new ParadaTermometro(jsParadas.getJSONObject(i)));
			}
			// A non-numeric key throws NumberFormatException, not ParseException.
			datos.put(Integer.parseInt(strSentido), arParadas);
		}
	}
	
	/**
	 * This is a live view of the map, so later addParada calls show up in it.
	 */
	public Set<Integer> getSentidos() { 
		return datos.keySet();
	}
	
	/**
	 * Añade una parada (idParada) al sentido especificado (idSentido). El método se encarga
	 * de verificar si el sentido está disponible antes de añadir la parada.
	 */
	public void addParada(Integer idSentido, ParadaTermometro idParada) {
		// datos is initialised when declared, so this branch never runs here.
		if (datos == null) {
			datos = new TreeMap<>();
		}
		// Creates the list for a direction that does not exist yet and then appends to it; no
		// duplicate check is made.
		List<ParadaTermometro> lstParadas = datos.computeIfAbsent(idSentido, k -> new ArrayList<>());
		lstParadas.add(idParada);
	}
	
	public String toString() {
		return datos.toString();
	}

	public List<ParadaTermometro> getParadas(Integer idSentido) {
		// Returns null for a direction that has no stops.
		return datos.get(idSentido);
	}
	
	public final static int SENTIDO_IDA = 1;
	public final static int SENTIDO_VUELTA = 2;

	/**
	 * Devuelve el número de sentidos a los que para la línea.
	 */
	public int getNumSentidos() {
		return datos.size();
	}

}
