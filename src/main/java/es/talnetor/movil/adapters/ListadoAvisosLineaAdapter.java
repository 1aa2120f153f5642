/*
 * Shows a line's alerts in a ListView, one row per Aviso with its start date, title and summary.
 * Title and summary come from the Spanish fields when the system language is Spanish and from the
 * English fields otherwise. The summary is HTML and is rendered to styled text with Html.fromHtml.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.talnetor.movil.R;
import es.talnetor.movil.data.Aviso;
import es.talnetor.movil.utils.Utils;

import java.util.List;

public class ListadoAvisosLineaAdapter extends ArrayAdapter<Aviso> {

    Context mContext;
    int mLayoutResID;

    List<Aviso> mLista;

    public ListadoAvisosLineaAdapter(Context context, int layoutResourceID,
                                     List<Aviso> listItems) {
        super(context, layoutResourceID, listItems);
        this.mContext = context;
        this.mLista = listItems;
        this.mLayoutResID = layoutResourceID;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /*Infla el layout para cada item del ListView utilizando los datos del Aviso del actual
          elemento del ListView */
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates a new row on every call and ignores convertView, so no row view is reused.
        View rowView = inflater.inflate(mLayoutResID, parent, false);

        Aviso aviso = mLista.get(position);

        TextView title = rowView
                .findViewById(R.id.aviso_linea_titular);

        TextView fecha = rowView
                .findViewById(R.id.aviso_linea_fecha_inicio);

        TextView resumen = rowView
                .findViewById(R.id.aviso_linea_resumen);

        // The start date is shown exactly as stored, with no formatting and no language choice.
        fecha.setText(aviso.getFechaInicio());

        if (Utils.esIdiomaDelSistemaEspanol(mContext)) {
            title.setText(aviso.getTitulo());
            resumen.setText(Html.fromHtml(aviso.getResumen()));

        } else {
            title.setText(aviso.getTitulo_eng());
            resumen.setText(Html.fromHtml(aviso.getResumen_eng()));
        }


        return rowView;
    }
}
