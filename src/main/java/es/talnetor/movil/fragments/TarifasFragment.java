package es.talnetor.movil.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.talnetor.movil.R;
import es.talnetor.movil.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pestaña de tarifas: tablas de tarifas con su título y comentarios, en el idioma guardado.
 */
public abstract class TarifasFragment extends Fragment {

    /**
     * Set in onCreateView before dibujarTarifas runs. The drawing helpers rely on both.
     */
    private LayoutInflater mInflater;
    private ViewGroup mContenido;

    /**
     * Dibuja las tablas y comentarios del modo de transporte.
     */
    protected abstract void dibujarTarifas(String idioma) throws JSONException;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tarifas, container, false);
        mInflater = inflater;
        mContenido = v.findViewById(R.id.tarifas_contenido);
        try {
            // The saved language selects the observation texts.
            dibujarTarifas(Utils.getSavedLanguage(getContext()));
        } catch (JSONException e) {
            // Se deja la vista con las tablas que se hayan podido dibujar
        }
        return v;
    }

    /**
     * Añade el título y la tabla de tarifas: cada fila es un array de celdas.
     */
    protected void dibujarTabla(int titulo, JSONArray filas) throws JSONException {
        // Inflated without attaching to get mContenido's layout parameters, then added in order.
        TextView textoTitulo = (TextView) mInflater.inflate(R.layout.titulo_tabla_tarifas, mContenido, false);
        textoTitulo.setText(titulo);
        mContenido.addView(textoTitulo);
        TableLayout tabla = new TableLayout(getContext());
        // Every row must be an array or getJSONArray throws. Rows may differ in length:
        // [["1","2"],["3"]] gives rows of 2 and 1 cells.
        for (int i = 0; i < filas.length(); i++) {
            JSONArray celdas = filas.getJSONArray(i);
            TableRow fila = new TableRow(getContext());
            for (int j = 0; j < celdas.length(); j++) {
                // The cell takes the row's layout parameters.
                TextView celda = (TextView) mInflater.inflate(R.layout.tabla_tarifas_celda_valor, fila, false);
                celda.setText(celdas.getString(j));
                fila.addView(celda);
            }
            tabla.addView(fila);
        }
        mContenido.addView(tabla);
    }

    protected void dibujarComentario(String comentario) {
        TextView texto = (TextView) mInflater.inflate(R.layout.texto_comentarios_tarifas, mContenido, false);
        texto.setText(comentario);
        mContenido.addView(texto);
    }
}
