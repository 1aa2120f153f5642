package es.gob.ralmetro.jse.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import callback.PasswordDialogRegistry;

import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.help.Loader;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import simulado.dnie.DatosTitular;
import simulado.dnie.ShadowIsoDepDnie;
import simulado.dnie.TarjetaDnie;

/**
 * Firma con la clave privada del DNIe, que firma en la tarjeta tras pedir el PIN. Sin el Conscrypt que
 * Robolectric pone por delante antes de cada prueba, el proveedor del DNIe queda primero, como lo deja
 * Loader en el dispositivo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FirmaDnieTest {

	@Test
	public void firmaEnLaTarjetaTrasElPinYSeVerificaConSuCertificado() throws Exception {
		// El proveedor "BC" que la plataforma Android trae instalado
		Security.addProvider(new BouncyCastleProvider());
		final List<Integer> intentos = new ArrayList<>();
		PasswordDialogRegistry.register(new DialogUIHandler() {
			@Override public int showConfirmDialog(final String message) { return 0; }
			@Override public char[] showPasswordDialog(final int retries) {
				intentos.add(retries);
				return (intentos.size() == 1 ? "0000" : "1234").toCharArray();
			}
		});
		final KeyStore ks = Loader.init("123456", new TarjetaDnie(new DatosTitular(), "123456", "1234").acercar()).getKeyStore();
		final String alias = "ESPAÑOLA ESPAÑOLA, CARMEN (FIRMA)";
		final Certificate cert = ks.getCertificate(alias);
		final byte[] datos = "Documento a firmar".getBytes(StandardCharsets.UTF_8);

		final Signature firma = Signature.getInstance("SHA256withRSA");
		firma.initSign((PrivateKey) ks.getKey(alias, null));
		firma.update(datos);
		final byte[] sha256 = firma.sign();
		assertEquals(Arrays.asList(-1, 2), intentos);

		// La verificación con el proveedor del DNIe se delega en otro proveedor
		final Signature verificador = Signature.getInstance("SHA256withRSA", Security.getProvider("DNIeJCAProvider"));
		verificador.initVerify(cert);
		verificador.update(datos);
		assertTrue(verificador.verify(sha256));

		// NONEwithRSA firma los datos tal cual: aquí, el DigestInfo del resumen
		final Signature sinResumen = Signature.getInstance("NONEwithRSA");
		sinResumen.initSign((PrivateKey) ks.getKey(alias, null));
		sinResumen.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				MessageDigest.getInstance("SHA-256").digest(datos)).getEncoded());
		final Signature comprobacion = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		comprobacion.initVerify(cert);
		comprobacion.update(datos);
		assertTrue(comprobacion.verify(sinResumen.sign()));
	}
}
