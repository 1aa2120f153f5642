/*
 * Holds one timetable cell: a type string (nota, bdp or hora) and its text value, built either
 * from JSON or directly from two strings.
 */
package es.talnetor.movil.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementoHorario {

	public static final String TIPO_NOTA = "nota";
	public static final String TIPO_BDP = "bdp";
	public static final String TIPO_HORA = "hora";

	private String valor;
	protected String tipo;	


    public ElementoHorario(JSONObject json) throws JSONException{		
		// valor is optional and tipo is required, so a JSON object without tipo throws
		// JSONException.
		this.valor = json.optString("valor");
		this.tipo = json.getString("tipo");		
	}
	
	public ElementoHorario(String tipo, String valor){
		this.tipo = tipo;
		this.valor = valor;
	}

	public String getValor() {
		return valor;
	}
	public void setValor(String valor){
		this.valor = valor;
	}
	
	public boolean esBloqueDePaso(){		
		// The comparison ignores case, so "BDP" also matches; a null tipo from the second
		// constructor throws NullPointerException here.
		return this.tipo.equalsIgnoreCase(TIPO_BDP); 
	}
	
	public boolean esNota(){		
		return this.tipo.equalsIgnoreCase(TIPO_NOTA); 
	}

	@Override
	public String toString() {
		String info =
				  "Horario {tipo:" + tipo
		          + ", valor: " + valor + "}";
		return ""+ info;
	}

}
