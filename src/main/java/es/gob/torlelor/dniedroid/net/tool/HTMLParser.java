package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Analiza una página HTML (su texto) y da su documento jsoup. */
public class HTMLParser {

	private final Document document;

	public HTMLParser(final String html, final Context context) {
		// Parsed once here, and getDocument returns the same Document every time.
		this.document = Jsoup.parse(html);
	}

	public Document getDocument() {
		return this.document;
	}
}
