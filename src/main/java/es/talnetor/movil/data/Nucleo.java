/*
 * Holds a nucleo's id, its name and the id of its municipio, and orders instances by name the same
 * way Municipio does.
 */
package es.talnetor.movil.data;

import java.text.Collator;

public class Nucleo implements Comparable<Nucleo>{
	
	private Integer id;
    private String nombre;    
    private Integer municipio;

    public Nucleo(int id, String nombre) {
        this.id = id;
        this.nombre = nombre;
        // 0 means no municipio is assigned yet; Formato4v4 sets the real id from municipioxnucleo.
        this.municipio = 0;
    }
    
    public Nucleo(int id, String nombre, int municipio) {
        this.id = id;
        this.nombre = nombre;
        this.municipio = municipio;
    }
    
    public Integer getId() {
        return this.id;
    }
    
    public String getNombre() {
        return this.nombre;
    }
    
    public Integer getMunicipio() {
        return this.municipio;
    }

    public void setMunicipio(Integer municipio) {
        this.municipio = municipio;
    }

    @Override
    public String toString() {
        return this.nombre;
    }

	@Override
	public int compareTo(final Nucleo another) {
		// Uses the default-locale Collator at SECONDARY strength, so case is ignored and accents
		// are not; a new Collator is fetched on every comparison.
		Collator Clasificador = Collator.getInstance();
		Clasificador.setStrength(Collator.SECONDARY);		
		return Clasificador.compare(this.nombre, another.getNombre());		    
	}
    
}
