package es.talnetor.movil.utils;

/**
 * Opción del drawer: glifo de la fuente de iconos y texto.
 */
public class DrawerItem {

    /**
     * Holds the glyph text itself, not a resource id.
     */
    private final String icono;
    private final String texto;

    public DrawerItem(String icono, String texto) {
        this.icono = icono;
        this.texto = texto;
    }

    public String getIcono() {
        return icono;
    }

    public String getTexto() {
        return texto;
    }
}
