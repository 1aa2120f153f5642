/*
 * Accumulates text in a single StringBuilder; each append returns this same builder so calls can
 * be chained, and toString yields the result.
 */
package text;

/** Compone textos encadenando sus partes. */
public final class TextBuilder {

	private final StringBuilder texto;

	private TextBuilder(final String inicio) {
		// String.valueOf turns a null start into the text "null" instead of failing.
		this.texto = new StringBuilder(String.valueOf(inicio));
	}

	public static TextBuilder of(final String inicio) {
		return new TextBuilder(inicio);
	}

	public TextBuilder append(final String parte) {
		this.texto.append(parte);
		return this;
	}

	public TextBuilder append(final int parte) {
		this.texto.append(parte);
		return this;
	}

	public TextBuilder append(final Object parte) {
		this.texto.append(parte);
		return this;
	}

	@Override
	public String toString() {
		return this.texto.toString();
	}
}
