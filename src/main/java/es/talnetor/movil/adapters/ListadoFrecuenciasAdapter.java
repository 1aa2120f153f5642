/*
 * Spinner adapter over a list of Frecuencia values that shows each item's localized name in the
 * closed spinner and in the drop-down rows. getView reuses recycled rows inflated from the
 * constructor's layout. getDropDownView inflates a fresh row every time from the layout stored by
 * setDropDownViewResource, so that setter has to run before the drop-down opens. getPosition maps
 * a frequency id back to its index so a caller can preselect it.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.talnetor.movil.R;
import es.talnetor.movil.data.Frecuencia;

import java.util.List;

public class ListadoFrecuenciasAdapter extends ArrayAdapter<Frecuencia> {

    private Context mContext;
    private List<Frecuencia> mLista;
    private int mLayoutResID;
    private int mLayoutDropDownView;
    private LayoutInflater mInflater;

    public ListadoFrecuenciasAdapter(Context context, int layoutResID, List<Frecuencia> lista){
        super(context, layoutResID, lista);
        this.mContext = context;
        this.mLista = lista;
        this.mLayoutResID = layoutResID;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = mInflater.inflate(mLayoutResID, parent, false);
        }

        // Reads from the list given to the constructor, which is the same list the base adapter
        // counts, so positions line up.
        Frecuencia f = mLista.get(position);
        TextView textViewFrecuencia = convertView.findViewById(R.id.spinner_frecuencias_id);
        String frecuencia = f.getNombreLocalizado(mContext);

        textViewFrecuencia.setText(frecuencia);

        return convertView;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        // Only stores the resource and does not call super, so the base class never learns it;
        // only getDropDownView below reads this field.
        mLayoutDropDownView = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(mLayoutDropDownView, parent, false);
        Frecuencia f = mLista.get(position);
        TextView textViewFrecuencia = (TextView) view.findViewById(R.id.spinner_dropdown_nombre);
        String frecuencia = f.getNombreLocalizado(mContext);
        textViewFrecuencia.setText(frecuencia);

        return view;
    }

    /**
     * Overloads the base getPosition with an int id instead of an item. It scans linearly and
     * returns the first index whose id matches, or -1 when none does; e.g. ids [3, 7, 7] and id 7
     * give 1.
     */
    public int getPosition(int id){
        int frecuenciasTam = mLista.size();

        for(int i=0; i<frecuenciasTam; i++){
            Frecuencia actual = mLista.get(i);
            if(actual.getId() == id){
                return i;
            }
        }
        return -1;
    }
}
