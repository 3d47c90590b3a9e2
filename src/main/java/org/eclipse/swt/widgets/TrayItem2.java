/*
 * A tray item that sends every notify-icon command through an injected IShellNotifyIcon. The
 * constructor stores the manager and then registers the icon with NIM_ADD under a fresh id.
 * setImage, setToolTipText and setVisible send NIM_MODIFY for that id, and releaseWidget sends
 * NIM_DELETE. Manager failures are logged and not rethrown, so the item's fields can differ from
 * the icon actually shown.
 */
package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.win32.OS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.quasatec.base.IShellNotifyIcon;
import ru.quasatec.plugins.platform.PlatformManagerException;

public class TrayItem2 extends TrayItem {

	private static final Logger LOGGER = LoggerFactory.getLogger(TrayItem2.class);

	private IShellNotifyIcon platformManager;

	public TrayItem2(Tray parent, int style, IShellNotifyIcon platformManager) {
		super(parent, style);

		this.platformManager = platformManager;

		createWidget();

	}

	void createWidget() {
		// The null check skips registration whenever this runs before the manager field is
		// assigned; the constructor calls it again once it is set.
		if (platformManager != null) {
			try {
				// The id is taken from the display's counter and incremented, so each item gets
				// its own id for all later calls.
				platformManager.Shell_NotifyIcon(OS.NIM_ADD, display.hwndMessage,
						OS.NIF_MESSAGE, Display.SWT_TRAYICONMSG,
						0, "", 0, 0, "", "", //$NON-NLS-1$ //$NON-NLS-2$
						0, this.id = (display.nextTrayId++), 0);
			} catch (PlatformManagerException e) {
				LOGGER.error("", e);
			}
		}
	}

	@Override
	void releaseWidget() {
		super.releaseWidget();
		try {

			platformManager.Shell_NotifyIcon(OS.NIM_DELETE, display.hwndMessage, 0, 0,
					0, "", //$NON-NLS-1$
					0, 0, "", "", //$NON-NLS-1$ //$NON-NLS-2$
					0, id, 0);
		} catch (PlatformManagerException e) {
			LOGGER.error("", e);
		}
	}

	@Override
	public void setImage(Image image) {
		checkWidget();
		if (image != null && image.isDisposed()) {
			error(SWT.ERROR_INVALID_ARGUMENT);
		}
		this.image = image;
		// Only bitmaps get an icon copy owned by this item, so the old copy is disposed before it
		// is replaced.
		if (image2 != null) {
			image2.dispose();
		}
		image2 = null;

		int hIcon = 0;
		if (image != null) {
			// Image types other than bitmap and icon leave hIcon at 0.
			switch (image.type) {
				case SWT.BITMAP:
					image2 = Display.createIcon(image);
					hIcon = image2.handle;
					break;
				case SWT.ICON:
					hIcon = image.handle;
					break;
			}
		}
		try {
			platformManager.Shell_NotifyIcon(OS.NIM_MODIFY, display.hwndMessage, OS.NIF_ICON, 0,
					hIcon, "", 0, //$NON-NLS-1$
					0, "", "", //$NON-NLS-1$ //$NON-NLS-2$
					0, id, 0);
		} catch (PlatformManagerException e) {
			LOGGER.error("", e);
		}
	}

	@Override
	public void setToolTipText(String string) {
		checkWidget();
		toolTipText = string;
		try {
			platformManager.Shell_NotifyIcon(OS.NIM_MODIFY, display.hwndMessage,
					OS.NIF_TIP, 0,
					0, string, 0,
					0, "", "", //$NON-NLS-1$ //$NON-NLS-2$
					0, id, 0);
		} catch (PlatformManagerException e) {
			LOGGER.error("", e);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		checkWidget();
		// An unchanged state returns early, so no Show or Hide event fires.
		if (this.visible == visible) {
			return;
		}
		if (visible) {
			sendEvent(SWT.Show);

			// A Show listener may dispose the item, and no further calls should then be made.
			if (isDisposed()) {
				return;
			}
		}
		this.visible = visible;

		// Below shell version 5 the state flag is not used: hiding deletes the icon and showing
		// adds it again. The image and tooltip are then reapplied, because the new add sends
		// neither.
		if (OS.SHELL32_MAJOR < 5) {
			if (visible) {
				try {
					platformManager.Shell_NotifyIcon(OS.NIM_ADD, display.hwndMessage, OS.NIF_MESSAGE,
							Display.SWT_TRAYICONMSG,
							0, "", 0, 0, "", "", //$NON-NLS-1$ //$NON-NLS-2$
							0, id, 0);

				} catch (PlatformManagerException e) {
					LOGGER.error("", e);
				}
				setImage(image);
				setToolTipText(toolTipText);
			} else {

				try {
					platformManager.Shell_NotifyIcon(OS.NIM_DELETE, display.hwndMessage, 0, 0,
							0, "", //$NON-NLS-1$
							0, 0, "", "", //$NON-NLS-1$ //$NON-NLS-2$
							0, id, 0);
				} catch (PlatformManagerException e) {
					LOGGER.error("", e);
				}
			}
		} else {
			try {
				// NIS_HIDDEN is also passed as the mask, so only the hidden bit changes.
				platformManager.Shell_NotifyIcon(OS.NIM_MODIFY, display.hwndMessage, OS.NIF_STATE, 0,
						0, "", (visible) ? 0 : OS.NIS_HIDDEN, OS.NIS_HIDDEN, "", "", //$NON-NLS-1$ //$NON-NLS-2$
						0, id, 0);
			} catch (PlatformManagerException e) {
				LOGGER.error("", e);
			}
		}
		// Hide is sent only after the icon has been updated.
		if (!visible) {
			sendEvent(SWT.Hide);
		}
	}

}
