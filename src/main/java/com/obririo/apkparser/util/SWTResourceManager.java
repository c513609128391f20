/*
 * Builds an SWT image from a classpath resource of a given class on the current display; it
 * returns null when reading or closing the stream throws an IOException.
 */
package com.obririo.apkparser.util;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads the window's images from the classpath.
 */
public class SWTResourceManager {

	/**
	 * Returns the image stored as a resource of the given class at the given path, on the
	 * current display.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		// The try-with-resources block closes the stream once the image is built, so the image
		// holds no open stream.
		try (InputStream in = clazz.getResourceAsStream(path)) {
			return new Image(Display.getCurrent(), in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
