package com.galderia.azureus.ui.html.zona;

import com.galderia.azureus.ui.utils.FontLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.quasatec.i18n.MessageText;

public class Splash
{

    private static final int BACK_SHELL_WIDTH = 280;

    private static final int BACK_SHELL_HEIGHT = 260;

    private static final int FRONT_SHELL_WIDTH = 260;

    private static final int FRONT_SHELL_HEIGHT = 240;

    private static final int TITLE_ZONA_Y = 30;

    private static final int TITLE_OPENING_Y = 90;

    private final static Object lockObject = new Object();

    private static final Logger LOGGER = LoggerFactory.getLogger("ru.quasatec.Splash");

    private Shell backShell;

    private Shell frontShell;

    private Thread animateThread;

    private Image imageLogo;

    private Image imageLoader;

    private Display display;

    private static Splash INSTANCE;

    private static boolean SHOWING = false;

    private static byte[] IMAGE_LOGO_DATA;

    private Font font15;

    private Color white;

    private static IHideListener hideListener;

    /**
     * Both shells are centred on the primary monitor; the back shell is 20 px larger each way, so
     * it shows as a 10 px translucent frame around the front one. On 1920x1080 the back shell sits
     * at (820, 410) and the front at (830, 420).
     */
    private Splash(Display display)
    {
        this.display = display;

        Display current = Display.getCurrent();

        Rectangle geometry = display.getPrimaryMonitor().getBounds();

        backShell = new Shell(display, SWT.NO_TRIM);
        backShell.setText("Zona");
        setShellImage(display, backShell);
        backShell.setBackground(new Color(current, 0, 0, 0));
        backShell.setSize(BACK_SHELL_WIDTH, BACK_SHELL_HEIGHT);
        int bx = geometry.width / 2 - BACK_SHELL_WIDTH / 2;
        int by = geometry.height / 2 - BACK_SHELL_HEIGHT / 2;
        backShell.setLocation(bx, by);
        // The low alpha leaves the black back shell mostly transparent, giving a dim border.
        backShell.setAlpha(40);

        frontShell = new Shell(backShell, SWT.NO_TRIM);
        white = new Color(current, 255, 255, 255);
        frontShell.setBackground(white);
        frontShell.setSize(FRONT_SHELL_WIDTH, FRONT_SHELL_HEIGHT);
        int fx = geometry.width / 2 - FRONT_SHELL_WIDTH / 2;
        int fy = geometry.height / 2 - FRONT_SHELL_HEIGHT / 2;
        frontShell.setLocation(fx, fy);

        // Without logo bytes the shells are built but stay closed; setLogo opens them once the
        // logo arrives.
        if (IMAGE_LOGO_DATA != null) {
            addImage();
            frontShell.open();
            backShell.open();
            SHOWING = true;
        }
    }

    /**
     * Copies the first icon of the display's first shell, if there is one, so the splash gets the
     * same icon. The icon comes from this.display, not from the parameter.
     */
    private void setShellImage(Display  display, Shell shell) {
        Shell[] shells = this.display.getShells();
        if (shells != null && shells.length > 0) {
            Image[] images = shells[0].getImages();
            if (images != null && images.length > 0) {
                shell.setImage(images[0]);
            }
        }
    }

