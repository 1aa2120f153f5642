package es.talnetor.movil.data;

import java.util.List;

/**
 * 
 * Esta clase se usa sólo para deserializar la respuesta que se obtiene al hacer una solicitud de los tiempos de paso de una parada.
 * Internamente la clase ParadaFavorita almacena los datos de los tiempos de paso (lista de tiempos) de una parada.
 *
 */
public class RespuestaTiemposDePaso {

	/**
	 * Listado de los vehículos que pasan por la parada y sus tiempos.
	 */
	private List<TiempoDePaso> vehiculos;
	
	/**
	 * There is no parsing code here. vehiculos is filled only from outside and otherwise stays
	 * null.
	 */
	RespuestaTiemposDePaso() {}

	public List<TiempoDePaso> getVehiculos() {
		return vehiculos;
	}
	
}
