/*
 * Loads raw bytes and lcdui images from the jar root through one lazily created shared instance.
 * Each name gets a leading slash, and a missing file or a failed read yields null rather than an
 * exception.
 */
package app.view;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads bytes and images from the root of the jar; a missing file gives null. */
public final class AssetLoader {

	private static AssetLoader instance;

	public static AssetLoader instance() {
		if (instance == null) {
			instance = new AssetLoader();
		}
		return instance;
	}

	public byte[] readBytes(String name) {
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies 1 KB at a time until read reports the end of the stream with -1.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
			return null;
		}
	}
}
