package ru.quasatec.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.lanlelin.azureus2.core3.util.Debug;

public class Test {
    /**
     * Applies the patch file to Zona.jar and writes the result to test.jar, with paths relative to
     * the working directory. The streams that were opened are closed here however the patcher
     * ends, and any error is logged through Debug.
     */
    protected Test() {
        try (InputStream core = new FileInputStream("Zona.jar");
             InputStream patch = new FileInputStream("plugins" + File.separator + "zupdater" + File.separator + "Zona_0.0.0.1_P1.pat");
             OutputStream modified = new FileOutputStream("test.jar")) {
            new UpdateJarPatcher(core, patch, modified, null);
        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
    }

    public static void main(String[] args) {
        new Test();
    }
}
