/*
 * Expandable list of points of sale, grouped under header strings, with a text filter over their
 * addresses. It keeps two pairs of header list and child map: the originals from the constructor
 * and the displayed ones that every getter reads. filterData replaces the displayed pair with
 * filtered copies, or points it back at the originals, and then notifies the list. Group and child
 * positions therefore refer to the displayed data, and getPuntoDeVentaVisualizado resolves a
 * tapped row against it.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import es.talnetor.movil.R;
import es.talnetor.movil.data.PuntoDeVenta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListadoPuntosDeVentaAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<String> mListDataHeaderOriginal;
    private List<String> mListDataHeaderVisualizada;
    private Map<String, List<PuntoDeVenta>> mListDataChildOriginal;
    private Map<String, List<PuntoDeVenta>> mListDataChildVisualizada;

    /**
     * Both pairs start as the very same list and map objects, not copies; filtering never changes
     * the originals.
     */
    public ListadoPuntosDeVentaAdapter(Context context, List<String> listDataHeader, Map<String, List<PuntoDeVenta>> listChildData){
        this.mContext = context;
        this.mListDataHeaderOriginal = listDataHeader;
        this.mListDataHeaderVisualizada = listDataHeader;
        this.mListDataChildOriginal = listChildData;
        this.mListDataChildVisualizada = listChildData;
    }

    @Override
    public int getGroupCount() {
        return mListDataHeaderVisualizada.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map reports zero children, so it still shows as an empty
        // group instead of failing.
        if(mListDataChildVisualizada == null || mListDataChildVisualizada.get(mListDataHeaderVisualizada.get(groupPosition)) == null){
            return  0;
        } else {
            return mListDataChildVisualizada.get(mListDataHeaderVisualizada.get(groupPosition)).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDataHeaderVisualizada.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Returns only the child's address string, which getChildView casts back to String.
        // Callers that need the whole object use getPuntoDeVentaVisualizado.
        return mListDataChildVisualizada.get(mListDataHeaderVisualizada.get(groupPosition)).get(childPosititon).getDireccion();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, and they change after filtering, which matches hasStableIds
        // returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if(view == null){
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated only when there is no recycled view. Its text and bold style are
            // set again on every call, so reused rows stay correct.
            view = inflater.inflate(R.layout.listado_pv_grupo_municipio, null);
        }

        TextView lblMunicipio = view.findViewById(R.id.lpv_grupo_municipio);
        lblMunicipio.setTypeface(null, Typeface.BOLD);
        lblMunicipio.setText(headerTitle);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        final String direc = (String) getChild(groupPosition, childPosition);
        if(view == null){
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listado_pv_item, null);
        }

        TextView lblDireccion = view.findViewById(R.id.lpv_item);
        lblDireccion.setText(direc);

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The match is a case-insensitive substring test on each address. An empty query restores the
     * original list and map by reference.
     */
    public void filterData(String query){
        query = query.toLowerCase();

        if(query.isEmpty()){
            mListDataHeaderVisualizada = mListDataHeaderOriginal;
            mListDataChildVisualizada = mListDataChildOriginal;
        }
        else {
            // The displayed headers are rebuilt from the keys of the original child map, not from
            // the original header list. Group order therefore follows that map's key order, and
            // headers without a map entry drop out while filtering.
            mListDataHeaderVisualizada = new ArrayList<String>();
            mListDataChildVisualizada = new TreeMap<String, List<PuntoDeVenta>>();

            for(String key : mListDataChildOriginal.keySet()){
                List<PuntoDeVenta> listaOriginal = mListDataChildOriginal.get(key);
                List<PuntoDeVenta> lista = new ArrayList<PuntoDeVenta>();
                for(PuntoDeVenta pv : listaOriginal){
                    if(pv.getDireccion().toLowerCase().contains(query)){
                        lista.add(pv);
                    }
                }
                // Groups with no matching address are left out entirely. For example, the query
                // "mayor" keeps a group holding "Calle Mayor 3" and drops a group holding only
                // "Avenida Sur 1".
                if(!lista.isEmpty()){
                    mListDataHeaderVisualizada.add(key);
                    mListDataChildVisualizada.put(key, lista);
                }
            }
        }

        // Tells the ExpandableListView to re-read group and child counts from the new displayed
        // data.
        notifyDataSetChanged();
    }

    /**
     * Uses the same lookups as getChild but returns the PuntoDeVenta itself, taken from the
     * filtered view the user sees.
     */
    public PuntoDeVenta getPuntoDeVentaVisualizado(int groupPosition, int childPosition){
        String keyMunicipio = mListDataHeaderVisualizada.get(groupPosition);
        PuntoDeVenta pdv = mListDataChildVisualizada.get(keyMunicipio).get(childPosition);
        return pdv;
    }
}
