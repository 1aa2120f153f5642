/*
 * Lists the user's favourite lines in a RecyclerView and supports drag-to-reorder and
 * swipe-to-remove through ItemTouchHelperAdapter. Each bind clears the row and looks the line up
 * in the shared ApplicationData. A found line gets its code, an alert icon, its description, a tap
 * that opens the detail screen and one next-departure text per direction. A missing line gets its
 * stored code and description plus a notice that it no longer exists. Departure texts are added as
 * extra children after the layout's own views, so limpiarFila must run before each bind. Removing
 * the last favourite asks MainActivity to update its layout.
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

import androidx.recyclerview.widget.RecyclerView;

import es.talnetor.movil.DetalleLineaActivity;
import es.talnetor.movil.MainActivity;
import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Aviso;
import es.talnetor.movil.data.ElementoHorario;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.data.LineaFavorita;
import es.talnetor.movil.helpers.ItemTouchHelperAdapter;
import es.talnetor.movil.helpers.ItemTouchViewHolderHelper;
import es.talnetor.movil.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LineasFavoritasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private ApplicationData mApplicationData = ApplicationData.getInstance();

    public static class LineasFavoritasItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolderHelper {

        private TextView mCodigoLinea;
        private TextView mAlertaLinea;
        private TextView mDescripcionLinea;
        private LinearLayout mView;
        private Context mContext;
        private final int mHijosFijos;

        LineasFavoritasItemViewHolder(Context context, LinearLayout v) {
            super(v);
            mContext = context;
            mView = v;
            // Number of children in the inflated layout; any child past this count was added by
            // setProximaSalida or setLineaEliminada.
            mHijosFijos = v.getChildCount();
            // Applies the resting margins at creation. This relies on the row being inflated
            // against the RecyclerView, so its layout params are RecyclerView.LayoutParams.
            onItemClear();
            mCodigoLinea = v.findViewById(R.id.lineas_favoritas_codigo);
            mAlertaLinea = v.findViewById(R.id.lineas_favoritas_icono_alerta);

            /* Definimos el estilo tipográfico que vamos a utilizar para el icono */
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), this.mContext.getString(R.string.TALNETOR_fonts));
            mAlertaLinea.setTypeface(font);

            mDescripcionLinea = v.findViewById(R.id.lineas_favoritas_descripcion);

        }

        /**
         * Quita lo que dejó en la fila la línea mostrada antes: salidas, aviso, alerta y pulsación.
         */
        void limpiarFila() {
            // Removes every added child, from the first one after the fixed children to the end;
            // with none added the count is zero. The listener is cleared because rows for deleted
            // lines set none, and a recycled row would otherwise still open the line it showed
            // before.
            mView.removeViews(mHijosFijos, mView.getChildCount() - mHijosFijos);
            mAlertaLinea.setText("");
            mView.setOnClickListener(null);
        }

        void setCodigoLinea(String codigo) {
            mCodigoLinea.setText(codigo);
        }

        void setAlertaLinea() {
            mAlertaLinea.setText(mContext.getString(R.string.icono_alerta));
        }

        void setDescripcionLinea(String descripcion) {
            mDescripcionLinea.setText(descripcion);
        }

        void setProximaSalida(String texto) {


            TextView textViewDynamic = new TextView(mView.getContext());
            textViewDynamic.setText(texto);
            textViewDynamic.setId((int) System.currentTimeMillis());
            textViewDynamic.setTextColor(mContext.getResources().getColor(R.color.darkGrey));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each call appends one more text below the previous ones, so a line with two
            // directions gets two departure texts.
            mView.addView(textViewDynamic, params);
        }

        void setLineaEliminada(String texto) {
            TextView textViewDynamic = new TextView(mView.getContext());
            textViewDynamic.setText(texto);
            textViewDynamic.setId((int) System.currentTimeMillis());
            textViewDynamic.setTextColor(mContext.getResources().getColor(R.color.red));
            textViewDynamic.setTypeface(textViewDynamic.getTypeface(), Typeface.BOLD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mView.addView(textViewDynamic, params);
        }

        void setOnClickListener(View.OnClickListener onClickListener) {
            mView.setOnClickListener(onClickListener);

        }

        @Override
        public void onItemSelected() {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mView.getLayoutParams();
            // Moves the dragged row 25 px right and down as selection feedback; onItemClear
            // restores 0 px horizontally and 10 px vertically.
            params.setMargins(25, 25, 0, 0);
            mView.setLayoutParams(params);
        }

        @Override
        public void onItemClear() {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mView.getLayoutParams();
            params.setMargins(0, 10, 0, 10);
            mView.setLayoutParams(params);
        }
    }

    private MainActivity mContext;

    private List<LineaFavorita> mDataset;

    public LineasFavoritasAdapter(MainActivity context, List<LineaFavorita> dataSet) {
        mContext = context;
        mDataset = dataSet;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Works on the list passed to the constructor, not a copy, so the new order is visible to
        // whoever owns that list. Returning true tells the touch helper the move was accepted.
        Collections.swap(mDataset, toPosition, fromPosition);
        notifyItemMoved(toPosition, fromPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);

        // Only removing the last favourite triggers the activity's layout update.
        if (mDataset.size() == 0) {
            mContext.actualizarLayout();
        }
    }

    @Override
    public int size() {
        return mDataset.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.listado_lineas_favoritas_item, parent, false);
        return new LineasFavoritasItemViewHolder(mContext, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the favourite's id is used for the lookup. A line absent from ApplicationData takes
        // the deleted-line branch, which uses the code and description saved with the favourite.
        LineaFavorita lineaFavorita = mDataset.get(position);
        ((LineasFavoritasItemViewHolder) holder).limpiarFila();
        Linea linea = mApplicationData.getLinea(lineaFavorita.getId());


        if (linea != null) {
            addInfoLinea((LineasFavoritasItemViewHolder) holder, linea);
        } else {
            addInfoLineaEliminada((LineasFavoritasItemViewHolder) holder, lineaFavorita);
        }

    }

    private void addInfoLineaEliminada(LineasFavoritasItemViewHolder holder, LineaFavorita lineaFavorita) {
        holder.setCodigoLinea(lineaFavorita.getCodigo());
        holder.setDescripcionLinea(lineaFavorita.getDescripcion());
        holder.setLineaEliminada(mContext.getString(R.string.txt_linea_no_existe));
    }

    private void addInfoLinea(LineasFavoritasItemViewHolder holder, final Linea linea) {
        holder.setCodigoLinea(linea.getCodigo());

        List<Aviso> listaAvisos = linea.getAvisos();
        if (listaAvisos != null && !listaAvisos.isEmpty()) {
            holder.setAlertaLinea();
        }

        holder.setDescripcionLinea(linea.getDescripcion());
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Lanzamos la actividad de detalles de la línea */
                Intent intent = new Intent(mContext, DetalleLineaActivity.class);
                intent.putExtra("modo", linea.getModo());
                intent.putExtra("idlinea", linea.getId());
                mContext.startActivity(intent);
            }
        });


        // Metro lines always show not available. For other lines, any exception while reading
        // timetables also shows not available, and texts already added for earlier directions stay
        // in the row.
        if (linea.getModo().equals("metro")) {
            holder.setProximaSalida(mContext.getResources().getString(R.string.txt_no_disponible));
        } else {
            try {
                addHorariosLinea(holder, linea);
            } catch (Exception e) {
                holder.setProximaSalida(mContext.getResources().getString(R.string.txt_no_disponible));
            }
        }
    }

    /**
     * For each direction of the line, finds the earliest departure at or after now and adds one
     * text made of a label, the time and any note. Row 0 of the timetable supplies the label at
     * the chosen column, and rows 1 onward hold the departures, with "-" marking a cell that has
     * no time.
     */
    private void addHorariosLinea(LineasFavoritasItemViewHolder holder, Linea linea) throws Exception {
        String proximaSalida;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        Date fecha = new Date();

        Integer idLinea = linea.getId();

        // Times parsed with "HH:mm" fall on the epoch date, so horaActual must carry only the time
        // of day for the subtractions below to compare times of day.
        Date horaActual = Utils.obtenerHora(fecha);


        for (Integer idSentido : mApplicationData.getTermometro(idLinea).getSentidos()) {

            String mensaje = "";
            // Text shown for this direction when no departure at or after now is found.
            proximaSalida = mContext.getResources().getString(R.string.txt_sin_servicio);

            Integer idFrecuenciaDia = Utils.getFrecuenciaDiaNormalizada(linea, fecha, idSentido);

            // A null frequency day ends the whole method after adding one no-service text, so
            // later directions get no text at all.
            if (idFrecuenciaDia == null) {
                holder.setProximaSalida(mContext.getResources().getString(R.string.txt_sin_servicio));
                return;
            }

            List<List<ElementoHorario>> horarioLinea = mApplicationData.getHorario(idLinea, idFrecuenciaDia, idSentido);


            // indice is the column of the chosen time. menorDiferencia is the smallest
            // non-negative gap so far. fechaPasada is the previous row's time, used to detect a
            // wrap past midnight.
            int indice = 0;
            long menorDiferencia = Long.MAX_VALUE;
            Date fechaPasada = null;

            // Starts at 1 because row 0 only supplies the label.
            for (int i = 1; i < horarioLinea.size(); i++) {
                String horaEncontrada = horarioLinea.get(i).get(0).getValor();
                int limite = horarioLinea.get(i).size();
                int elemento = 0;

                // Moves right past "-" cells to the first time in the row. The bound is checked
                // before the increment, so a row that holds only "-" cells throws
                // IndexOutOfBoundsException, which addInfoLinea shows as not available.
                while (horaEncontrada.equals("-") && elemento < limite) {
                    elemento++;
                    horaEncontrada = horarioLinea.get(i).get(elemento).getValor();
                }

                // Text that is not HH:mm makes parse throw ParseException, which also ends as not
                // available.
                Date hora = sdf.parse(horaEncontrada);

                if (hora != null) {
                    long diff = 0;

                    // When a time is earlier than the previous row's time, it is taken to be after
                    // midnight and, if it is already past the current time, a day is added. For
                    // example, 23:50 followed by 00:10 makes 00:10 count as 24:10.
                    if (fechaPasada != null) {
                        long diffFechaPasada = fechaPasada.getTime() - hora.getTime();
                        if (diffFechaPasada > 0 && hora.getTime() < horaActual.getTime()) {
                            diff = TimeUnit.DAYS.toMillis(1);
                        }
                    }
                    diff += hora.getTime() - horaActual.getTime();

                    // Keeps the smallest non-negative gap. For example, at 10:05 with rows 09:50,
                    // 10:20 and 10:40 the gaps are negative, 15 and 35 minutes, so 10:20 is
                    // chosen.
                    if (diff >= 0) {
                        if (diff < menorDiferencia) {
                            //Comprobamos si la línea tiene algún comentario asociado para esta hora y el día actual
                            if (horarioLinea.get(i).get(horarioLinea.get(i).size() - 1).esNota()) {
                                mensaje = Utils.getComentarioLocalizado(mContext, horarioLinea.get(i).get(horarioLinea.get(i).size() - 1).getValor());
                            }

                            menorDiferencia = diff;
                            proximaSalida = horaEncontrada;
                            // Column of the chosen time, used to pick the matching label from row
                            // 0.
                            indice = elemento;
                        }
                    }
                    // Updated on every parsed row, not only chosen ones, so each time is compared
                    // with the row directly above it.
                    fechaPasada = hora;
                }
            }

            // With label "A", time 10:20 and no note, the text reads "A: 10:20 " with a trailing
            // space. With no departure left, the column-0 label is paired with the no-service
            // text.
            holder.setProximaSalida(horarioLinea.get(0).get(indice).getValor() + ": " + proximaSalida + " " + mensaje);

        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
