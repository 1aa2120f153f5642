/*
 * Builds info window contents for stop markers. The marker title holds the stop id as decimal
 * text, which is parsed and looked up in ApplicationData. The window shows "id - name" in bold,
 * then a gray text listing the codes of the lines that stop there.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Parada;

import java.util.List;

public class ParadaInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context mContext;

    public ParadaInfoWindowAdapter(Context context){
        this.mContext = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // Integer.parseInt throws NumberFormatException on a non-numeric title, so only markers
        // titled with a stop id can use this adapter. The stop must also be found, since its
        // fields are read below.
        Parada p = ApplicationData.getInstance().getParada(Integer.parseInt(marker.getTitle()));

        LinearLayout linear = new LinearLayout(mContext);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(mContext);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.START);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(p.getId() + " - " + p.getNombre());

        // The list starts with the localized prefix text. An empty line list leaves only that
        // prefix.
        StringBuilder codigoLineas = new StringBuilder();
        codigoLineas.append(mContext.getString(R.string.txt_Conexion_con_lineas));

        List<String> lineas = p.getLineas();
        int total = lineas.size();
        // Codes are separated by ", ", and a line break is added after the separator before every
        // third code. For example, A, B, C, D, E become "A, B, C, \nD, E", which keeps three codes
        // per line.
        for(int i=0; i<total; i++){
            if(i != 0){
                codigoLineas.append(", ");
                if(i%3 == 0) codigoLineas.append("\n");
            }
            codigoLineas.append(lineas.get(i));
        }

        TextView snippet = new TextView(mContext);
        snippet.setTextColor(Color.GRAY);
        snippet.setText(codigoLineas.toString());

        linear.addView(title);
        linear.addView(snippet);

        return linear;
    }
}
