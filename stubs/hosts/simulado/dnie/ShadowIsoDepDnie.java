/*
 * DNIe card stand-in (see README): Robolectric shadow of IsoDep that hands each APDU to the stand-in
 * card held under the tag's UID, as the NFC stack hands it to the card in the field.
 */
package simulado.dnie;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowIsoDepDnie extends ShadowIsoDep {

	private Tag tag;

	@Implementation
	@Override
	protected void __constructor__(final Tag tag) {
		this.tag = tag;
	}

	/**
	 * Skips IsoDep's connect() check, which throws IllegalStateException when unconnected.
	 */
	@Implementation
	@Override
	protected byte[] transceive(final byte[] apdu) throws IOException {
		final TarjetaDnie tarjeta = TarjetaDnie.enCampo(this.tag.getId());
		if (tarjeta == null) {
			throw new TagLostException("Tag was lost."); //$NON-NLS-1$
		}
		return tarjeta.procesar(apdu);
	}

	@Implementation
	protected byte[] getHistoricalBytes() {
		return TarjetaDnie.HISTORICOS.clone();
	}
}
