package es.gob.torlelor.dniedroid.net.http;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Accepts only cookies whose domain matches the request host and records them under the current
 * site so that site's cookies can later be removed as a group.
 */
public class CookiePolicyHandler implements CookiePolicy {
	
	private final HashMap<String, List<CookieRecord>> cookiesBySite = new HashMap<>();
	private String currentSite = null;

	/**
	 * Elimina todas las cookies correspondientes al sitio que se está gestionando en un CookieStore.
	 * @param cookieStore CookieStore donde eliminar las cookies.
	 */
	public void deleteCookies(CookieStore cookieStore) {
		// With no site set, currentSite is null and nothing is recorded under it, so nothing is
		// removed.
		if (cookiesBySite.containsKey(currentSite)) {
			List<CookieRecord> cookieRecordList = cookiesBySite.get(currentSite);
			for (CookieRecord cookieRecord : cookieRecordList) {
				cookieStore.remove(cookieRecord.uri, cookieRecord.cookie);
			}
			// The list is emptied but kept in the map, so later cookies for the same site reuse
			// it.
			cookieRecordList.clear();
		}
	}

	/**
	 * Establece el nombre del sitio que se va a gestionar con el CookiePolicyHandler.
	 * @param siteName Nombre del sitio.
	 */
	public void setSiteHandling(final String siteName) {
		currentSite = siteName;
	}

	@Override
	public boolean shouldAccept(URI uri, HttpCookie cookie) {
		if (HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())) {
			// Cookies are still accepted when no site is set; they are just not tracked for later
			// deletion.
			if (currentSite != null) {
				CookieRecord cookieRecord = new CookieRecord(uri, cookie);
				if (cookiesBySite.containsKey(currentSite)) {
					cookiesBySite.get(currentSite).add(cookieRecord);
				} else {
					List<CookieRecord> cookieRecordList = new ArrayList<>();
					cookieRecordList.add(cookieRecord);
					cookiesBySite.put(currentSite, cookieRecordList);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private final static class CookieRecord {

		private final URI uri;

		private final HttpCookie cookie;

		CookieRecord(final URI uri, final HttpCookie cookie) {
			this.uri = uri;
			this.cookie = cookie;
		}

	}
}
