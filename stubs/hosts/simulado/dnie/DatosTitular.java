/* DNIe card stand-in (see README): the holder's data from which the stand-in card builds its files. */
package simulado.dnie;

public final class DatosTitular {

	public String nombre = "CARMEN";
	public String apellido1 = "ESPAÑOLA";
	public String apellido2 = "ESPAÑOLA";
	/** Número del DNI (NIF). */
	public String dni = "99999999R";
	/** Número de soporte de la tarjeta. */
	public String soporte = "BAA000589";
	/** M o F. */
	public String sexo = "F";
	/** aaaammdd */
	public String nacimiento = "19800101";
	/** aaaammdd */
	public String caducidad = "20310101";
	public String direccion = "AVDA DE MADRID 1";
	public String poblacion = "MADRID";
	public String provincia = "MADRID";
	public String poblacionNacimiento = "SEVILLA";
	public String provinciaNacimiento = "SEVILLA";
	public String padre = "JUAN";
	public String madre = "MARIA";
	public int anchoFoto = 60;
	public int altoFoto = 80;
}
