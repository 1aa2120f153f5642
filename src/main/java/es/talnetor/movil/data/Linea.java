/*
 * Parses one transit line from JSON. id, codigo, descripcion, modo and urbana are required; the
 * arrays of notices, municipio ids, nucleo ids, holiday strings and special days are optional.
 * When an optional array is absent, avisos, municipios and nucleos stay null, while festivos and
 * diasespeciales stay empty. getAvisos filters notices by their end date at call time, so its
 * result changes as time passes.
 */
package es.talnetor.movil.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Linea {

    /**
     * Formato4v4 uses these values as the keys of its lineas map and to read the JSON lineas
     * section.
     */
    public final static String MODO_BUS = "bus";
    public final static String MODO_METRO = "metro";
    public final static String MODO_TREN = "tren";
    
    public final static int AMBITO_URBANO = 1;
    public final static int AMBITO_INTERURBANO = 2;
    public final static int AMBITO_TODOS = 0;

    private Integer id;
    private String codigo;
    private String descripcion;
    private String modo;
    private List<Aviso> avisos;
    private Boolean urbana;
    private Set<Integer> municipios;
    private Set<Integer> nucleos;
    /**
     * TreeSet keeps holiday strings sorted as text and drops duplicates; they are stored exactly
     * as given and are not parsed.
     */
    private Set<String> festivos = new TreeSet<String>();
    private List<DiaEspecial> diasespeciales = new ArrayList<DiaEspecial>();
	
    public Linea(JSONObject obj) throws Exception {

        this.id = obj.getInt("id");
        this.codigo = obj.getString("codigo");
        this.descripcion = obj.getString("descripcion");
        this.modo = obj.getString("modo");
        this.urbana = obj.getBoolean("urbana");

        JSONArray noticias = obj.optJSONArray("noticias");

        // avisos stays null when noticias is absent, and getAvisos then returns null.
        if (noticias != null) {
            int top = noticias.length();
            this.avisos = new ArrayList<Aviso>(top);
            for (int i = 0; i < top; i++) {
                JSONObject pair = noticias.getJSONObject(i);
                Aviso aviso = new Aviso(pair);
                this.avisos.add(aviso);
            }
        }

        JSONArray municipios = obj.optJSONArray("municipios");
        if (municipios != null) {
            int top = municipios.length();
            // TreeSet sorts the ids and drops duplicates; for example, [5, 3, 5] becomes {3, 5}.
            this.municipios = new TreeSet<Integer>();
            for (int i = 0; i < top; i++) {
                this.municipios.add(municipios.getInt(i));
            }
        }

        JSONArray nucleos = obj.optJSONArray("nucleos");
        if (nucleos != null) {
            int top = nucleos.length();
            this.nucleos = new TreeSet<Integer>();
            for (int i = 0; i < top; i++) {
                this.nucleos.add(nucleos.getInt(i));
            }
        }

        // Introduce las lineas con días festivos
        @SuppressWarnings("unused")
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        JSONArray dias_festivos = obj.optJSONArray("dias_festivos");
        if (dias_festivos != null) {
            int top = dias_festivos.length();
            for (int i = 0; i < top; i++) {
            	
                this.festivos.add(dias_festivos.getString(i));
                
            }
        }

        //Introduce las lineas con días especiales
        try {        	
        	JSONArray dias_especiales = obj.optJSONArray("dias_especiales");        	
        	if (dias_especiales != null) {
        		int top = dias_especiales.length();
        		for (int i = 0; i < top; i++) {
        			// A failure prints its trace and stops reading further special days. Days
        			// added before it stay, and the line itself is still built.
        			this.diasespeciales.add(new DiaEspecial(dias_especiales.getJSONObject(i)));
        		}
        	}
	    }catch (Exception e){	    	
	    	e.printStackTrace();	    	
	    }
    }

    @Override
    public String toString() {
		final String SEPARADOR = ", ";
		StringBuilder str = new StringBuilder();
		str.append("{id: ").append(id);
		str.append(SEPARADOR + "codigo: ").append(codigo);
		str.append(SEPARADOR + "descripcion: ").append(descripcion);
		str.append(SEPARADOR + "modo: ").append(modo);
		str.append(SEPARADOR + "urbana: ").append(urbana);
		str.append(SEPARADOR + "municipios: ").append(municipios);
		str.append(SEPARADOR + "nucleos: ").append(nucleos); 
		str.append(SEPARADOR + "avisos: ").append(avisos);
		str.append(SEPARADOR + "festivos: ").append(festivos);
		str.append(SEPARADOR + "especiales: ").append(diasespeciales);
		str.append("}");
		return str.toString();
    }


    public String getModo() {
        return this.modo;
    }

    public Integer getId() {
        return this.id;
    }

    public String getCodigo() {
        return this.codigo;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    public Boolean getUrbana() {
        return this.urbana;
    }

    /**
     * Returns null only when no notices were given. Otherwise it returns a new list of the notices
     * whose fechaFin is later than this same moment one day earlier.
     */
    public List<Aviso> getAvisos() {
    	
    	// Caso: no hay avisos de ningún tipo
    	if(this.avisos == null){
    		return null;
    	}
    	
    	// Caso: hay avisos
        List<Aviso> aux = new ArrayList<Aviso>();
        Calendar now = Calendar.getInstance();
        // For example, when called at 10:00 the cutoff is 10:00 on the previous day, so a notice
        // ending at 09:00 today is kept and one ending at 09:00 the previous day is dropped.
        now.add(Calendar.DATE, -1);
        Calendar cal = Calendar.getInstance();
        for (Aviso aviso: this.avisos) {
            cal.setTime(aviso.getFechaFin());
            if (cal.after(now))
                aux.add(aviso);
        }
        return aux;
    }

    public Set<Integer> getMunicipios() {
        return this.municipios;
    }

    public Set<Integer> getNucleos() {
        return this.nucleos;
    }
    
    public Set<String> getFestivos(){
    	// Returns the live set, so changes made by a caller affect this line.
    	return this.festivos;
    }
    
    public List<DiaEspecial> getDiasEspeciales(){
    	return this.diasespeciales;
    }
    
}
