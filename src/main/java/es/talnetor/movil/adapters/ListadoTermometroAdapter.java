/*
 * Draws the stops of a route as a vertical "thermometer": each row has a glyph from an asset font,
 * coloured by the stop's fare zone, plus the stop name. A ParadaTermometro supplies only a stop id
 * and a type. Name and zone come from the shared ApplicationData lookup, so every id in the list
 * must resolve there. Position decides the first and last glyphs, and type decides the ones in
 * between.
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
import es.talnetor.movil.data.Parada;
import es.talnetor.movil.data.ParadaTermometro;
import es.talnetor.movil.utils.Utils;

import java.util.List;

public class ListadoTermometroAdapter extends ArrayAdapter<ParadaTermometro> {

    private Context mContext;
    private List<ParadaTermometro> mLista;
    private int mLayoutResID;
    private LayoutInflater mInflater;

    public ListadoTermometroAdapter(Context context, int layoutResID, List<ParadaTermometro> lista){
        super(context, layoutResID, lista);
        this.mContext = context;
        this.mLista = lista;
        this.mLayoutResID = layoutResID;
        mInflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused, which is safe because the glyph text, colour and name are all
        // set again below on every call.
        if (convertView == null){
            convertView = mInflater.inflate(mLayoutResID, parent, false);
        }

        ParadaTermometro pt = mLista.get(position);
        // The name and zone read below come from this lookup, so a row depends on the stop being
        // present in ApplicationData.
        Parada parada = ApplicationData.getInstance().getParada(pt.getIdParada());

        TextView paradaSimbolo = convertView.findViewById(R.id.termometro_linea_icono);

        // The typeface is rebuilt from the asset on each bind.
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.TALNETOR_fonts));
        paradaSimbolo.setTypeface(font);

        int tipoParada = pt.getTipo();

        // Position is tested before type. In a five-stop list, row 0 gets the start glyph, row 4
        // the end glyph, and rows 1 to 3 the glyph for their type. A one-stop list shows only the
        // start glyph.
        if(position == 0){
            paradaSimbolo.setText(mContext.getString(R.string.icon_parada_inicial));
        }
        else if(position == (mLista.size()-1)){
            paradaSimbolo.setText(mContext.getString(R.string.icon_parada_final));
        }
        else {
            // 1: parada de subida, 2: parada de bajada
            if(tipoParada == 1){
                paradaSimbolo.setText(mContext.getString(R.string.icon_parada_subida));
            } else if(tipoParada == 2){
                paradaSimbolo.setText(mContext.getString(R.string.icon_parada_bajada));
            } else {
                // Any type other than 1 or 2 falls back to the normal-stop glyph.
                paradaSimbolo.setText(mContext.getString(R.string.icon_parada_normal));
            }
        }
        // Colouring applies to every row, including the first and last. The helper maps the zone
        // to a colour resource, which getColor resolves to the actual colour.
        paradaSimbolo.setTextColor(mContext.getResources().getColor(Utils.getColorZonaTarifaria(parada.getZona())));

        TextView paradaNombre = convertView.findViewById(R.id.termometro_linea_nombre);
        paradaNombre.setText(parada.getNombre());

        return convertView;
    }

}
