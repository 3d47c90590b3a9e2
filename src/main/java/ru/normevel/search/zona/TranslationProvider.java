/*
 * Caches translation maps per URL, each keyed by language, and loads missing ones on a background
 * thread. getTranslation returns null on a cache miss and starts a thread that fetches the server
 * map, converts it with the given converter and stores it. The callback runs only after that
 * thread itself stored the data, so callers ask again from it. Loading holds the class lock, so a
 * request that finds the URL already loaded does nothing and does not run its callback.
 */
package ru.normevel.search.zona;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.search.zona.translation.IMapConverter;

public class TranslationProvider {
    private static final int GET_TRANSLATION_MAX_TRIES = 5;

    public static final Charset UTF8_CHARSET = Charset.forName("UTF8");
    private static final String UTF8 = "UTF8";

    /**
     * Maps URL to language to key-to-text. The synchronized wrapper guards single operations, and
     * getTranslation reads it without the class lock.
     */
    private static Map<String, Map<String, Map<String, String>>> translation = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, String>>>());

    public static Map<String, String> getTranslation(Runnable callback, final String lang, final String url, final IMapConverter converter) {
        // Each call that misses starts its own thread, so calls made before a load finishes each
        // spawn one.
        if (translation.get(url) == null) {
            requestTranslations(callback, lang, url, converter);
            return null;
        }
        return translation.get(url).get(lang);
    }

    private static void requestTranslations(final Runnable callback, final String lang, final String url, final IMapConverter converter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                synchronized (TranslationProvider.class) {
                    Map<String, Map<String, String>> data = translation.get(url);
                    if (data == null) {
                        int i = 0;
                        // Up to five attempts, one second apart, while holding the class lock; a
                        // null map counts as a failure. If all five fail, nothing is stored, the
                        // callback does not run and the next getTranslation call tries again.
                        while ((data == null || data.isEmpty()) && i < GET_TRANSLATION_MAX_TRIES) {
                            Map<String, String> map = BroadcastParser.getServerMapFull(url);
                            if (map != null) {
                                translation.put(url, converter.getTranslationMap(map));
                                success = true;
                                break;
                            }
                            translation.remove(url);

                            i++;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (success) {
                    callback.run();
                }
            }
        }, "request-translation").start();
    }
}