    /**
     * Only the first stream that loads is kept; later calls reuse the cached bytes until hide
     * clears them. The shells are opened only if show has already created the instance.
     */
    public static void setLogo(InputStream logoStream) {
        final Splash splash;
        synchronized (lockObject) {
            LOGGER.debug("Set logo, listener=" +
                    hideListener + ", SHOWING=" + SHOWING + ", INSTANCE=" + INSTANCE);
            if (IMAGE_LOGO_DATA == null) {
                setImageData(logoStream);
            }
            splash = INSTANCE != null && SHOWING ? INSTANCE : null;
        }

        // Widgets are built on the UI thread, which takes lockObject there, so show and hide cannot
        // run in between, and a UI thread waiting in show or hide does not block this call. Shells
        // that are open already (the constructor had the logo) keep their widgets.
        if (splash != null) {
            splash.display.syncExec(new Runnable() {
                public void run() {
                    synchronized (lockObject) {
                        if (INSTANCE == splash && !splash.frontShell.getVisible()) {
                            splash.addImage();
                            splash.frontShell.open();
                            splash.backShell.open();
                            SHOWING = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * On a read failure the data stays null, and the splash keeps its shells closed.
     */
    private static void setImageData(InputStream logoStream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            FileUtil.copyFile(logoStream, baos, true);
            IMAGE_LOGO_DATA = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            IMAGE_LOGO_DATA = null;
        }
    }

    /**
     * Does nothing until logo bytes exist. Each call builds a new Image and Label from the cached
     * bytes.
     */
    private void addLogoImage() {
        if (IMAGE_LOGO_DATA == null) {
            return;
        }
        imageLogo = new Image(frontShell.getDisplay(),
                new ByteArrayInputStream(IMAGE_LOGO_DATA));

        Label titleZona = new Label(frontShell, SWT.NONE);
        titleZona.setImage(imageLogo);
        titleZona.setBackground(white);
        titleZona.pack();
        Point size = titleZona.getSize();
        titleZona.setSize(size.x, size.y);
        // Centred horizontally: a 100 px wide logo goes at x = 130 - 50 = 80.
        titleZona.setLocation(FRONT_SHELL_WIDTH / 2 - size.x / 2, TITLE_ZONA_Y);

    }

    /**
     * Adds the logo, the localized "opening" text and, for animated GIFs, a background animation
     * thread.
     */
    private void addImage() {
        addLogoImage();

        font15 = FontLoader.getSysFont(frontShell.getDisplay(), "Trebuchet MS", 15);

        Label titleSlogan = new Label(frontShell, SWT.NONE);
        titleSlogan.setText(MessageText.getString("Splash.opening"));
        titleSlogan.setFont(font15);
        titleSlogan.setBackground(white);
        titleSlogan.pack();
        titleSlogan.setLocation(FRONT_SHELL_WIDTH / 2 - titleSlogan.getSize().x
                / 2, TITLE_OPENING_Y);

        final ImageLoader loader = new ImageLoader();
        // the visible gc the animation frames end up on, disposed with the shell
        final GC shellGC = new GC(frontShell);
        frontShell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                shellGC.dispose();
            }
        });
        // get the stream of the animated image
        InputStream is = getClass().getClassLoader().getResourceAsStream("com/galderia/azureus/ui/html/zona/preloader.gif");
        // sometimes an exception occurs if the loader cannot load
        // an image from the stream so always do this in a try/catch
        try {
            // load the image data
            final ImageData[] imageDataArray = loader.load(is);

            // A single-frame GIF gets no thread and is never drawn.
            if (imageDataArray.length > 1) {
                // create background thread
                animateThread = new Thread("splash - animation") {
                    public void run() {
                        // create a temporary image to draw on (this will not be
                        // shown, only used for double buffering)
                        Image shellImageTmp = new Image(frontShell.getDisplay(),
                                loader.logicalScreenWidth, loader.logicalScreenHeight);
                        // create a GC for the temporary image
                        GC shellGCTmp = new GC(shellImageTmp);
                        // fill the entire temporary image with the default
                        // background color
                        shellGCTmp.fillRectangle(0, 0, loader.logicalScreenWidth,
                                loader.logicalScreenHeight);
                        // The off-screen image is sized to the GIF's logical screen. Each frame is
                        // drawn there at its own offset, then the whole image is copied to the
                        // shell in one step.
                        try {
                            // index of the current frame
                            int imageDataIndex = 0;
                            // get the first image and image data
                            ImageData imageData = imageDataArray[imageDataIndex];
                            // if this is not the first image being shown
                            // dispose of the previous image so as not to eat up
                            // resources
                            if ((imageLoader != null) && !imageLoader.isDisposed()) {
                                imageLoader.dispose();
                            }
                            // create the image for the first frame
                            imageLoader = new Image(frontShell.getDisplay(), imageData);
                            // draw an image onto the temp image at the coord
                            // where it should be
                            shellGCTmp.drawImage(imageLoader, 0, 0, imageData.width,
                                    imageData.height, imageData.x, imageData.y,
                                    imageData.width, imageData.height);
                            // run in a loop while the shell is not disposed
                            while (frontShell != null) {
                                // The shell check and the drawing share lockObject, so dispose via
                                // hide cannot end the shell in the middle of a frame.
                                synchronized (lockObject) {
                                    // if the shell is disposed stop
                                    if ((frontShell == null) || frontShell.isDisposed()) {
                                        break;
                                    }
                                    // apply the disposal method of the current frame
                                    if (imageData.disposalMethod == SWT.DM_FILL_BACKGROUND) {
                                        Color bgColor = null;
                                        // -1 means the GIF declares no background colour; the
                                        // region is then filled with white to match the shell.
                                        if (loader.backgroundPixel != -1) {
                                            bgColor = new Color(frontShell.getDisplay(),
                                                    imageData.palette.getRGB(loader.backgroundPixel));
                                        }

                                        shellGCTmp.setBackground(bgColor != null
                                                ? bgColor
                                                : white);
                                        shellGCTmp.fillRectangle(imageData.x, imageData.y,
                                                imageData.width, imageData.height);
                                        if (bgColor != null) {
                                            bgColor.dispose();
                                        }
                                    } else if (imageData.disposalMethod == SWT.DM_FILL_PREVIOUS) {
                                        // redraw the current frame's image
                                        shellGCTmp.drawImage(imageLoader, 0, 0,
                                                imageData.width, imageData.height, imageData.x,
                                                imageData.y, imageData.width, imageData.height);
                                    }
                                    // get the next frame
                                    imageDataIndex = (imageDataIndex + 1)
                                            % imageDataArray.length;
                                    // The modulo wraps the index, so the animation loops until the
                                    // shell goes away.
                                    imageData = imageDataArray[imageDataIndex];
                                    // dispose of the previous image
                                    imageLoader.dispose();
                                    // create an image for the current frame
                                    imageLoader = new Image(frontShell.getDisplay(), imageData);
                                    // draw the current frame
                                    shellGCTmp.drawImage(imageLoader, 0, 0,
                                            imageData.width, imageData.height, imageData.x,
                                            imageData.y, imageData.width, imageData.height);
                                    // draw the temporary image onto the
                                    // shellGC
                                    // (which is visible)

                                    shellGC.drawImage(shellImageTmp, FRONT_SHELL_WIDTH / 2
                                            - imageData.width / 2, 150);
                                }
                                // wait a fixed delay before the next frame
                                try {
                                    // At 60 ms per frame this gives about 16 frames per second;
                                    // the GIF's own per-frame delays are ignored.
                                    Thread.sleep(60);
                                } catch (InterruptedException e) {
                                }
                            }
                        } catch (SWTException ex) {
                            ex.printStackTrace();
                            // if there's an exception then there was a problem
                            // animating the image
                            System.out.println("There was an error animating the GIF");
                        } finally {
                            // cleanup temp image and gc
                            if ((shellImageTmp != null) && !shellImageTmp.isDisposed()) {
                                shellImageTmp.dispose();
                            }
                            if ((shellGCTmp != null) && !shellGCTmp.isDisposed()) {
                                shellGCTmp.dispose();
                            }
                            if ((imageLoader != null) && !imageLoader.isDisposed()) {
                                imageLoader.dispose();
                            }
                        }
                    }

                };
                // mark the thread as a daemon thread
                animateThread.setDaemon(true);
                // start the background thread
                animateThread.start();
            }
        } catch (SWTException ex) {
            // if there's an exception then there was a problem loading the image
            System.out.println("There was an error loading the GIF");
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Runs later on the UI thread, so hide does not wait for it while holding lockObject; there it
     * holds lockObject so the animation thread is not mid-frame. Setting frontShell to null is what
     * ends the animation loop. font15 and imageLogo are null when addImage never ran; white is
     * always set by the constructor.
     */
    public void dispose() {
        display.asyncExec(new Runnable() {
            public void run() {
                synchronized (lockObject) {
                    frontShell.dispose();
                    frontShell = null;
                    backShell.dispose();
                    backShell = null;

                    if (font15 != null) {
                        font15.dispose();
                    }
                    if (imageLogo != null) {
                        imageLogo.dispose();
                    }
                    white.dispose();
                }
            }
        });
    }

    /**
     * Only the first call creates the instance; later calls just replace the listener. SHOWING
     * becomes true even when the shells stay closed for lack of a logo.
     */
    public static void show(Display display, IHideListener _hideListener) {
        synchronized (lockObject) {
            LOGGER.debug("Show splash, oldListener=" + hideListener +
                    ", newListener=" + _hideListener + ", SHOWING=" + SHOWING + ", INSTANCE=" + INSTANCE);
            hideListener = _hideListener;
            if (INSTANCE == null) {
                INSTANCE = new Splash(display);
                SHOWING = true;
            }
        }
    }

    /**
     * The listener fires at most once per show. SHOWING is reset only when a listener was set.
     */
    public static void hide() {
        synchronized (lockObject) {
            LOGGER.debug("Hide splash, listener=" + hideListener +
                    ", SHOWING=" + SHOWING + ", INSTANCE=" + INSTANCE);
            if (INSTANCE != null) {
                INSTANCE.dispose();
                INSTANCE = null;
            }
            if (hideListener != null) {
                hideListener.onHide();
                hideListener = null;
                SHOWING = false;
            }
            // The cached logo is dropped, so the next show needs a fresh setLogo before it can
            // open.
            IMAGE_LOGO_DATA = null;
        }
    }

    /**
     * Shows the splash with the preloader as its logo, since the shells open only once a logo is set;
     * the loop runs until the front shell is disposed some other way.
     */
    public static void main(String[] args) {
        Display display = new Display();

        setLogo(Splash.class.getClassLoader().getResourceAsStream("com/galderia/azureus/ui/html/zona/preloader.gif"));
        Splash.show(display, null);

        while (!INSTANCE.frontShell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }

    public interface IHideListener {
        void onHide();
    }

}
