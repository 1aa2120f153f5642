/*
 * RecyclerView adapter for the favourite stops shown in MainActivity, with drag reordering and
 * swipe removal through ItemTouchHelperAdapter. Each bind looks the stop up in ApplicationData. A
 * found stop shows its formatted code, opens DetalleParadaActivity with its id on tap, and lists
 * its passing times. A missing stop shows a warning in the same container instead. The adapter
 * swaps and removes entries in the list it was given, so the caller's list sees every change, and
 * it asks the activity to update its layout once the list becomes empty. The nested holder owns
 * the row widgets and the margin change used while dragging.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.talnetor.movil.DetalleParadaActivity;
import es.talnetor.movil.MainActivity;
import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Parada;
import es.talnetor.movil.data.ParadaFavorita;
import es.talnetor.movil.data.TiempoDePaso;
import es.talnetor.movil.helpers.ItemTouchHelperAdapter;
import es.talnetor.movil.helpers.ItemTouchViewHolderHelper;

import java.util.Collections;
import java.util.List;

public class ParadasFavoritasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Typed as MainActivity rather than Context so that onItemDismiss can call actualizarLayout.
     */
    private final MainActivity mContext;
    private final List<ParadaFavorita> mDataset;

    public ParadasFavoritasAdapter(MainActivity mContext, List<ParadaFavorita> paradas){
        this.mContext = mContext;
        this.mDataset = paradas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the RecyclerView as parent (not attached) gives the row
        // RecyclerView.LayoutParams, which the holder casts to in onItemClear.
        LinearLayout linear = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.listado_paradas_favoritas_item, parent, false);
        ParadasFavoritasItemViewHolder vh = new ParadasFavoritasItemViewHolder(mContext, linear);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ParadaFavorita pf = mDataset.get(position);
        ParadasFavoritasItemViewHolder itemHolder = (ParadasFavoritasItemViewHolder) holder;
        addInfoParada(itemHolder, pf);
    }

    private void addInfoParada(final ParadasFavoritasItemViewHolder holder, final ParadaFavorita pf){

        Parada parada = ApplicationData.getInstance().getParada(pf.getId());

        // The name comes from the favourite record, not from the stop, so it still shows when the
        // stop is gone.
        holder.setNombre(pf.getNombre());

        // A favourite whose stop no longer exists shows its plain id and a warning, and does
        // nothing when tapped.
        if(parada == null){
            holder.setCodigo(String.valueOf(pf.getId()));
            holder.setParadaEliminada(mContext.getString(R.string.txt_parada_no_existe));
            // Clears any click listener left by an earlier binding of this recycled holder.
            holder.setOnClickListener(null);
        } else {
            // The format string takes the numeric id as its argument.
            holder.setCodigo(String.format(mContext.getString(R.string.codigo_parada), pf.getId()));
            // The lambda captures the bound favourite, so each row opens the stop it shows, even
            // after reuse.
            holder.setOnClickListener(view -> {
                Intent i = new Intent(mContext, DetalleParadaActivity.class);
                i.putExtra("idParada", pf.getId());
                mContext.startActivity(i);
            });
            holder.setTiemposDePaso(pf.getTiemposDePaso());
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Exchanges the two entries in place. For adjacent positions such as 2 and 3, this equals
        // moving one past the other, which is what notifyItemMoved reports. Returning true accepts
        // the move.
        Collections.swap(mDataset, toPosition, fromPosition);
        notifyItemMoved(toPosition, fromPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the entry from the shared list before notifying, so getItemCount already
        // reflects the removal.
        mDataset.remove(position);
        notifyItemRemoved(position);

        if(mDataset.isEmpty()){
            mContext.actualizarLayout();
        }
    }

    /**
     * Part of ItemTouchHelperAdapter; it reports the same count as getItemCount.
     */
    @Override
    public int size() {return mDataset.size();}

    @Override
    public int getItemViewType(int position) {
        // A single view type means every holder is a ParadasFavoritasItemViewHolder, which makes
        // the cast in onBindViewHolder valid.
        return 0;
    }

    public static class ParadasFavoritasItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolderHelper {

        private final Context mContext;
        private final LinearLayout mView;
        private final TextView mNombreParada;
        private final TextView mCodigoParada;

        private ParadasFavoritasItemViewHolder(Context context, LinearLayout view){
            super(view);
            this.mContext = context;
            this.mView = view;
            // Sets the resting margins before the row is first shown. This works only because the
            // row already carries RecyclerView.LayoutParams from being inflated with its parent.
            onItemClear();
            mNombreParada = view.findViewById(R.id.paradas_favoritas_nombre);
            mCodigoParada = view.findViewById(R.id.paradas_favoritas_codigo);
        }

        public void setNombre(String nombre){
            mNombreParada.setText(nombre);
        }

        private void setCodigo(String codigo){ mCodigoParada.setText(codigo);}

        /**
         * The container is cleared first because holders are recycled and may still hold another
         * stop's times or warning. A null or empty list shows a single red "not available" text
         * and stops there.
         */
        private void setTiemposDePaso(List<TiempoDePaso> lista){
            ViewGroup layout = mView.findViewById(R.id.paradas_favoritas_tiempos_de_paso);
            layout.removeAllViews();
            if(lista == null || lista.isEmpty()){
                TextView tv = new TextView(mContext);
                tv.setText(mContext.getString(R.string.txt_no_disponible));
                tv.setId((int)System.currentTimeMillis());
                tv.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(tv, lp);
                return;
            }
            // Each passing time gets its own inflated row showing the line code, the direction
            // text and the formatted time.
            for(TiempoDePaso tp : lista){
                View tiempoDePaso = View.inflate(mContext, R.layout.linea_tiempo_de_paso_favoritas, null);
                ((TextView)tiempoDePaso.findViewById(R.id.tp_codigo_linea)).setText(tp.getCodigoLinea());
                ((TextView)tiempoDePaso.findViewById(R.id.tp_direccion)).setText(String.format(mContext.getString(R.string.txt_direccion_a), tp.getNombreSentido()));
                ((TextView)tiempoDePaso.findViewById(R.id.tp_tiempo)).setText(String.format(mContext.getString(R.string.txt_tiempo_paso), tp.getTiempo()));
                layout.addView(tiempoDePaso, -1, layout.getLayoutParams());
            }
        }

        private void setParadaEliminada(String mensaje){
            TextView tv = new TextView(mView.getContext());
            tv.setText(mensaje);
            tv.setId((int)System.currentTimeMillis());
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Takes the place of the times or warning of the row's previous binding.
            ViewGroup layout = mView.findViewById(R.id.paradas_favoritas_tiempos_de_paso);
            layout.removeAllViews();
            layout.addView(tv, lp);
        }

        private void setOnClickListener(View.OnClickListener listener){mView.setOnClickListener(listener);}

        @Override
        public void onItemSelected() {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)mView.getLayoutParams();
            layoutParams.setMargins(25, 25, 0, 0);
            mView.setLayoutParams(layoutParams);
        }

        @Override
        public void onItemClear() {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)mView.getLayoutParams();
            layoutParams.setMargins(0, 10, 0, 10);
            mView.setLayoutParams(layoutParams);
        }
    }

}
