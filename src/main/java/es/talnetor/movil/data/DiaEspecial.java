/*
 * Holds a date range tied to a frequency id and tests whether a given date falls inside it. Both
 * bounds are parsed from yyyy-MM-dd strings, so they carry midnight times.
 */
package es.talnetor.movil.data;

import es.talnetor.movil.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaEspecial {

    private Integer idfrecuencia;
    private Date inicio;
    private Date fin;
    private Date finMasUno;

    public DiaEspecial(JSONObject json) throws JSONException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.idfrecuencia = json.getInt("idfrecuencia");
        this.inicio = sdf.parse(json.getString("inicio"));
        this.fin = sdf.parse(json.getString("fin"));
        // finMasUno, from Utils.addDias(fin, 1), serves as an exclusive upper bound, so any time
        // during fin's own day still counts.
        this.finMasUno = Utils.addDias(this.fin, 1);
    }

    public boolean incluye(Date date){
        // Half-open check inicio <= date < finMasUno. With inicio and fin on the same day, 18:00
        // that day matches, but midnight of the next day does not.
        return ((date.compareTo(inicio) >= 0) && (date.compareTo(finMasUno) < 0));

    }

    public Integer getIdFrecuencia(){
        return this.idfrecuencia;
    }

    @Override
    public String toString() {
        return "DiaEspecial{" +
                "idfrecuencia=" + idfrecuencia +
                ", inicio=" + inicio +
                ", fin=" + fin +
                ", finMasUno=" + finMasUno +
                '}';
    }
}
