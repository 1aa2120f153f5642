package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;

import logging.ErrorReporter;

/** Relaciones comunes entre los diversos elementos de interacci&oacute;n.
 * Esta clase se usar&aacute; de forma interna en las clases que hacen uso de algunos m&eacute;todos para establecer temas,
 * colores, etc. y asignar un Dialog.*/
class BaseUI {
	
	/** Actividad sobre la qeu se ejecuta la aplicaci&oacute;n. */
	protected static Activity appContext = null;
	
	/** Logger. */
	protected ErrorReporter logger = null;
	
	/** Constructor.
	 * @param loggerName Nombre del comunicador de errores. */
	BaseUI(final String loggerName) {
		super();
		// Each subclass gets its own reporter, named after its loggerName.
		this.logger = new ErrorReporter(loggerName);
	}

	/** Devuelve la actividad de aplicaci&oacute;n de Android registrada.
	 * @return Activiad de aplicaci&oacute;n de Android. */
	public static Activity getAppContext() {
		return appContext;
	}

	/** Establece la actividad sobre la que se ejecutar&aacute; la aplicaci&oacute;n.
	 * @param context Actividad sobre la que se ejecuta la aplicaci&oacute;n. */
	public static void setAppContext(final Activity context) {
		appContext = context;
	}

	/** Define un tema de los definidos en la clase {@link android.R.style android.R.style}
	 * que se usar&aacute; en toda la interfaz de usuario. */
	protected static int theme = -1;
	
	/** Id del recurso para establecer un fondo de las ventanas de di&aacute;logo. */
	protected static int backgroundResource = -1;
	
	/** Color en hexadecimal del fondo de los elementos de la pantalla. (Por defecto: #FFFFFF). */
	protected int backgroundColor = 0xFFFFFFFF;
	
	/** Color en hexadecimal del texto de los elementos de la pantalla. (Por defecto: #000000). */
	protected int textColor = 0xFF000000;
	
	/** Fuente de texto a utilizar. */
	protected Typeface typeface = null;
	
	/** Permite establecer un color hexadecimal para el fondo de los distintos elementos de la pantalla.
	 * @param hexColor Color hexadecimal de fondo. */
	public void setBackgroundColor(final String hexColor) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
		// one without a leading '#'.
		this.setBackgroundColor(Color.parseColor(hexColor));
	}
	
	/** Permite establecer un color hexadecimal para el texto de los distintos elementos de la pantalla.
	 * @param hexColor Color de texto en hexadecimal. */
	public void setTextColor(final String hexColor) {
		this.setTextColor(Color.parseColor(hexColor));
	}
	
	/** Permite establecer la fuente del texto de los distintos elementos de la pantalla.
	 * @param typeFace Tipo de la fuente. */
	public void setTextTypeFace(final Typeface typeFace) {
		this.typeface = typeFace;
	}
	
	/** Permite establecer un color para el fondo de los distintos elementos de la pantalla.
	 * @param color Color de fondo. */
	public void setBackgroundColor(final int color) {
		this.backgroundColor = color;
	}
	
	/** Permite establecer un color para el texto de los distintos elementos de la pantalla.
	 * @param color Color de texto. */
	public void setTextColor(final int color) {
		this.textColor = color;
	}
}
