/*
 * Writes library messages to the Android log under the tag given at construction. Each method
 * passes its text unchanged at one fixed priority: info for log and info, warning for report and
 * warn, error for logException, e and error, and debug for d and debug.
 */
package logging;

import android.util.Log;

/** Registro de mensajes de la librería, con la etiqueta de quien informa. */
public final class ErrorReporter {

	private final String tag;

	public ErrorReporter(final String tag) {
		this.tag = tag;
	}

	public void log(final String msg) { Log.i(this.tag, msg); }

	public void report(final String msg) { Log.w(this.tag, msg); }

	public void logException(final String msg) { Log.e(this.tag, msg); }

	public void e(final String msg) { Log.e(this.tag, msg); }

	public void error(final String msg) { Log.e(this.tag, msg); }

	public void warn(final String msg) { Log.w(this.tag, msg); }

	public void info(final String msg) { Log.i(this.tag, msg); }

	public void d(final String msg) { Log.d(this.tag, msg); }

	public void debug(final String msg) { Log.d(this.tag, msg); }
}
