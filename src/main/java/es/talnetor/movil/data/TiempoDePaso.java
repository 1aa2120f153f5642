package es.talnetor.movil.data;

public class TiempoDePaso implements Comparable<TiempoDePaso> {
	/** Código de la linea del autobús */
	private String codigo_linea;
	
	/** Texto que describe el sentido */
	private String sentido;
	
	/** Nombre completo del sentido */
	private String nombre_sentido;
	
	/** Tiempo estimado de llegada a la parada */
	private Integer tiempo;
	
	private String distancia_a_parada;
	
	TiempoDePaso() {
	}

	public String getCodigoLinea() {
		return codigo_linea;
	}
	
	public String getSentido() {
		return sentido;
	}
	
	public String getNombreSentido() {
		return nombre_sentido;
	}
	
	public String getDistancia() {
		return distancia_a_parada;
	}
	
	public Integer getTiempo() {
		return tiempo;
	}

	/**
	 * El criterio para determinar si un autobús debe estar más 'arriba' en un listado de tiempos de paso es el tiempo 
	 * estimado de llegada (cuanto antes llegue, más arriba).
	 */
	@Override
	public int compareTo(TiempoDePaso autobus) {
		// Lo comparamos por el tiempo estimado.
		int resultado;
		// A null tiempo on either side throws NullPointerException while sorting.
		if ((resultado = this.tiempo.compareTo(autobus.getTiempo())) != 0) {
			return resultado;
		} else {
			// Si el tiempo de llegada es igual, entonces miramos el código de línea.
			return this.codigo_linea.compareTo(autobus.getCodigoLinea());
		}
	}

	public String toString() {
		return getCodigoLinea() + " (" + getNombreSentido() + "): " + getTiempo();
	}
}
