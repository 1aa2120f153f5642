/*
 * Holds a municipality's id, its name and its nucleo list, and orders instances by name.
 */
package es.talnetor.movil.data;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class Municipio implements Comparable<Municipio>{
	    
    private Integer id;
    private String nombre;    
    private List<Nucleo> nucleos;

    public Municipio(int id, String nombre) {
        this.id = id;
        this.nombre = nombre;
        // Starts with an empty list, so getNucleos returns an empty list until setNucleos replaces
        // it.
        this.nucleos = new ArrayList<Nucleo>();
    }
    
    public Municipio(int id, String nombre, List<Nucleo> nucleos) {
        this.id = id;
        this.nombre = nombre;
        this.nucleos = nucleos;
    }
    
    public Integer getId() {
        return this.id;
    }

    public String getNombre() {
        return this.nombre;
    }
    
    public List<Nucleo> getNucleos() {
        return this.nucleos;
    }

    public void setNucleos(List<Nucleo> nucleos) {
        this.nucleos = nucleos;
    }
    
    @Override
    public String toString() {
        return this.nombre;
    }

	@Override
	public int compareTo(final Municipio another) {
		// Compares names with the default-locale Collator at SECONDARY strength, so accents count
		// but case does not: "a" and "A" tie, while "á" sorts apart.
		Collator Clasificador = Collator.getInstance();
		Clasificador.setStrength(Collator.SECONDARY);		
		return Clasificador.compare(this.nombre, another.getNombre());	    
	}

}
