/*
 * Supplies the train fares to the drawing helpers inherited from TarifasFragment: it reads the
 * train tariffs from the shared ApplicationData singleton, then draws the zone-hop table, the
 * ticket table and the observations in the requested language.
 */
package es.talnetor.movil.fragments;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Tarifas;

import org.json.JSONException;

/**
 * Tarifas del tren: por saltos entre zonas y por tipo de billete.
 */
public class TarifasTrenFragment extends TarifasFragment {

    public static TarifasTrenFragment newInstance() {
        return new TarifasTrenFragment();
    }

    /**
     * Any JSONException raised while reading the tariffs is passed up to the caller unhandled.
     */
    @Override
    protected void dibujarTarifas(String idioma) throws JSONException {
        Tarifas.TarifasTren tarifas = ApplicationData.getInstance().getTarifasTren();
        dibujarTabla(R.string.txt_tarifas_saltos, tarifas.getSaltos());
        dibujarTabla(R.string.txt_tarifas_billetes, tarifas.getTarifas());
        dibujarComentario(tarifas.getObservaciones(idioma));
    }
}
