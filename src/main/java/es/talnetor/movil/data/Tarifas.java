/*
 * Groups the fare data of bus, metro and train, each parsed from its own sub-object of one JSON
 * object and kept for later reads. Construction is all-or-nothing: every nested class reads its
 * keys with get* calls, so a single missing section or key throws JSONException and no Tarifas is
 * built. The bus and train fares keep several values as raw JSONArray objects for callers to walk,
 * while the metro fares are plain strings. Each class stores notes in Spanish and English and
 * picks one with the same language test.
 */
package es.talnetor.movil.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tarifas {

	TarifasBus mTarifasBus;
	TarifasMetro mTarifasMetro;
	TarifasTren mTarifasTren;

	/**
	 * Sections are built in the order bus, metro, train, and the first one that fails stops the
	 * rest.
	 */
	public Tarifas(JSONObject tarifas) throws JSONException {
		mTarifasBus = new TarifasBus(tarifas.getJSONObject("bus"));
		mTarifasMetro = new TarifasMetro(tarifas.getJSONObject("metro"));
		mTarifasTren = new TarifasTren(tarifas.getJSONObject("tren"));
	}

	public TarifasBus getTarifasBus() throws JSONException { return mTarifasBus; }
	public TarifasMetro getTarifasMetro() throws JSONException { return mTarifasMetro; }
	public TarifasTren getTarifasTren() throws JSONException { return mTarifasTren; }

	public static class TarifasBus {
		/**
		 * Kept as JSONArray without checking their contents, so callers read the elements and
		 * their types themselves.
		 */
		private JSONArray saltos;
		private JSONArray primera_etapa;
		private String transbordo;
		private JSONArray tiempo_transbordo;
		private JSONArray billete_sencillo;
		private String observaciones_tarjeta_en;
		private String observaciones_tarjeta_es;
		private String observaciones_sencillo_es;
		private String observaciones_sencillo_en;

		public TarifasBus (JSONObject tarifasBus) throws JSONException {
			saltos = tarifasBus.getJSONArray("saltos");
			primera_etapa = tarifasBus.getJSONArray("primera_etapa");
			transbordo = tarifasBus.getString("transbordo");
			tiempo_transbordo = tarifasBus.getJSONArray("tiempo_transbordo");
			billete_sencillo = tarifasBus.getJSONArray("billete_sencillo");
			observaciones_tarjeta_en = tarifasBus.getString("observaciones_tarjeta_en");
			observaciones_tarjeta_es = tarifasBus.getString("observaciones_tarjeta_es");
			observaciones_sencillo_es = tarifasBus.getString("observaciones_sencillo_es");
			observaciones_sencillo_en = tarifasBus.getString("observaciones_sencillo_en");
		}

		public JSONArray getSaltos() {	return saltos; }
		public JSONArray getPrimeraEtapa() { return primera_etapa; }
		public String getTransbordo() { return transbordo; }
		public JSONArray getTiempoTransbordo() { return tiempo_transbordo; }
		public JSONArray getBilleteSencillo() { return billete_sencillo; }
		/**
		 * The check is a case-insensitive substring match: "en" or "en_GB" becomes "EN..." and
		 * returns the English text, while "es" or any text without "EN" returns the Spanish one. A
		 * null language throws NullPointerException.
		 */
		public String getObservacionesTarjeta(String languaje) { 
			if (languaje.toUpperCase().contains("EN")) {
				return observaciones_tarjeta_en; 
			} else {
				return observaciones_tarjeta_es;
			}
		}
		public String getObservacionesSencillo(String languaje) { 
			if (languaje.toUpperCase().contains("EN")) {
				return observaciones_sencillo_en; 
			} else {
				return observaciones_sencillo_es;
			}
		}
	}

	public static class TarifasMetro {
		/**
		 * Unlike the bus fares, every metro value, including primera_etapa and tiempo_transbordo,
		 * is stored as a string rather than an array.
		 */
		private String primera_etapa;
		private String transbordo;
		private String tiempo_transbordo;
		private String billete_metro;
		private String tarjeta_metro;
		private String observaciones_tarjeta_es;
		private String observaciones_tarjeta_en;
		private String observaciones_otros_es;
		private String observaciones_otros_en;

		public TarifasMetro(JSONObject tarifasMetro) throws JSONException {
			primera_etapa = tarifasMetro.getString("primera_etapa");
			transbordo = tarifasMetro.getString("transbordo");
			tiempo_transbordo = tarifasMetro.getString("tiempo_transbordo");
			billete_metro = tarifasMetro.getString("billete_metro");
			tarjeta_metro = tarifasMetro.getString("tarjeta_metro");
			observaciones_tarjeta_es = tarifasMetro.getString("observaciones_tarjeta_es");
			observaciones_tarjeta_en = tarifasMetro.getString("observaciones_tarjeta_en");
			observaciones_otros_es = tarifasMetro.getString("observaciones_otros_es");
			observaciones_otros_en = tarifasMetro.getString("observaciones_otros_en");
		}

		public String getPrimeraEtapa() { return primera_etapa; }
		public String getTransbordo() { return transbordo; }
		public String getTiempoTransbordo() { return tiempo_transbordo; }
		public String getBilleteMetro() { return billete_metro; }
		public String getTarjetaMetro() { return tarjeta_metro; }
		/**
		 * Same language rule as the bus notes: English only when the upper-cased argument contains
		 * "EN".
		 */
		public String getObservacionesTarjeta(String languaje) { 
			if (languaje.toUpperCase().contains("EN")) {
				return observaciones_tarjeta_en;
			} else {
				return observaciones_tarjeta_es;
			}
		}
		public String getObservacionesOtros(String languaje) { 
			if (languaje.toUpperCase().contains("EN")) {
				return observaciones_otros_en;
			} else { 
				return observaciones_otros_es;
			}
		}
	}

	public static class TarifasTren {
		/**
		 * Both arrays are required and stored unchanged.
		 */
		private JSONArray saltos;
		private JSONArray tarifas;

		private String observaciones_es;
		private String observaciones_en;

		public TarifasTren(JSONObject tarifasTren) throws JSONException {
			saltos = tarifasTren.getJSONArray("saltos");
			tarifas = tarifasTren.getJSONArray("tarifas");

			observaciones_es = tarifasTren.getString("observaciones_es");
			observaciones_en = tarifasTren.getString("observaciones_en");
		}

		public JSONArray getSaltos(){ return saltos; }
		public JSONArray getTarifas(){ return tarifas; }

		/**
		 * Falls back to Spanish for any language whose upper-cased form lacks "EN", for example
		 * "ES" or "fr".
		 */
		public String getObservaciones(String languaje) {
			if (languaje.toUpperCase().contains("EN")) {
				return observaciones_en;
			} else { 
				return observaciones_es;
			}
		}
	}

}
