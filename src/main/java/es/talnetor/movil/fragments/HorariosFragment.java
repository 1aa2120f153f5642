/*
 * Shows a line's timetable for one chosen frequency and direction, using data from the shared
 * ApplicationData store for the line and direction that the host activity exposes through
 * DetalleLineaListener. A spinner lists the line's frequencies; picking one stores its id in
 * mFrecuenciaSeleccionada and calls cargarDatos, which fetches the rows and rebuilds two tables: a
 * header of pass blocks coloured by fare zone and a body of times and words. The chosen id
 * survives rotation through the retained instance and through the saved state bundle. onAttach
 * must run before onCreateView, because cargarDatos does nothing without the callback.
 */
package es.talnetor.movil.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import es.talnetor.movil.R;
import es.talnetor.movil.adapters.ListadoFrecuenciasAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.BloqueDePaso;
import es.talnetor.movil.data.ElementoHorario;
import es.talnetor.movil.data.Frecuencia;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.dialogs.AyudaHorariosDialogFragment;
import es.talnetor.movil.listeners.AlertaHorarioListener;
import es.talnetor.movil.listeners.DetalleLineaListener;
import es.talnetor.movil.utils.Utils;

import java.util.Date;
import java.util.List;

public class HorariosFragment extends Fragment implements Spinner.OnItemSelectedListener{
    private DetalleLineaListener mCallback;
    private List<Frecuencia> mFrecuencias;
    /**
     * Id of the frequency shown; it stays null until the saved state or cargarDatos picks one, and
     * later calls to cargarDatos only fill it while it is null.
     */
    private Integer mFrecuenciaSeleccionada;
    /**
     * Root view from onCreateView; crearTablaHorarios finds its tables through it, so it must be
     * inflated before any load.
     */
    private View mView;
    /**
     * Set the first time onResume runs; because the instance is retained it stays true across
     * rotation, so the help is requested once per fragment.
     */
    private boolean mAyudaMostrada;

    private static final String FRECUENCIA_SALVADA = "FRECUENCIA_SALVADA";


