/*
 * Holds one favourite line's id, code and description with getters only; the package-private
 * constructor means only classes in the data package create instances.
 */
package es.talnetor.movil.data;

/**
 * Línea marcada como favorita; ApplicationData la guarda como "id&codigo&descripcion#".
 */
public class LineaFavorita {

    private Integer id;
    private String codigo;
    private String descripcion;

    LineaFavorita(Integer id, String codigo, String descripcion) {
        this.id = id;
        this.codigo = codigo;
        this.descripcion = descripcion;
    }

    public Integer getId() {
        return id;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }
}
