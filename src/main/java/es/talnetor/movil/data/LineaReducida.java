package es.talnetor.movil.data;

/**
 * Clase que almacena informacion reducida de la Linea:
 * 1.- id
 * 2.- modo
 */
public class LineaReducida {

	private Integer id;
	private String modo;
	
	LineaReducida(Integer id, String modo){
		this.id = id;
		this.modo = modo;
	}
	
	public Integer getId(){
		return this.id;
	}
	
	public String getModo(){
		return this.modo;
	}
	
	
}
