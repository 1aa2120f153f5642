/*
 * Lists the Aviso items of the line that the host activity supplies. The activity must implement
 * DetalleLineaListener: onAttach casts it and throws otherwise, and onCreateView, which runs after
 * attachment, reads the line through it. A list adapter is set only when the line has at least one
 * item, so a null line or an empty list leaves the list without an adapter. The options menu for
 * this fragment hides the direction action.
 */
package es.talnetor.movil.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import es.talnetor.movil.R;
import es.talnetor.movil.adapters.ListadoAvisosLineaAdapter;
import es.talnetor.movil.data.Aviso;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.listeners.DetalleLineaListener;

import java.util.List;

public class AvisosLineaFragment extends ListFragment {

    protected DetalleLineaListener mCallback;

    public static AvisosLineaFragment newInstance() {
        return new AvisosLineaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_avisos, container, false);
        // mCallback is set in onAttach, which runs before view creation, so it is non-null here
        // while the fragment is attached.
        Linea linea = mCallback.getLinea();
        if(linea != null) {
            List<Aviso> avisos = linea.getAvisos();

            if (avisos != null && !avisos.isEmpty()) {
                ListadoAvisosLineaAdapter adaptador = new ListadoAvisosLineaAdapter(getActivity(), R.layout.aviso_item, avisos);
                setListAdapter(adaptador);
            }
        }
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu){
        // The direction item may be missing from the current menu, hence the null check; hiding it
        // keeps direction switching out of this tab.
        MenuItem menuSentido = menu.findItem(R.id.action_sentido);
        if(menuSentido!=null){
            menuSentido.setVisible(false);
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
    }
}
