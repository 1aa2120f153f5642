/*
 * Stand-in for com.gemalto.jp2.JP2Decoder (see README; the served AAR decodes with native OpenJPEG
 * only on a device): the JPEG 2000 image is decoded by jai-imageio-jpeg2000 and drawn into a Bitmap.
 */
package com.gemalto.jp2;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageInputStream;

public class JP2Decoder {

	private final byte[] datos;

	public JP2Decoder(final byte[] datos) {
		this.datos = datos;
	}

	/** La imagen decodificada, o null si los datos no son JPEG 2000. */
	public Bitmap decode() {
		final J2KImageReader lector = new J2KImageReader(new J2KImageReaderSpi());
		try {
			lector.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(this.datos)));
			final BufferedImage img = lector.read(0);
			final int w = img.getWidth();
			final int h = img.getHeight();
			return Bitmap.createBitmap(img.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
		}
		catch (final IOException | RuntimeException e) {
			return null;
		}
		finally {
			lector.dispose();
		}
	}
}
