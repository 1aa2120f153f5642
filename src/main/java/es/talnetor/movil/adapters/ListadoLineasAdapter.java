/*
 * List adapter for Linea rows showing the line code, its description and up to two glyph icons
 * drawn with a font loaded from the app's assets. One icon appears when the line's id is in the
 * shared ApplicationData.getLineasTR() collection. The other appears when the line carries at
 * least one Aviso. Every call inflates a new row, so nothing from an earlier binding is reused.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Aviso;
import es.talnetor.movil.data.Linea;

import java.util.List;

public class ListadoLineasAdapter extends ArrayAdapter<Linea> {

    private Context mContext;
    private List<Linea> mListaLineas;
    private int mLayoutResID;

    public ListadoLineasAdapter(Context context, int resource, List<Linea> lineas){
        super(context, resource, lineas);
        this.mContext = context;
        this.mListaLineas = lineas;
        this.mLayoutResID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on each call. This costs one inflation
        // per row, but no visibility or typeface set for another line can carry over.
        View rowView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(mLayoutResID, parent, false);
        TextView codigo = rowView.findViewById(R.id.ll_codigo);
        TextView iconoTR = rowView.findViewById(R.id.ll_icono_tiempos_paso);
        TextView iconoAlerta = rowView.findViewById(R.id.ll_icono_alerta);
        TextView nombreLinea = rowView.findViewById(R.id.ll_descripcion);

        Linea linea = mListaLineas.get(position);
        List<Aviso> avisos = linea.getAvisos();

        codigo.setText(linea.getCodigo());

        // The membership test uses the line's id, not its code, against the app-wide collection.
        if(ApplicationData.getInstance().getLineasTR().contains(linea.getId())){
            // The typeface is created from the asset each time a row qualifies. The string
            // resource holds the asset path.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.TALNETOR_fonts));
            iconoTR.setTypeface(font);
            iconoTR.setText(mContext.getString(R.string.icono_info_parada));
            iconoTR.setVisibility(View.VISIBLE);
        }
        else {
            // GONE rather than INVISIBLE, so the missing icon takes no space in the row.
            iconoTR.setVisibility(View.GONE);
        }

        // A null list and an empty list both count as "no notices" and hide the alert icon.
        if(avisos != null && !avisos.isEmpty()){
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.TALNETOR_fonts));
            iconoAlerta.setTypeface(font);
            iconoAlerta.setText(mContext.getString(R.string.icono_alerta));
            iconoAlerta.setVisibility(View.VISIBLE);
        }
        else {
            iconoAlerta.setVisibility(View.GONE);
        }

        nombreLinea.setText(linea.getDescripcion());

        return rowView;
    }
}
