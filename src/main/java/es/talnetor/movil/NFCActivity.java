package es.talnetor.movil;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;

import java.io.IOException;

import es.talnetor.movil.databinding.ActivityNfcBinding;
import es.talnetor.movil.nfc.NfcBalanceReader;

/**
 * Consulta del saldo de la tarjeta de transporte por NFC: mientras la pantalla está delante, el
 * lector NFC (modo lector, NFC-A) entrega la tarjeta MIFARE Classic que se acerca al teléfono y
 * NfcBalanceReader lee su saldo.
 */
public class NFCActivity extends BaseActivity implements NfcAdapter.ReaderCallback {

    private ActivityNfcBinding mBinding;
    private NfcBalanceReader mLector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityNfcBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        configurarDrawer();
        setTitle(getTituloVentana(OPCION_CONSULTA_TARJETA));
        try {
            mLector = new NfcBalanceReader(this);
            mBinding.tvMensaje.setText(R.string.txt_acerque_tarjeta);
        } catch (Exception ex) {
            // mLector stays null, so onResume and onPause leave the NFC adapter alone.
            mBinding.tvMensaje.setText(ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLector != null) {
            // Reader mode runs only while the screen is in front: on here, off in onPause. It
            // polls only NFC-A tags and skips the NDEF probe. If NfcBalanceReader could not be
            // built, it is never turned on.
            NfcAdapter.getDefaultAdapter(this).enableReaderMode(this, this,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLector != null) {
            NfcAdapter.getDefaultAdapter(this).disableReaderMode(this);
        }
    }

    /**
     * Llega en un hilo del lector NFC; la pantalla se actualiza en el hilo principal. Una etiqueta
     * que no es MIFARE Classic no es la tarjeta y se ignora.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        MifareClassic tarjeta = MifareClassic.get(tag);
        if (tarjeta == null) {
            return;
        }
        // UID in uppercase hex, two digits per byte, e.g. {0x0A, 0xFF} gives "0AFF".
        StringBuilder numero = new StringBuilder();
        for (byte b : tag.getId()) {
            numero.append(String.format("%02X", b));
        }
        try {
            tarjeta.connect();
            String saldo = mLector.getSaldo(tarjeta);
            // Views may be touched only on the main thread, never on the reader thread.
            runOnUiThread(() -> mostrarTarjeta(numero.toString(), saldo));
        } catch (IOException ex) {
            // An I/O failure, such as the card moving away, gets a fixed message. Any other error
            // shows its own message.
            runOnUiThread(() -> mostrarError(getString(R.string.error_lectura_tarjeta)));
        } catch (Exception ex) {
            runOnUiThread(() -> mostrarError(ex.getMessage()));
        } finally {
            try {
                // Runs after every attempt, including failed ones.
                tarjeta.close();
            } catch (IOException ex) {
                // La tarjeta ya se ha retirado.
            }
        }
    }

    private void mostrarTarjeta(String numero, String saldo) {
        // Puts the prompt back so an earlier error message goes away.
        mBinding.tvMensaje.setText(R.string.txt_acerque_tarjeta);
        mBinding.tvNumero.setText(getString(R.string.txt_numero_tarjeta, numero));
        mBinding.tvSaldo.setText(getString(R.string.txt_saldo_tarjeta, saldo));
    }

    private void mostrarError(String mensaje) {
        mBinding.tvMensaje.setText(mensaje);
        // Clears the last card so no old number or balance stays next to an error.
        mBinding.tvNumero.setText("");
        mBinding.tvSaldo.setText("");
    }
}
