/*
 * Builds a timetable screen from a JSON object that ApplicationData's getHorariosMetro localizes
 * for the saved language. Its "tabla" array has one entry per day group, with a label, an array of
 * time ranges and a matching array of frequencies, and each entry becomes cells in a three-column
 * GridLayout. The "texto" HTML string then fills an information view with tappable links. Any
 * exception stops the build and keeps the cells already added.
 */
package es.talnetor.movil.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HorariosMetroFragment extends Fragment {

    public static HorariosMetroFragment newInstance() {
        return new HorariosMetroFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_horarios_metro, container, false);
        GridLayout tablaHorariosMetro = v.findViewById(R.id.tabla_horarios_metro);
        // Crear tabla horarios
        try{
            JSONObject horarios = ApplicationData.getInstance().getHorariosMetro().getHorarioMetroLocalizado(Utils.getSavedLanguage(getContext()));
            // getString and getJSONArray throw on a missing key, which ends in the catch below
            // with the grid only partly filled.
            String texto = horarios.getString("texto");
            JSONArray tabla = horarios.getJSONArray("tabla");
            int num_horarios;
            for(int i =0; i<tabla.length();i++){
                JSONObject dia = tabla.getJSONObject(i);
                String mensajeDia = dia.getString("dia");
                JSONArray hora = dia.getJSONArray("horario");
                JSONArray minutos = dia.getJSONArray("frecuencia");
                num_horarios = hora.length();
                // A day whose time and frequency arrays differ in length is skipped entirely,
                // because each time is paired with a frequency by index.
                if(num_horarios==minutos.length()){
                    // Dia de la semana
                    TextView day_textView = (TextView) getLayoutInflater().inflate(R.layout.plantilla_textview_tabla_horarios_metro, tablaHorariosMetro, false);
                    day_textView.setText(mensajeDia);
                    GridLayout.LayoutParams lpDay = new GridLayout.LayoutParams();
                    lpDay.columnSpec = GridLayout.spec(0,GridLayout.FILL, (float) 1);
                    // The day label sits in column 0 and spans num_horarios rows; for example,
                    // three time ranges give a label three rows tall beside them.
                    lpDay.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, num_horarios, GridLayout.FILL, (float)1);
                    lpDay.setMargins(2,2,2,2);
                    // Width 0 with a column weight of 1 lets the three columns share the grid
                    // width equally instead of sizing to their text.
                    lpDay.width = 0; // tamaño mínimo
                    day_textView.setLayoutParams(lpDay);
                    tablaHorariosMetro.addView(day_textView);
                    // Filas de horarios y frecuencias
                    for(int j = 0;j<num_horarios;j++) {
                        // Hora
                        TextView hora_textView = (TextView) getLayoutInflater().inflate(R.layout.plantilla_textview_tabla_horarios_metro, tablaHorariosMetro, false);
                        hora_textView.setText(hora.getString(j));
                        GridLayout.LayoutParams lpHora = new GridLayout.LayoutParams();
                        lpHora.columnSpec = GridLayout.spec(1, GridLayout.FILL, (float) 1);
                        // With the row left UNDEFINED, GridLayout puts each cell in the next free
                        // row of its column, so time j lands beside frequency j and next to the
                        // day label.
                        lpHora.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, (float) 1);
                        lpHora.setMargins(2, 2, 2, 2);
                        lpHora.width = 0; // tamaño mínimo
                        hora_textView.setLayoutParams(lpHora);
                        tablaHorariosMetro.addView(hora_textView);
                        // Frecuencia
                        TextView frecuencia_textView = (TextView) getLayoutInflater().inflate(R.layout.plantilla_textview_tabla_horarios_metro, tablaHorariosMetro, false);
                        frecuencia_textView.setText(minutos.getString(j));
                        GridLayout.LayoutParams lpFrecuencia = new GridLayout.LayoutParams();
                        lpFrecuencia.columnSpec = GridLayout.spec(2, GridLayout.FILL, (float) 1);
                        lpFrecuencia.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, (float) 1);
                        lpFrecuencia.setMargins(2, 2, 2, 2);
                        lpFrecuencia.width = 0; // tamaño mínimo
                        frecuencia_textView.setLayoutParams(lpFrecuencia);
                        tablaHorariosMetro.addView(frecuencia_textView);
                    }
                }
            }
            // Texto informativo
            TextView informacion = v.findViewById(R.id.texto_horarios_metro);
            // Reached only if the whole table was built without an exception; Html.fromHtml turns
            // the string's markup into styled text, and the movement method makes its links
            // tappable.
            informacion.setMovementMethod(LinkMovementMethod.getInstance());
            informacion.setText(Html.fromHtml(texto));
        } catch (Exception e){
            // En caso de error se deja la vista con lo que se haya podido cargar
        }
        return v;
    }
}
