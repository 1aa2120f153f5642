/*
 * Declares a single callback, mostrarVentana, for implementing activities.
 */
package es.talnetor.movil.interfaces;

public interface ActividadRecargable {
    void mostrarVentana();
}