    public static HorariosFragment newInstance() {
        return new HorariosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps mFrecuencias, mFrecuenciaSeleccionada and mAyudaMostrada
        // alive through configuration changes, while the view itself is still rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflar el layout para este fragment
        mView = inflater.inflate(R.layout.fragment_horarios, container, false);
        if (savedInstanceState != null) {
            // Restablecer frecuencia de horarios seleccionada desde savedInstanceState
            mFrecuenciaSeleccionada = savedInstanceState.getInt(FRECUENCIA_SALVADA);
        }
        // Must run before the spinner adapter is built, because this call fills mFrecuencias for
        // the line.
        cargarDatos();
        Spinner mFrecuenciasSpinner = mView.findViewById(R.id.horario_linea_frecuencias);
        ListadoFrecuenciasAdapter mFrecuenciasAdapter = new ListadoFrecuenciasAdapter(getContext(), R.layout.spinner_frecuencias_item, mFrecuencias);
        mFrecuenciasAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mFrecuenciasSpinner.setAdapter(mFrecuenciasAdapter);
        // From here on, spinner selections arrive in onItemSelected, which stores the new id and
        // reloads the tables.
        mFrecuenciasSpinner.setOnItemSelectedListener(this);
        // Skipped if cargarDatos could not set a frequency, for example with
        // no callback or an empty list of frequencies.
        if (mFrecuenciaSeleccionada != null) {
            mFrecuenciasSpinner.setSelection(mFrecuenciasAdapter.getPosition(mFrecuenciaSeleccionada.intValue()));
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Solo se reanuda la pestaña visible: la ayuda sale una vez, al mostrarse los horarios
        if (!mAyudaMostrada) {
            mAyudaMostrada = true;
            Utils.mostrarAyuda(getParentFragmentManager(), getContext(), "AyudaHorarios", new AyudaHorariosDialogFragment());
        }
    }

    /**
     * Carga los datos de horarios en el interface
     */
    public void cargarDatos(){
        if (mCallback != null) {
            try {
                Linea linea = mCallback.getLinea();
                mFrecuencias = ApplicationData.getInstance().getFrecuencias(linea.getId());
                int sentido = mCallback.getSentido();
                // Choice order: keep an id already chosen or restored; otherwise ask Utils for the
                // frequency matching today and this direction; if that returns null, use the first
                // frequency of the line.
                if (mFrecuenciaSeleccionada == null) {
                    mFrecuenciaSeleccionada = Utils.getFrecuenciaDiaNormalizada(linea, new Date(), sentido);
                    if (mFrecuenciaSeleccionada == null) {
                        // An empty frequency list makes get(0) throw, and that also ends in the
                        // catch below.
                        mFrecuenciaSeleccionada = mFrecuencias.get(0).getId();
                    }
                }
                // Each inner list is one row, and the first row holds the pass blocks used as the
                // header.
                List<List<ElementoHorario>> mListadoHorarioLinea = ApplicationData.getInstance()
                        .getHorario(linea.getId(), mFrecuenciaSeleccionada, sentido);
                crearTablaHorarios(mListadoHorarioLinea);
            } catch (Exception e) {
                // Si no hay horario disponible no se muestra la tabla
            }
        }
    }

    /**
     * Crea la tabla con los datos de horarios y los incluye en el layout
     *
     * @param tablaHorario La información del horario
     */
    private void crearTablaHorarios(List<List<ElementoHorario>> tablaHorario) {
        Context context = getContext();
        int mMaxZonas;
        if(context != null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                Typeface mTALNETOR_font = Typeface.createFromAsset(context.getAssets(), getString(R.string.TALNETOR_fonts));
                // Se buscan las referencias de los elementos que se van a utilizar basándose en el mView creado en onCreateView
                TextView mMensaje = mView.findViewById(R.id.horario_linea_mensaje);
                TableLayout mTablaBdp = mView.findViewById(R.id.horario_linea_tabla_bdp);
                TableLayout mTablaHoras = mView.findViewById(R.id.horario_linea_tabla_horas);
                // Null or empty data clears both tables and shows the no-timetable message, so a
                // timetable drawn earlier does not stay on screen after the frequency changes.
                if (tablaHorario == null || tablaHorario.isEmpty()) {
                    mMensaje.setText(getResources().getString(R.string.mensaje_no_horarios));
                    mTablaBdp.removeAllViews();
                    mTablaHoras.removeAllViews();
                    return;
                } else {
                    mMensaje.setText(getResources().getString(R.string.mensaje_aviso_horarios));
                }
                // TABLA DE BLOQUES DE PASO Y ZONAS TARIFARIAS
                mTablaBdp.removeAllViews();
                List<ElementoHorario> bdp = tablaHorario.get(0);
                // The number of header cells sets the column count that every body row is padded
                // up to.
                mMaxZonas = bdp.size();
                TableRow rowBdp = (TableRow) inflater.inflate(R.layout.fila_tabla_horarios, mTablaBdp, false);
                for (ElementoHorario elemento : bdp) {
                    TextView mCelda = (TextView) inflater.inflate(R.layout.celda_bdp_horarios, rowBdp, false);
                    BloqueDePaso bloque = (BloqueDePaso) elemento;
                    String mNombre = bloque.getNombre();
                    // The observations column gets a localized title and a width of 15 ems to fit
                    // longer text.
                    if (mNombre.equalsIgnoreCase("observaciones")) {
                        mNombre = getString(R.string.txt_observaciones);
                        mCelda.setEms(15);
                    }
                    mCelda.setText(mNombre);
                    mCelda.setBackgroundDrawable(Utils.getDrawableZonaTarifaria(getContext(), bloque.getZona()));
                    rowBdp.addView(mCelda);
                }
                mTablaBdp.addView(rowBdp);

                // TABLA HORARIO
                mTablaHoras.removeAllViews();
                // Starts at row 0, so the header row is drawn again here, and its pass-block cells
                // go through the zero-height branch below.
                for (int i = 0; i < tablaHorario.size(); i++) {
                    List<ElementoHorario> fila = tablaHorario.get(i);
                    TableRow row = (TableRow) inflater.inflate(R.layout.fila_tabla_horarios, mTablaHoras, false);
                    // añadir elementos vacíos si la fila tiene menos que las demás
                    int diferencia = mMaxZonas - fila.size();
                    // Cells are appended to the row list itself: with a 5-block header, a 3-cell
                    // row gets two empty "hora" cells and ends with 5.
                    if (diferencia > 0) {
                        for (int k = 0; k < diferencia; k++) {
                            ElementoHorario elem = new ElementoHorario("hora", "");
                            fila.add(elem);
                        }
                    }

                    // When the last element of a row is a note, every time cell in that row gets
                    // the alert icon, and the value of that last element is the comment passed to
                    // the tap listener.
                    boolean isNota = fila.get(fila.size() - 1).esNota();
                    for(ElementoHorario celda: fila) {
                        if(celda.esBloqueDePaso()){
                            TextView tv = (TextView) inflater.inflate(R.layout.celda_bdp_horarios, row, false);
                            tv.setText(((BloqueDePaso)celda).getNombre());
                            // Zero height hides the block names, but their text still widens their
                            // columns.
                            tv.setHeight(0);
                            row.addView(tv);
                        } else{
                            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.celda_tabla_horarios, row, false);
                            TextView mTimeTextView = layout.findViewById(R.id.celda_tabla_horarios_hora);
                            String value = celda.getValor();
                            // A five-character value with a colon, such as "07:30", counts as a
                            // time and is shown unchanged, and so is "-". Any other value is
                            // passed through getComentarioLocalizado, aligned left and widened to
                            // 15 ems.
                            if(value.contains(":") && value.length() == 5) {  // HORARIO
                                if(isNota){ // HORARIO CON ALERTA
                                    TextView alerta = layout.findViewById(R.id.celda_tabla_horarios_alerta);
                                    alerta.setTypeface(mTALNETOR_font);
                                    alerta.setText(getContext().getString(R.string.icono_alerta));
                                    alerta.setVisibility(View.VISIBLE);
                                    // The listener receives the parent fragment manager and the
                                    // localized text of the row's last element.
                                    layout.setOnClickListener(new AlertaHorarioListener(getParentFragmentManager(),
                                            Utils.getComentarioLocalizado(context, fila.get(fila.size() - 1).getValor())));
                                }
                            } else if(!value.equals("-")) {  // PALABRAS (NUEVE, MI, LU-SA, etc.)
                                mTimeTextView.setGravity(Gravity.LEFT | Gravity.START);
                                mTimeTextView.setEms(15);
                                value = Utils.getComentarioLocalizado(context, value);
                            }
                            mTimeTextView.setText(value);
                            row.addView(layout);
                        }
                    }
                    mTablaHoras.addView(row);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu){
        // Unlike AvisosLineaFragment, this tab shows the direction item, since the timetable
        // depends on the direction read from the callback.
        setMenuVisibility(true);
        MenuItem menuSentido = menu.findItem(R.id.action_sentido);
        if(menuSentido!=null){
            menuSentido.setVisible(true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Verificar que la actividad implementa la interfaz
        try {
            // Instanciar mCallback para que envie los eventos a la Activity contenedora
            mCallback = (DetalleLineaListener) context;
        } catch (ClassCastException e) {
            // Error: la Activity debe implementar la interfaz
            throw new ClassCastException(context.toString()
                    + " debe implementar DetalleLineaListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hacer mCallback nulo para que no escuche los eventos
        mCallback = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a chosen id is saved; onCreateView restores it before calling cargarDatos, so the
        // spinner comes back on the same frequency.
        if(mFrecuenciaSeleccionada != null){
            savedInstanceState.putInt(FRECUENCIA_SALVADA, mFrecuenciaSeleccionada);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the selected item as a Frecuencia, so the adapter must hold Frecuencia objects;
        // each selection reloads the tables.
        Frecuencia f = (Frecuencia) parent.getSelectedItem();
        mFrecuenciaSeleccionada = f.getId();
        cargarDatos();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
