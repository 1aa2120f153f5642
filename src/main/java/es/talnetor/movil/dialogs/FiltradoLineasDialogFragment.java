package es.talnetor.movil.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Municipio;
import es.talnetor.movil.data.Nucleo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FiltradoLineasDialogFragment extends DialogFragment
        implements AdapterView.OnItemSelectedListener {

    /**
     * Keys for the initial filter in the arguments bundle; onCreateDialog also reads the same keys
     * from savedInstanceState.
     */
    private static final String ARG_MUNICIPIO = "municipio";
    private static final String ARG_NUCLEO = "nucleo";
    private static final String ARG_AMBITO = "ambito";

    private List<Municipio> mMunicipios;
    private List<Nucleo> mNucleos;

    private Spinner mSpinnerMunicipios;
    private Spinner mSpinnerNucleos;
    private Spinner mSpinnerAmbitos;

    private int mMunicipioSeleccionado = 0;
    private int mNucleoSeleccionado = 0;
    private int mAmbitoSeleccionado = 0;

    /**
     * Callback that receives the chosen ids when apply is pressed.
     */
    public interface FiltradoLineasDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, Integer municipioSeleccionado,
                               Integer nucleoSeleccionado, Integer ambitoSeleccionado);
    }

    public static FiltradoLineasDialogFragment newInstance(FiltradoLineasDialogListener listener,
                                               Integer municipio, Integer nucleo, Integer ambito) {
        FiltradoLineasDialogFragment frag = new FiltradoLineasDialogFragment();

        // The listener is carried as the target fragment, so it must be a Fragment; anything else
        // throws ClassCastException here.
        frag.setTargetFragment((Fragment) listener, 1234);

        Bundle args = new Bundle();
        // putInt unboxes each Integer, so a null argument throws NullPointerException.
        args.putInt(ARG_MUNICIPIO, municipio);
        args.putInt(ARG_NUCLEO, nucleo);
        args.putInt(ARG_AMBITO, ambito);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The view is inflated with no parent because the AlertDialog provides its own container.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_filtro_lineas, null);


        builder.setView(dialogView)
                .setPositiveButton(R.string.boton_aplicar, (dialog, id) -> {
                    // The listener is recovered from the target fragment when apply is pressed and
                    // receives the ids as they stand at that moment.
                    FiltradoLineasDialogListener listener = (FiltradoLineasDialogListener) getTargetFragment();
                    listener.onDialogPositiveClick(FiltradoLineasDialogFragment.this,
                            mMunicipioSeleccionado, mNucleoSeleccionado, mAmbitoSeleccionado);
                })
                .setNegativeButton(R.string.boton_cancelar, (dialog, id) -> {
                    // Cancelling closes the dialog without notifying the listener.
                    getDialog().cancel();
                });

        // Lista desplegable de los municipios
        mSpinnerMunicipios = dialogView.findViewById(R.id.lista_municipios_filtrado_lineas);
        // Lista desplegable de los nucleos
        mSpinnerNucleos = dialogView.findViewById(R.id.lista_nucleos_filtrado_lineas);
        // Lista desplegable del ambito de las lineas
        mSpinnerAmbitos = dialogView.findViewById(R.id.lista_ambitos_filtrado_lineas);


        // Ordeno por municipios alfabeticamente
        mMunicipios = new ArrayList<>(ApplicationData.getInstance().getMunicipios());
        // Sorting uses the natural ordering of Municipio and Nucleo, so both must be Comparable.
        Collections.sort(mMunicipios);
        // Ordeno los nucleos alfabeticamente
        mNucleos = new ArrayList<>(ApplicationData.getInstance().getNucleos().values());
        Collections.sort(mNucleos);

        // Para añadir un elemento en el spinner de municipios con texto "Todos"
        Municipio nuevoMunicipio = new Municipio(0,
                getResources().getString(R.string.txt_todos), mNucleos);
        mMunicipios.add(0, nuevoMunicipio);

        Nucleo nuevoNucleo = new Nucleo(0, getResources().getString(R.string.txt_todos), 0);
        mNucleos.add(0, nuevoNucleo);

        ArrayAdapter<Municipio> munArrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, mMunicipios);
        ArrayAdapter<Nucleo> nucArrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, mNucleos);
        // The ambito entries come from the ambitos_lineas string array, so their items are
        // Strings; onItemSelected relies on this to tell this spinner apart from the others.
        ArrayAdapter<CharSequence> ambArrayAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.ambitos_lineas, R.layout.spinner_item);

        munArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        nucArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ambArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        mSpinnerMunicipios.setAdapter(munArrayAdapter);
        mSpinnerNucleos.setAdapter(nucArrayAdapter);
        mSpinnerAmbitos.setAdapter(ambArrayAdapter);

        // A single listener serves all three spinners and tells them apart by the type of the
        // selected item.
        mSpinnerMunicipios.setOnItemSelectedListener(this);
        mSpinnerNucleos.setOnItemSelectedListener(this);
        mSpinnerAmbitos.setOnItemSelectedListener(this);



        // Restaurar el estado de los spinner cuando se elimina el dialog
        if (savedInstanceState != null) {
            restaurarFiltro(
                    savedInstanceState.getInt(ARG_MUNICIPIO),
                    savedInstanceState.getInt(ARG_NUCLEO),
                    savedInstanceState.getInt(ARG_AMBITO)
            );
        } else {
            restaurarFiltro(
                    getArguments().getInt(ARG_MUNICIPIO),
                    getArguments().getInt(ARG_NUCLEO),
                    getArguments().getInt(ARG_AMBITO)
            );
        }

        AlertDialog alertDialog = builder.create();

        // Both buttons are recoloured when the dialog is shown, because they exist only after the
        // dialog has been created.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog dlg = (AlertDialog) dialog;
                Button positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(FiltradoLineasDialogFragment.this.getContext(),
                        R.color.darkPrimaryColor));
                Button negativeButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ContextCompat.getColor(FiltradoLineasDialogFragment.this.getContext(),
                        R.color.darkPrimaryColor));
            }
        });

        Dialog dialog = alertDialog;

        Window window = dialog.getWindow();
        if (window != null) {
            // Rounded background and no title bar, matching the other dialogs in this package.
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    /**
     * A nucleo takes priority over a municipio, because selecting a nucleo also selects its
     * municipio through onItemSelected. Example: municipio 5 and nucleo 12 selects nucleo 12. When
     * that selection arrives, nucleo 12 belongs to municipio 5, which differs from the current 0,
     * so municipio 5 is selected. That in turn reloads municipio 5's nucleos and selects 12 again.
     * An ambito of 0 leaves that spinner on its first entry.
     */
    private void restaurarFiltro(Integer municipio, Integer nucleo, Integer ambito) {
        if(nucleo != 0) {
            seleccionarNucleo(nucleo);
        } else if(municipio != 0) {
            seleccionarMunicipio(municipio);
        }

        if (ambito != 0) {
            mSpinnerAmbitos.setSelection(ambito);
            mSpinnerAmbitos.invalidate();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
         // The branch taken depends only on the runtime type of the selected item.
         Object item = adapterView.getItemAtPosition(i);
         if (Municipio.class.isInstance(item)) {
             Municipio municipio = (Municipio) item;
             Integer municipioId = municipio.getId();

             // Only a change of municipio rebuilds the nucleo list; selecting the same id again
             // does nothing.
             if(municipioId != mMunicipioSeleccionado) {
                 mMunicipioSeleccionado = municipioId;

                 List<Nucleo> nucleos = municipio.getNucleos();
                 // get(0) needs a non-empty list; a municipio with no nucleos throws
                 // IndexOutOfBoundsException here.
                 Nucleo munTodos = nucleos.get(0);
                 Integer nucTodosId = munTodos.getId();
                 if (nucTodosId != 0) {
                     munTodos = new Nucleo(0, getResources().getString(R.string.txt_todos), 0);
                     nucleos.add(0, munTodos);
                 }
                 // Recargo solo el valor de los nucleos del municipio seleccionado
                 ArrayAdapter<Nucleo> newNucArrayAdapter = new ArrayAdapter<>(getContext(),
                         R.layout.spinner_item, nucleos);
                 newNucArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                 mSpinnerNucleos.setAdapter(newNucArrayAdapter);
                 // Seleccionado el ultimo nucleo del municipio que guardado si no es "Todos"
                 if (municipioId != 0) {
                     seleccionarNucleo(mNucleoSeleccionado);
                 }
             }
         } else if (Nucleo.class.isInstance(item)) {
             Nucleo nucleo = (Nucleo) item;
             Integer nucleoId = nucleo.getId();
             Integer municipioId = nucleo.getMunicipio();

             if(nucleoId != mNucleoSeleccionado && nucleoId != 0
                     && municipioId != mMunicipioSeleccionado) {
                 mNucleoSeleccionado = nucleo.getId();
                 seleccionarMunicipio(municipioId);
             } else {
                 mNucleoSeleccionado = nucleo.getId();
             }

         } else if (String.class.isInstance(item)) {
             // For ambito the position itself is stored, which is the same value restaurarFiltro
             // passes to setSelection.
             mAmbitoSeleccionado = i;
         }
    }

    /**
     * The previous selection is kept when nothing is selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Linear search by id that selects the first match; if nothing matches, the spinner is left as
     * it is. The adapter must hold only Nucleo items.
     */
    private void seleccionarNucleo(Integer nucleo) {
        SpinnerAdapter adapter = mSpinnerNucleos.getAdapter();
        int n = adapter.getCount();
        for (int i = 0; i < n; i++) {
            Object item = adapter.getItem(i);
            Nucleo nucleoItem = (Nucleo) item;
            if (nucleo.equals(nucleoItem.getId())) {
                mSpinnerNucleos.setSelection(i);
                mSpinnerNucleos.invalidate();
                break;
            }
        }
    }

    /**
     * Same search over the municipio spinner; equals compares Integer values, so boxing does not
     * affect the match.
     */
    private void seleccionarMunicipio(Integer municipio) {
        SpinnerAdapter adapter = mSpinnerMunicipios.getAdapter();
        int n = adapter.getCount();
        for (int i = 0; i < n; i++) {
            Object item = adapter.getItem(i);
            Municipio munItem = (Municipio) item;
            if (municipio.equals(munItem.getId())) {
                mSpinnerMunicipios.setSelection(i);
                mSpinnerMunicipios.invalidate();
                break;
            }
        }
    }
}
