/*
 * Supplies the contents of a map marker's info window: the marker title in black above its snippet
 * in gray, stacked in a vertical LinearLayout built in code. getInfoWindow returns null, so the
 * map keeps its default window frame and only these contents change.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapaRedCiclistaInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context mContext;

    public MapaRedCiclistaInfoWindowAdapter(Context context){
        this.mContext = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout linear = new LinearLayout(mContext);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(mContext);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.START);
        title.setText(marker.getTitle());

        TextView snippet = new TextView(mContext);
        snippet.setTextColor(Color.GRAY);
        // The snippet is parsed as HTML, so tags in it format the text instead of showing
        // literally. setTextSize(13) is in scaled pixels, the default unit for that call.
        snippet.setText(Html.fromHtml(marker.getSnippet()));
        snippet.setTextSize(13);

        linear.addView(title);
        linear.addView(snippet);

        return linear;
    }
}
