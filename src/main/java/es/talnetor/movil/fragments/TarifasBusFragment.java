/*
 * Fills the bus fare tab from ApplicationData's TarifasBus, adding sections in a fixed order:
 * hops, first stage, transfer, transfer time and card notes, then the single ticket and its notes.
 */
package es.talnetor.movil.fragments;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Tarifas;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tarifas del autobús: con tarjeta (saltos, primera etapa, transbordo) y billete sencillo.
 */
public class TarifasBusFragment extends TarifasFragment {

    public static TarifasBusFragment newInstance() {
        return new TarifasBusFragment();
    }

    @Override
    protected void dibujarTarifas(String idioma) throws JSONException {
        Tarifas.TarifasBus tarifas = ApplicationData.getInstance().getTarifasBus();
        dibujarTabla(R.string.txt_tarifas_saltos, tarifas.getSaltos());
        dibujarTabla(R.string.txt_tarifas_primera_etapa, tarifas.getPrimeraEtapa());
        // The transfer fare is a single string, so it is wrapped as a one-row, one-cell table to
        // reuse dibujarTabla.
        dibujarTabla(R.string.txt_tarifas_transbordo, new JSONArray(new String[][] {{tarifas.getTransbordo()}}));
        dibujarTabla(R.string.txt_tarifas_tiempo_transbordo, tarifas.getTiempoTransbordo());
        dibujarComentario(tarifas.getObservacionesTarjeta(idioma));
        dibujarTabla(R.string.txt_tarifas_billete_sencillo, tarifas.getBilleteSencillo());
        dibujarComentario(tarifas.getObservacionesSencillo(idioma));
    }
}
