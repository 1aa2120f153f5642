/*
 * Renders navigation drawer rows from a list of DrawerItem, each with an icon text and a label.
 * Each row view is inflated once and keeps a holder in its tag. Recycled rows reuse that holder
 * and skip findViewById. Every call rebinds both texts for the current position.
 */
package es.talnetor.movil.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.talnetor.movil.R;
import es.talnetor.movil.utils.DrawerItem;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    Context context;
    List<DrawerItem> drawerItemList;
    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID,
                               List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResourceID;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerItemHolder drawerHolder;
        View view = convertView;

        if (view == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity; any
            // other Context throws ClassCastException on the first inflation.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.icono = (TextView) view
                    .findViewById(R.id.drawer_icono_opcion);
            drawerHolder.texto = (TextView) view
                    .findViewById(R.id.drawer_texto_opcion);


            // Stores the holder so the else branch can fetch both TextViews from a recycled row
            // without looking them up again.
            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();

        }

        DrawerItem dItem = this.drawerItemList.get(position);

        drawerHolder.icono.setText(dItem.getIcono());
        drawerHolder.texto.setText(dItem.getTexto());

        // The font asset path comes from a string resource. The font is loaded on every getView
        // call, recycled rows included, and is applied only to the icon, so the label keeps its
        // default typeface.
        Typeface font = Typeface.createFromAsset(context.getAssets(), this.getContext().getString(R.string.TALNETOR_fonts));
        drawerHolder.icono.setTypeface(font);

        return view;
    }

    private static class DrawerItemHolder {
        TextView icono, texto;
    }
}
