package es.talnetor.movil.data;

import java.util.Collections;
import java.util.List;

/**
 * Esta clase contiene la información básica de una parada que ha marcado el usuario como favorita.
 *
 */
public class ParadaFavorita {
	/** Código de parada */
	private Integer id;
	
	/** Nombre de la parada */
	private String nombre;
	
	/** Tiempos de paso */
	private List<TiempoDePaso> tiemposDePaso;
	
	/**
	 * Construye la parada a partir de su forma serializada ("id&nombre").
	 */
	ParadaFavorita(String textoSerializado) {
		// Expects at least "id&nombre". A name containing '&' is truncated at the first '&', and a
		// missing '&' throws ArrayIndexOutOfBoundsException. The '#' that toString appends is not
		// removed here, so it has to be stripped before this call.
		String[] campos = textoSerializado.split("&");
		this.id = Integer.parseInt(campos[0]);
		this.nombre = campos[1];
	}
	
	ParadaFavorita(Parada p) {
		this.id = p.getId();
		this.nombre = p.getNombre();
	}
	
	public Integer getId() {
		return this.id;
	}
	
	public String getNombre() {
		return this.nombre;
	}
	
	/**
	 * Método para 'serializar' los datos en una cadena, para poder guardarlos fácilmente.
	 */
	@Override
	public String toString() {
		// Los elementos se separan por '&'
		StringBuilder sb = new StringBuilder();
		// The output has the form "id&nombre#", for example "123&Plaza#". '#' ends each entry, so
		// several favourites can be concatenated.
		sb.append(this.id);
		sb.append('&');
		sb.append(this.nombre);
		// Acabamos con '#'
		sb.append('#');
		
		return sb.toString();
	}
	
	public void setTiemposDePaso(List<TiempoDePaso> tiempos) {
		// Sorts the caller's list in place, nearest arrival first, and keeps that same list rather
		// than a copy. A null list throws NullPointerException.
		Collections.sort(tiempos);
		this.tiemposDePaso = tiempos;
	}


	public List<TiempoDePaso> getTiemposDePaso() { return tiemposDePaso; }
}
