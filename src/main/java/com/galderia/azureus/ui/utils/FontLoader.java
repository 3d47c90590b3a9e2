package com.galderia.azureus.ui.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Fonts by face name, for widgets that ask for a face the system may not have.
 */
public class FontLoader {

	/**
	 * The face at the size when it is installed, else the system font at the size. The caller disposes it.
	 */
	public static Font getSysFont(Device device, String face, int size) {
		boolean installed = device.getFontList(face, true).length > 0 || device.getFontList(face, false).length > 0;
		String name = installed ? face : device.getSystemFont().getFontData()[0].getName();
		return new Font(device, new FontData(name, size, SWT.NORMAL));
	}
}
