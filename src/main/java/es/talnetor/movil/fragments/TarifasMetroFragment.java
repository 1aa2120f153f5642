/*
 * Fills the metro fare tab with two tables built here from TarifasMetro strings, each followed by
 * its notes in the chosen language.
 */
package es.talnetor.movil.fragments;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Tarifas;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tarifas del metro: con tarjeta de transporte y con los otros títulos.
 */
public class TarifasMetroFragment extends TarifasFragment {

    public static TarifasMetroFragment newInstance() {
        return new TarifasMetroFragment();
    }

    @Override
    protected void dibujarTarifas(String idioma) throws JSONException {
        Tarifas.TarifasMetro tarifas = ApplicationData.getInstance().getTarifasMetro();
        // Each row is a two-cell array: a label from the app's resources, then its value from the
        // data. For example, the first-stage label sits beside getPrimeraEtapa.
        dibujarTabla(R.string.txt_tarifas_tarjeta, new JSONArray(new String[][] {
                {getString(R.string.txt_tarifas_primera_etapa), tarifas.getPrimeraEtapa()},
                {getString(R.string.txt_tarifas_transbordo), tarifas.getTransbordo()},
                {getString(R.string.txt_tarifas_tiempo_transbordo), tarifas.getTiempoTransbordo()}}));
        dibujarComentario(tarifas.getObservacionesTarjeta(idioma));
        dibujarTabla(R.string.txt_tarifas_otros_titulos, new JSONArray(new String[][] {
                {getString(R.string.txt_tarifas_billete_sencillo), tarifas.getBilleteMetro()},
                {getString(R.string.txt_tarifas_tarjeta_metro), tarifas.getTarjetaMetro()}}));
        dibujarComentario(tarifas.getObservacionesOtros(idioma));
    }
}
