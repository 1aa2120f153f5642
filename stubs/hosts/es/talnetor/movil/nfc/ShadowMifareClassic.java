package es.talnetor.movil.nfc;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the transit card (tests and the start only): a MIFARE Classic 1K card, reached as
 * Android reaches it, through a Robolectric shadow of MifareClassic (connect and close are those of
 * Robolectric's shadow of the tag technology). The card ({@link Tarjeta}) keeps key A and the four
 * 16-byte blocks of each sector; authenticateSectorWithKeyA checks the key and readBlock refuses any
 * block outside the sector last opened. Its keys are those that the native library stand-in
 * (stubs/hosts/native/native-lib.c) answers: byte i of the key of sector s is s*16+i.
 */
@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {

    private static final Map<Tag, Tarjeta> TARJETAS = new WeakHashMap<>();

    /** The card: key A per sector and the blocks; acercar() gives the tag that the phone sees. */
    public static class Tarjeta {
        private final byte[] uid;
        private final byte[][] claves = new byte[16][];
        private final byte[][] bloques = new byte[64][16];

        public Tarjeta(byte[] uid) {
            this.uid = uid;
            for (int s = 0; s < claves.length; s++) {
                claves[s] = new byte[6];
                for (int i = 0; i < 6; i++) {
                    claves[s][i] = (byte) (s * 16 + i);
                }
            }
        }

        public Tarjeta claveA(int sector, byte[] clave) {
            claves[sector] = clave.clone();
            return this;
        }

        /** The balance in units of 1/200 €, 4 bytes least significant first in block 37 (sector 9). */
        public Tarjeta saldo(int unidades) {
            for (int i = 0; i < 4; i++) {
                bloques[37][i] = (byte) (unidades >>> (8 * i));
            }
            return this;
        }

        public Tag acercar() {
            Bundle nfcA = new Bundle();
            nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
            nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x04, 0x00});
            Tag tag = Tag.createMockTag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                    new Bundle[] {nfcA, new Bundle()}, 0);
            TARJETAS.put(tag, this);
            return tag;
        }
    }

    @RealObject
    private MifareClassic mifare;
    private int sectorAbierto = -1;

    @Implementation
    protected boolean authenticateSectorWithKeyA(int sector, byte[] clave) throws IOException {
        Tarjeta tarjeta = conectada();
        sectorAbierto = Arrays.equals(clave, tarjeta.claves[sector]) ? sector : -1;
        return sectorAbierto == sector;
    }

    @Implementation
    protected byte[] readBlock(int bloque) throws IOException {
        Tarjeta tarjeta = conectada();
        if (bloque / 4 != sectorAbierto) {
            throw new IOException("Transceive failed");
        }
        return tarjeta.bloques[bloque].clone();
    }

    private Tarjeta conectada() {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        // Only a Tag from Tarjeta.acercar() is found here; any other tag gives null and then a
        // NullPointerException above, where the real class would send the command to that tag.
        return TARJETAS.get(mifare.getTag());
    }
}
