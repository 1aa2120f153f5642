/*
 * Models one timetable element that names a stop. The superclass reads the shared ElementoHorario
 * fields first, then nombre, zona, parada and orden are read from the same JSON object.
 */
package es.talnetor.movil.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BloqueDePaso extends ElementoHorario {
    /* Propiedades de la clase */
    private String nombre;
    private String zona;
    private Integer parada;
    private Integer orden;

    public BloqueDePaso(JSONObject json) throws JSONException {
        // getString and getInt throw JSONException when a key is missing, and getInt also throws
        // when the value is not numeric, so all four keys are required.
        super(json);
        this.nombre = json.getString("nombre");
        this.zona = json.getString("zona");
        this.parada = json.getInt("parada");
        this.orden = json.getInt("orden");
    }

    /* Métodos Getter y Setter de la clase */

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getZona() {
        return this.zona;
    }

    public void setZona(String zona) {
        this.zona = zona;
    }

    public Integer getParada() {
        return this.parada;
    }

    public void setParada(Integer parada) {
        this.parada = parada;
    }

    public Integer getOrden() {
        return this.orden;
    }

    public void setOrden(Integer orden) {
        this.orden = orden;
    }

    @Override
    public String getValor() {
        // For this subclass the element's value is its nombre.
        return this.nombre;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BloqueDePaso {");
        sb.append("nombre: ").append(this.nombre);
        sb.append(", zona: ").append(this.zona);
        sb.append(", parada: ").append(this.parada);
        sb.append(", orden: ").append(this.orden);
        // tipo is inherited from ElementoHorario.
        sb.append(", tipo: ").append(this.tipo);
        sb.append("}");
        return sb.toString();
    }
}
