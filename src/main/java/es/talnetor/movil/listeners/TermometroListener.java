package es.talnetor.movil.listeners;

/**
 * Adds the callback a host receives when the user picks a different stop on the thermometer view.
 */
public interface TermometroListener extends DetalleLineaListener {

    /**
     * Método que indica al fragmento que se haya seleccionado una parada distinta en el
     * fragmento DetalleLineaTermometroFragment.
     * @param position posición de la parada seleccionada.
     */
    void onParadaTermometroSelected(int position );

}
