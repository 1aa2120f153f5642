package es.talnetor.movil.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import es.talnetor.movil.R;
import es.talnetor.movil.adapters.ListadoTermometroAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.ParadaTermometro;
import es.talnetor.movil.dialogs.AyudaTermometroDialogFragment;
import es.talnetor.movil.listeners.TermometroListener;
import es.talnetor.movil.utils.Utils;

import java.util.List;

/**
 * Ruta de la línea: sus paradas en el sentido elegido; al pulsar una se abre su detalle.
 */
public class TermometroFragment extends ListFragment {

    /**
     * Per instance: a recreated fragment starts at false and offers the help again, subject to its
     * stored preference.
     */
    private boolean mAyudaMostrada;

    public static TermometroFragment newInstance() {
        return new TermometroFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cargarDatos();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Solo se reanuda la pestaña visible: la ayuda sale una vez, al mostrarse la ruta
        if (!mAyudaMostrada) {
            mAyudaMostrada = true;
            Utils.mostrarAyuda(getParentFragmentManager(), getContext(), "AyudaTermometro", new AyudaTermometroDialogFragment());
        }
    }

    /**
     * Carga las paradas del sentido actual de la línea.
     */
    public void cargarDatos() {
        // The host must implement TermometroListener or this cast throws. It is null only while
        // detached, and then nothing is loaded.
        TermometroListener host = (TermometroListener) getActivity();
        if (host != null) {
            List<ParadaTermometro> paradas = ApplicationData.getInstance()
                    .getTermometro(host.getLinea().getId()).getParadas(host.getSentido());
            setListAdapter(new ListadoTermometroAdapter(getContext(), R.layout.termometro_item, paradas));
        }
    }

    /**
     * position indexes the same paradas list, in the order given to the adapter.
     */
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        ((TermometroListener) requireActivity()).onParadaTermometroSelected(position);
    }
}
