package es.talnetor.movil.listeners;

import es.talnetor.movil.data.Linea;
import es.talnetor.movil.data.Parada;

/**
 * Gives the line detail fragments the selected line, stop, direction and mode from their host.
 */
public interface DetalleLineaListener {

    /**
     * Devuelve el objeto Linea para la que se deben mostrar los datos.
     * @return objeto Linea actual.
     */
    Linea getLinea();

    /**
     * Devuelve el objeto Parada actualmente seleccionada.
     * @return objeto Parada actual.
     */
    Parada getParada();

    /**
     * Devuelve el código del sentido seleccionado
     * @return código del sentido seleccionado
     */
    int getSentido();

    String getModo();
}
