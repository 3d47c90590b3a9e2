/*
 * Holds a static flag for whether Flash is installed, plus a promise resolved once with the first
 * value set; later calls change only the flag.
 */
package ru.normevel.search.zona;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class FlashPlayerSupport {

    private static boolean flashInstalled = false;

    // Разрешается при первой установке флага
    private static final Deferred<Boolean, Void, Void> DEFERRED = new DeferredObject<Boolean, Void, Void>();

    public static void setFlashInstalled(boolean aFlashInstalled) {
        flashInstalled = aFlashInstalled;
        // Keeps the deferred from being resolved twice.
        if (!DEFERRED.isResolved()) {
            DEFERRED.resolve(flashInstalled);
        }
    }

    public static boolean isFlashInstalled() {
        return flashInstalled;
    }

    public static Promise<Boolean, Void, Void> whenInitialized() {
        return DEFERRED.promise();
    }
}
