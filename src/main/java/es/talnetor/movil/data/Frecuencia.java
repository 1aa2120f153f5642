/*
 * Holds one service calendar parsed from JSON: names in two languages, an acronym, one flag per
 * weekday, and the festivo and especial flags. The constructor turns the weekday flags into a set
 * of Calendar day constants, which contiene checks; festivo is read only through esFestivo.
 */
package es.talnetor.movil.data;

import android.content.Context;

import es.talnetor.movil.utils.Utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Frecuencia {

	private Integer id;
	private String nombre;
	private String nombreIngles;
	private String acronimo;
	private Boolean lunes;
	private Boolean martes;
	private Boolean miercoles;
	private Boolean jueves;
	private Boolean viernes;
	private Boolean sabado;
	private Boolean domingo;
	private Boolean festivo;
	private Boolean especial;	
	/**
	 * Holds Calendar.DAY_OF_WEEK values; for example, lunes and viernes true give {MONDAY,
	 * FRIDAY}, that is {2, 6}. festivo and especial never enter this set.
	 */
	private Set<Integer> diasDeLaSemana = new TreeSet<Integer>();

	public Frecuencia(JSONObject obj) throws JSONException, ParseException {

		// Every key is required, so a missing key or a non-boolean flag throws JSONException.
		this.id = obj.getInt("id");
		this.nombre = obj.getString("nombre");
		this.nombreIngles = obj.getString("nombreIngles");
		this.acronimo = obj.getString("acronimo");
		this.lunes = obj.getBoolean("lunes");
		this.martes = obj.getBoolean("martes");
		this.miercoles = obj.getBoolean("miercoles");
		this.jueves = obj.getBoolean("jueves");
		this.viernes = obj.getBoolean("viernes");
		this.sabado = obj.getBoolean("sabado");
		this.domingo  = obj.getBoolean("domingo");
		this.festivo = obj.getBoolean("festivo");
		this.especial = obj.getBoolean("especial");
		
		// Añadir los días disponibles a la lista 
		if(domingo) this.diasDeLaSemana.add(Calendar.SUNDAY);
		if(lunes) this.diasDeLaSemana.add(Calendar.MONDAY);
		if(martes) this.diasDeLaSemana.add(Calendar.TUESDAY);
		if(miercoles) this.diasDeLaSemana.add(Calendar.WEDNESDAY);
		if(jueves) this.diasDeLaSemana.add(Calendar.THURSDAY);
		if(viernes) this.diasDeLaSemana.add(Calendar.FRIDAY);
		if(sabado) this.diasDeLaSemana.add(Calendar.SATURDAY);

	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNombre() {
		return this.nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNombreLocalizado(Context c) {
		// A Spanish system language gives nombre; any other language gives nombreIngles.
		if(Utils.esIdiomaDelSistemaEspanol(c)){
			return nombre;
		}
		return nombreIngles;		
	}
	
	public boolean contiene(int dia){
		// dia must be a Calendar day constant, such as the result of
		// Calendar.get(Calendar.DAY_OF_WEEK).
		return diasDeLaSemana.contains(dia);
	}

	public Boolean esFestivo(){
		return this.festivo;
	}
}
