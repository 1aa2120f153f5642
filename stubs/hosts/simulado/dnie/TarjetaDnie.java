/*
 * DNIe card stand-in (see README): a Spanish ID card as its chip answers over NFC, built from a
 * holder's data. It answers PACE with its CAN (ECDH generic mapping on brainpoolP256r1, AES-128),
 * then only secure messaging; it holds EF.CardAccess, the identity file, the PKCS#15 files (ODF, PrKDF,
 * CDF, certificates) with the holder's keys, and the eMRTD application with EF.COM, EF.SOD, DG1, DG2,
 * DG7, DG11 and DG13 in their ICAO 9303 encodings (DG13, national, as DG13's stand-in reads it). It
 * checks the PIN and signs with its own software keys after the plain stand-in signing channel.
 * Tests and the start reach it through ShadowIsoDepDnie with the Tag that acercar() returns.
 */
package simulado.dnie;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import apdu.ApduData;

import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import keys.ClavesTerminal;
import keys.ProductionData;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CommandAPDU;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.Util;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.ImageInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.PACEProtocol;

public final class TarjetaDnie {

	static final byte[] HISTORICOS = "DNIe".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$

	private static final String OID_PACE = SecurityInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128;
	private static final int PARAMETROS = PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1;
	private static final byte[] AID_MRTD = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };
	private static final Map<String, TarjetaDnie> EN_CAMPO = new ConcurrentHashMap<>();

	private final String can;
	private final String pin;
	private int intentosPin = 3;

	/** Ficheros del MF por ruta completa ("3F002F03") y de la aplicación eMRTD por identificador. */
	private final Map<String, byte[]> mf = new LinkedHashMap<>();
	private final Map<String, byte[]> mrtd = new HashMap<>();
	private final Map<String, PrivateKey> claves = new HashMap<>();
	private final X509Certificate certAutenticacion;

	private boolean enMrtd = false;
	private byte[] seleccionado = null;

	// PACE y mensajería segura
	private final ECParameterSpec parametros = (ECParameterSpec) PACEInfo.toParameterSpec(PARAMETROS);
	private byte[] nonce;
	private KeyPair parMapeo;
	private ECParameterSpec mapeados;
	private KeyPair parEfimero;
	private PublicKey efimeroTerminal;
	private SecretKey kEnc;
	private SecretKey kMac;
	private BigInteger ssc;
	private boolean sm = false;

	// Canal de firma
	private boolean pinVerificado = false;
	private boolean canalFirma = false;
	private String claveFirma = null;

	public TarjetaDnie(final DatosTitular t, final String can, final String pin) {
		this.can = can;
		this.pin = pin;
		try {
			// Ficheros del MF
			this.mf.put("3F00011C", new CardAccessFile(Collections.singleton(new PACEInfo(OID_PACE, 2, PARAMETROS))).getEncoded()); //$NON-NLS-1$
			this.mf.put("3F002F03", new byte[] { 0x3F, 0x00, 0x60, 0x30 }); //$NON-NLS-1$
			this.mf.put("3F006030", ("IDESP FNMT-RCM DNIe 3.0 " + t.soporte).getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$ //$NON-NLS-2$
			final KeyPair componentes = rsa();
			this.mf.put("3F006020", ClavesTerminal.certificado("CN=Componentes DNIe " + t.soporte, componentes.getPublic(), //$NON-NLS-1$ //$NON-NLS-2$
					"CN=CA componentes", ProductionData.CLAVES.getComponentsCaKey(), false)); //$NON-NLS-1$

			// PKCS#15: la CA emisora y los certificados del titular con sus claves
			final KeyPair ca = rsa();
			final String nombreCa = "CN=AC DNIE 004,OU=DNIE,O=DIRECCION GENERAL DE LA POLICIA,C=ES"; //$NON-NLS-1$
			final byte[] certCa = ClavesTerminal.certificado(nombreCa, ca.getPublic(), nombreCa, ca.getPrivate(), true);
			final String titular = t.apellido1 + " " + t.apellido2 + "\\, " + t.nombre; //$NON-NLS-1$ //$NON-NLS-2$
			final KeyPair aut = rsa();
			final KeyPair firma = rsa();
			final byte[] certAut = ClavesTerminal.certificado("CN=" + titular + " (AUTENTICACIÓN),SERIALNUMBER=IDCES-" + t.dni + ",C=ES", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					aut.getPublic(), nombreCa, ca.getPrivate(), false);
			final byte[] certFirma = ClavesTerminal.certificado("CN=" + titular + " (FIRMA),SERIALNUMBER=IDCES-" + t.dni + ",C=ES", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					firma.getPublic(), nombreCa, ca.getPrivate(), false);
			this.certAutenticacion = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certAut)); //$NON-NLS-1$
			this.mf.put("3F0050156041", comprimir(certAut)); //$NON-NLS-1$
			this.mf.put("3F0050156042", comprimir(certFirma)); //$NON-NLS-1$
			this.mf.put("3F0050156043", comprimir(certCa)); //$NON-NLS-1$
			this.claves.put("3F0050158101", aut.getPrivate()); //$NON-NLS-1$
			this.claves.put("3F0050158102", firma.getPrivate()); //$NON-NLS-1$
			this.mf.put("3F0050155031", concat(tlv(0xA0, ruta("3F0050156001")), tlv(0xA4, ruta("3F0050156004")))); //$NON-NLS-1$ //$NON-NLS-2$
			this.mf.put("3F0050156001", concat(objetoPkcs15("KprivAutenticacion", "01", "3F0050158101"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					objetoPkcs15("KprivFirmaDigital", "02", "3F0050158102"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.mf.put("3F0050156004", concat(objetoPkcs15("CertAutenticacion", "01", "3F0050156041"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					objetoPkcs15("CertFirmaDigital", "02", "3F0050156042"), objetoPkcs15("CertCAIntermediaDGP", "03", "3F0050156043"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

			// Aplicación eMRTD
			final byte[] dg1 = new DG1File(MRZInfo.createTD1MRZInfo("ID", "ESP", t.soporte, t.dni, t.nacimiento.substring(2), //$NON-NLS-1$ //$NON-NLS-2$
					"F".equals(t.sexo) ? Gender.FEMALE : Gender.MALE, t.caducidad.substring(2), "ESP", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					mrz(t.apellido1 + "<" + t.apellido2), mrz(t.nombre))).getEncoded(); //$NON-NLS-1$
			final byte[] foto = jpeg2000(t.anchoFoto, t.altoFoto, new Color(0xC8, 0x96, 0x78));
			final byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(new FaceImageInfo(
					"F".equals(t.sexo) ? Gender.FEMALE : Gender.MALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, //$NON-NLS-1$
					new int[3], new int[3], 1, 1, 0, 0, 0, new FaceImageInfo.FeaturePoint[0], t.anchoFoto, t.altoFoto,
					new ByteArrayInputStream(foto), foto.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000))))).getEncoded();
			final byte[] dg7 = new DG7File(Collections.singletonList(new DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK,
					jpeg2000(80, 20, Color.DARK_GRAY)))).getEncoded();
			final byte[] dg11 = tlv(0x6B, concat(tlv(0x5C, new byte[] { 0x5F, 0x0E, 0x5F, 0x10, 0x5F, 0x2B, 0x5F, 0x11, 0x5F, 0x42 }),
					tlv(0x5F0E, utf8(t.apellido1 + "<" + t.apellido2 + "<<" + t.nombre)), //$NON-NLS-1$ //$NON-NLS-2$
					tlv(0x5F10, utf8(t.dni)),
					tlv(0x5F2B, hexABytes(t.nacimiento)),
					tlv(0x5F11, utf8(t.poblacionNacimiento + "<" + t.provinciaNacimiento)), //$NON-NLS-1$
					tlv(0x5F42, utf8(t.direccion + "<" + t.poblacion + "<" + t.provincia)))); //$NON-NLS-1$ //$NON-NLS-2$
			final ASN1EncodableVector v = new ASN1EncodableVector();
			for (final String s : new String[] { t.nombre, t.apellido1, t.apellido2, t.dni, t.sexo, t.poblacionNacimiento,
					t.provinciaNacimiento, t.padre, t.madre, t.direccion, t.poblacion, t.provincia }) {
				v.add(new DERUTF8String(s));
			}
			final byte[] dg13 = new DERTaggedObject(true, BERTags.APPLICATION, 13, new DERSequence(v)).getEncoded();
			this.mrtd.put("0101", dg1); //$NON-NLS-1$
			this.mrtd.put("0102", dg2); //$NON-NLS-1$
			this.mrtd.put("0107", dg7); //$NON-NLS-1$
			this.mrtd.put("010B", dg11); //$NON-NLS-1$
			this.mrtd.put("010D", dg13); //$NON-NLS-1$
			this.mrtd.put("011E", new COMFile("1.7", "4.0.0", new int[] { 0x61, 0x75, 0x67, 0x6B, 0x6D }).getEncoded()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			final Map<Integer, byte[]> resumenes = new LinkedHashMap<>();
			final MessageDigest sha = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			resumenes.put(1, sha.digest(dg1));
			resumenes.put(2, sha.digest(dg2));
			resumenes.put(7, sha.digest(dg7));
			resumenes.put(11, sha.digest(dg11));
			resumenes.put(13, sha.digest(dg13));
			final KeyPair ds = rsa();
			final X509Certificate certDs = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream( //$NON-NLS-1$
					ClavesTerminal.certificado("CN=DS DNIE,C=ES", ds.getPublic(), nombreCa, ca.getPrivate(), false))); //$NON-NLS-1$
			this.mrtd.put("011D", new SODFile("SHA-256", "SHA256withRSA", resumenes, ds.getPrivate(), certDs).getEncoded()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Pone la tarjeta en el campo y devuelve la etiqueta que el lector NFC entrega por ella. */
	public Tag acercar() {
		final byte[] uid = new byte[7];
		new SecureRandom().nextBytes(uid);
		uid[0] = 0x04;
		EN_CAMPO.put(Util.os2i(uid).toString(16), this);
		final Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x20); //$NON-NLS-1$
		nfcA.putByteArray("atqa", new byte[] { 0x44, 0x00 }); //$NON-NLS-1$
		final Bundle isoDep = new Bundle();
		isoDep.putByteArray("histbytes", HISTORICOS); //$NON-NLS-1$
		return Tag.createMockTag(uid, new int[] { TagTechnology.NFC_A, TagTechnology.ISO_DEP }, new Bundle[] { nfcA, isoDep }, 0L);
	}

	/** Retira la tarjeta del campo: la etiqueta deja de responder. */
	public static void retirar(final Tag tag) {
		EN_CAMPO.remove(Util.os2i(tag.getId()).toString(16));
	}

	static TarjetaDnie enCampo(final byte[] uid) {
		return EN_CAMPO.get(Util.os2i(uid).toString(16));
	}

	/** Certificado de autenticación del titular. */
	public X509Certificate getCertAutenticacion() {
		return this.certAutenticacion;
	}

	/** Procesa una APDU como el chip: con mensajería segura una vez hecho PACE. */
	public synchronized byte[] procesar(final byte[] bytes) {
		CommandAPDU c = new CommandAPDU(bytes);
		if (this.sm) {
			if ((c.getCLA() & 0x0C) != 0x0C) {
				this.sm = false;
				return sw(0x6987);
			}
			try {
				c = abrirSm(c);
			}
			catch (final Exception e) {
				this.sm = false;
				return sw(0x6988);
			}
			return cerrarSm(ejecutar(c));
		}
		return ejecutar(c);
	}

	private byte[] ejecutar(final CommandAPDU c) {
		try {
			switch (c.getINS()) {
			case 0xA4: return seleccionar(c);
			case 0xB0: return leer(c);
			case 0x22: return mse(c);
			case 0x86: return pace(c);
			case 0x84: return this.sm ? ok(ApduData.ALG_A) : sw(0x6982);
			case 0xCA: return c.getP2() == 0x90 && this.sm ? ok(("DNIe" + new String(this.mf.get("3F006030"), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII)) : sw(0x6A88); //$NON-NLS-1$ //$NON-NLS-2$
			case 0x20: return verificarPin(c);
			case 0x2A: return pso(c);
			default: return sw(0x6D00);
			}
		}
		catch (final Exception e) {
			return sw(0x6F00);
		}
	}

	private byte[] seleccionar(final CommandAPDU c) {
		final byte[] d = c.getData();
		final String id = hex(d);
		byte[] fichero = null;
		if (c.getP1() == 0x04) {
			if (!Arrays.equals(d, AID_MRTD) || !this.sm) {
				return sw(0x6A82);
			}
			this.enMrtd = true;
			this.seleccionado = null;
			return sw(0x9000);
		}
		if (this.sm && (Arrays.equals(d, ApduData.ALG_A) || Arrays.equals(d, ApduData.AUTH_SELECT))) {
			return sw(0x9000);
		}
		if ("3F00".equals(id)) { //$NON-NLS-1$
			this.enMrtd = false;
			this.seleccionado = null;
			return sw(0x9000);
		}
		if (c.getP1() == 0x08) {
			this.enMrtd = false;
			fichero = this.mf.get("3F00" + id); //$NON-NLS-1$
		}
		else if (this.enMrtd) {
			fichero = this.mrtd.get(id);
		}
		else {
			for (final Map.Entry<String, byte[]> e : this.mf.entrySet()) {
				if (e.getKey().endsWith(id)) {
					fichero = e.getValue();
				}
			}
		}
		// Sin PACE solo se puede leer EF.CardAccess
		if (fichero == null || !this.sm && !"011C".equals(id)) { //$NON-NLS-1$
			return sw(0x6A82);
		}
		this.seleccionado = fichero;
		if (c.getP2() == 0x0C) {
			return sw(0x9000);
		}
		return ok(tlv(0x62, concat(tlv(0x80, new byte[] { (byte) (fichero.length >> 8), (byte) fichero.length }),
				tlv(0x82, new byte[] { 0x01 }), tlv(0x83, Arrays.copyOfRange(d, d.length - 2, d.length)))));
	}

	private byte[] leer(final CommandAPDU c) {
		if (this.seleccionado == null) {
			return sw(0x6986);
		}
		final int off = c.getP1() << 8 | c.getP2();
		if (off > this.seleccionado.length) {
			return sw(0x6B00);
		}
		final int n = Math.min(c.getNe() == 0 ? 256 : c.getNe(), this.seleccionado.length - off);
		return ok(Arrays.copyOfRange(this.seleccionado, off, off + n));
	}

	private byte[] mse(final CommandAPDU c) {
		final byte[] d = c.getData();
		if (!this.sm && c.getP1() == 0xC1 && c.getP2() == 0xA4 && d.length > 0 && d[0] == (byte) 0x80) {
			// PACE: MSE SET AT con el OID del protocolo y la contraseña 02 (CAN)
			this.nonce = null;
			this.parMapeo = null;
			this.parEfimero = null;
			return sw(0x9000);
		}
		if (!this.sm) {
			return sw(0x6982);
		}
		if (c.getP2() == 0xB6) {
			this.claveFirma = hex(Arrays.copyOfRange(d, 2, d.length));
			return this.claves.containsKey(this.claveFirma) ? sw(0x9000) : sw(0x6A88);
		}
		if (Arrays.equals(d, ApduData.ALG_A_RESULT) || Arrays.equals(d, ApduData.EAC_SELECT)) {
			return sw(0x9000);
		}
		if (Arrays.equals(d, keys.KeysCard.CHANNEL_INIT)) {
			this.canalFirma = true;
			return sw(0x9000);
		}
		return sw(0x6A80);
	}

	private byte[] verificarPin(final CommandAPDU c) {
		if (!this.sm) {
			return sw(0x6982);
		}
		if (this.intentosPin == 0) {
			return sw(0x6983);
		}
		if (this.pin.equals(new String(c.getData(), StandardCharsets.UTF_8))) {
			this.intentosPin = 3;
			this.pinVerificado = true;
			return sw(0x9000);
		}
		this.intentosPin--;
		return sw(0x63C0 | this.intentosPin);
	}

	/** PSO: firma (9E 9A) con la clave elegida, tras el canal de firma y el PIN. */
	private byte[] pso(final CommandAPDU c) throws Exception {
		if (c.getP1() != 0x9E || c.getP2() != 0x9A) {
			return sw(0x6A86);
		}
		if (!this.canalFirma || !this.pinVerificado || this.claveFirma == null) {
			return sw(0x6982);
		}
		final byte[] d = c.getData();
		byte[] datos = Arrays.copyOfRange(d, 4, d.length);
		if (d[2] == 0x02) {
			final AlgorithmIdentifier alg;
			switch (datos.length) {
			case 20: alg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE); break;
			case 32: alg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE); break;
			case 48: alg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, DERNull.INSTANCE); break;
			case 64: alg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE); break;
			default: return sw(0x6A80);
			}
			datos = new DigestInfo(alg, datos).getEncoded();
		}
		else if (d[2] != 0x01) {
			return sw(0x6A80);
		}
		// Relleno PKCS#1 de firma (tipo 1) con la clave privada
		final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE"); //$NON-NLS-1$ //$NON-NLS-2$
		rsa.init(Cipher.ENCRYPT_MODE, this.claves.get(this.claveFirma));
		return ok(rsa.doFinal(datos));
	}

	/** GENERAL AUTHENTICATE de PACE, en sus cuatro pasos. */
	private byte[] pace(final CommandAPDU c) throws Exception {
		final byte[] d = c.getData();
		if (d.length < 2 || d[0] != 0x7C) {
			return sw(0x6A80);
		}
		final byte[] dentro = Arrays.copyOfRange(d, d[1] == (byte) 0x81 ? 3 : 2, d.length);
		if (dentro.length == 0) {
			this.nonce = new byte[16];
			new SecureRandom().nextBytes(this.nonce);
			final SecretKey kPi = PACEProtocol.deriveStaticPACEKey(PACEKeySpec.createCANKey(this.can), OID_PACE);
			final Cipher aes = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kPi.getEncoded(), "AES"), new IvParameterSpec(new byte[16])); //$NON-NLS-1$
			return ok(tlv(0x7C, tlv(0x80, aes.doFinal(this.nonce))));
		}
		final int tag = dentro[0] & 0xFF;
		final byte[] valor = Arrays.copyOfRange(dentro, dentro[1] == (byte) 0x81 ? 3 : 2, dentro.length);
		if (tag == 0x81 && this.nonce != null) {
			final KeyPairGenerator g = KeyPairGenerator.getInstance("EC", Util.getBouncyCastleProvider()); //$NON-NLS-1$
			g.initialize(this.parametros);
			this.parMapeo = g.generateKeyPair();
			final ECPoint terminal = ((ECPublicKey) PACEProtocol.decodePublicKeyFromSmartCard(valor, this.parametros)).getW();
			final ECPoint h = Util.multiply(((java.security.interfaces.ECPrivateKey) this.parMapeo.getPrivate()).getS(), terminal, this.parametros);
			this.mapeados = PACEProtocol.mapNonceGMWithECDH(this.nonce, h, this.parametros);
			return ok(tlv(0x7C, tlv(0x82, PACEProtocol.encodePublicKeyForSmartCard(this.parMapeo.getPublic()))));
		}
		if (tag == 0x83 && this.mapeados != null) {
			final KeyPairGenerator g = KeyPairGenerator.getInstance("EC", Util.getBouncyCastleProvider()); //$NON-NLS-1$
			g.initialize(this.mapeados);
			this.parEfimero = g.generateKeyPair();
			this.efimeroTerminal = PACEProtocol.decodePublicKeyFromSmartCard(valor, this.mapeados);
			final ECPoint k = Util.multiply(((java.security.interfaces.ECPrivateKey) this.parEfimero.getPrivate()).getS(),
					((ECPublicKey) this.efimeroTerminal).getW(), this.mapeados);
			final byte[] secreto = Util.i2os(k.getAffineX(), 32);
			this.kEnc = Util.deriveKey(secreto, "AES", 128, Util.ENC_MODE); //$NON-NLS-1$
			this.kMac = Util.deriveKey(secreto, "AES", 128, Util.MAC_MODE); //$NON-NLS-1$
			return ok(tlv(0x7C, tlv(0x84, PACEProtocol.encodePublicKeyForSmartCard(this.parEfimero.getPublic()))));
		}
		if (tag == 0x85 && this.parEfimero != null) {
			final byte[] esperado = PACEProtocol.generateAuthenticationToken(OID_PACE, this.kMac, this.parEfimero.getPublic());
			this.nonce = null;
			this.mapeados = null;
			if (!Arrays.equals(esperado, valor)) {
				this.parEfimero = null;
				return sw(0x6300);
			}
			final byte[] token = PACEProtocol.generateAuthenticationToken(OID_PACE, this.kMac, this.efimeroTerminal);
			this.parEfimero = null;
			this.ssc = BigInteger.ZERO;
			this.sm = true;
			this.enMrtd = false;
			this.pinVerificado = false;
			this.canalFirma = false;
			return ok(tlv(0x7C, tlv(0x86, token)));
		}
		return sw(0x6985);
	}

	// Mensajería segura (AES): DO87 datos cifrados, DO97 Le, DO99 estado, DO8E MAC

	private CommandAPDU abrirSm(final CommandAPDU c) throws Exception {
		this.ssc = this.ssc.add(BigInteger.ONE);
		final byte[] d = c.getData();
		byte[] do87 = new byte[0];
		byte[] do97 = new byte[0];
		byte[] mac = null;
		int i = 0;
		while (i < d.length) {
			final int tag = d[i] & 0xFF;
			int len = d[i + 1] & 0xFF;
			int cab = 2;
			if (len == 0x81) { len = d[i + 2] & 0xFF; cab = 3; }
			else if (len == 0x82) { len = (d[i + 2] & 0xFF) << 8 | d[i + 3] & 0xFF; cab = 4; }
			final byte[] todo = Arrays.copyOfRange(d, i, i + cab + len);
			if (tag == 0x87) do87 = todo;
			else if (tag == 0x97) do97 = todo;
			else if (tag == 0x8E) mac = Arrays.copyOfRange(todo, cab, todo.length);
			i += cab + len;
		}
		final byte[] cabecera = Util.pad(new byte[] { (byte) c.getCLA(), (byte) c.getINS(), (byte) c.getP1(), (byte) c.getP2() }, 16);
		if (mac == null || !Arrays.equals(mac, mac(concat(sscBytes(), cabecera, do87, do97)))) {
			throw new SecurityException("MAC incorrecto"); //$NON-NLS-1$
		}
		byte[] datos = new byte[0];
		if (do87.length > 0) {
			final int cab = do87[1] == (byte) 0x81 ? 3 : do87[1] == (byte) 0x82 ? 4 : 2;
			datos = Util.unpad(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(do87, cab + 1, do87.length)));
		}
		final int ne = do97.length > 2 ? (do97[2] & 0xFF) == 0 ? 256 : do97[2] & 0xFF : 0;
		return new CommandAPDU(c.getCLA() & ~0x0C, c.getINS(), c.getP1(), c.getP2(), datos, ne);
	}

	private byte[] cerrarSm(final byte[] respuesta) {
		try {
			this.ssc = this.ssc.add(BigInteger.ONE);
			final byte[] datos = Arrays.copyOf(respuesta, respuesta.length - 2);
			final byte[] estado = Arrays.copyOfRange(respuesta, respuesta.length - 2, respuesta.length);
			final byte[] do87 = datos.length == 0 ? new byte[0]
					: tlv(0x87, concat(new byte[] { 0x01 }, aes(Cipher.ENCRYPT_MODE, Util.pad(datos, 16))));
			final byte[] do99 = tlv(0x99, estado);
			return concat(do87, do99, tlv(0x8E, mac(concat(sscBytes(), do87, do99))), estado);
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] sscBytes() {
		return Util.i2os(this.ssc, 16);
	}

	private byte[] aes(final int modo, final byte[] datos) throws Exception {
		final Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding"); //$NON-NLS-1$
		ecb.init(Cipher.ENCRYPT_MODE, this.kEnc);
		final byte[] iv = ecb.doFinal(sscBytes());
		final Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
		cbc.init(modo, this.kEnc, new IvParameterSpec(iv));
		return cbc.doFinal(datos);
	}

	private byte[] mac(final byte[] datos) {
		final CMac cmac = new CMac(new AESEngine(), 128);
		cmac.init(new KeyParameter(this.kMac.getEncoded()));
		final byte[] relleno = Util.pad(datos, 16);
		cmac.update(relleno, 0, relleno.length);
		final byte[] out = new byte[16];
		cmac.doFinal(out, 0);
		return Arrays.copyOf(out, 8);
	}

	// Construcción de los ficheros

	private static KeyPair rsa() throws Exception {
		final KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
		g.initialize(1024);
		return g.generateKeyPair();
	}

	private static String mrz(final String s) {
		return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace(' ', '<').toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Imagen de un solo color dentro de un marco claro, en JPEG 2000. */
	private static byte[] jpeg2000(final int ancho, final int alto, final Color color) throws Exception {
		final BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, ancho, alto);
		g.setColor(color);
		g.fillOval(ancho / 8, alto / 8, ancho * 3 / 4, alto * 3 / 4);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final J2KImageWriter w = new J2KImageWriter(new J2KImageWriterSpi());
		try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
			w.setOutput(ios);
			w.write(img);
		}
		w.dispose();
		return out.toByteArray();
	}

	/** Certificado comprimido como lo guarda la tarjeta: longitudes (little endian) y datos zlib. */
	private static byte[] comprimir(final byte[] cert) {
		final Deflater deflater = new Deflater();
		deflater.setInput(cert);
		deflater.finish();
		final byte[] buf = new byte[cert.length + 64];
		final int n = deflater.deflate(buf);
		deflater.end();
		return concat(new byte[] { (byte) cert.length, (byte) (cert.length >> 8), (byte) n, (byte) (n >> 8) }, Arrays.copyOf(buf, n));
	}

	/** Entrada de PrKDF o CDF: etiqueta, identificador y ruta. */
	private static byte[] objetoPkcs15(final String etiqueta, final String id, final String ruta) {
		return tlv(0x30, concat(tlv(0x30, tlv(0x0C, utf8(etiqueta))), tlv(0x30, tlv(0x04, hexABytes(id))),
				tlv(0xA1, tlv(0x30, ruta(ruta)))));
	}

	private static byte[] ruta(final String ruta) {
		return tlv(0x30, tlv(0x04, hexABytes(ruta)));
	}

	private static byte[] utf8(final String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] hexABytes(final String s) {
		return org.bouncycastle.util.encoders.Hex.decode(s);
	}

	private static String hex(final byte[] b) {
		return org.bouncycastle.util.encoders.Hex.toHexString(b).toUpperCase();
	}

	private static byte[] tlv(final int tag, final byte[] valor) {
		final byte[] t = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
		final byte[] l = valor.length < 0x80 ? new byte[] { (byte) valor.length }
				: valor.length < 0x100 ? new byte[] { (byte) 0x81, (byte) valor.length }
				: new byte[] { (byte) 0x82, (byte) (valor.length >> 8), (byte) valor.length };
		return concat(t, l, valor);
	}

	private static byte[] concat(final byte[]... partes) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (final byte[] p : partes) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	private static byte[] ok(final byte[] datos) {
		return concat(datos, new byte[] { (byte) 0x90, 0x00 });
	}

	private static byte[] sw(final int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
