/*
 * Turns text into a lowercase Latin identifier. Each character is looked up in a code-point map
 * and, when found, replaced by its Latin spelling. When asked, any other character outside a small
 * allowed set becomes a replacement symbol. Replacement symbols at both ends of the result are
 * then cut off.
 */
package ru.normevel.core.utils;

import java.util.HashMap;
import java.util.Map;

public class TransliterateHelper {

    private static final int MAX = 256;
    /**
     * Keys are char codes, mostly of lowercase Cyrillic letters. '&' maps to "_and_", and the hard
     * and soft signs map to empty strings, so they vanish.
     */
    public static final Map<Integer, String> REPLACE = new HashMap<Integer, String>();
    static {
        REPLACE.put((int) '&', "_and_");
        REPLACE.put((int) 'µ', "m");
        REPLACE.put((int) 'ñ', "n");
        REPLACE.put((int) 'а', "a");
        REPLACE.put((int) 'б', "b");
        REPLACE.put((int) 'в', "v");
        REPLACE.put((int) 'г', "g");
        REPLACE.put((int) 'д', "d");
        REPLACE.put((int) 'е', "e");
        REPLACE.put((int) 'ё', "yo");
        REPLACE.put((int) 'ж', "zh");
        REPLACE.put((int) 'з', "z");
        REPLACE.put((int) 'и', "i");
        REPLACE.put((int) 'й', "y");
        REPLACE.put((int) 'к', "k");
        REPLACE.put((int) 'л', "l");
        REPLACE.put((int) 'м', "m");
        REPLACE.put((int) 'н', "n");
        REPLACE.put((int) 'о', "o");
        REPLACE.put((int) 'п', "p");
        REPLACE.put((int) 'р', "r");
        REPLACE.put((int) 'с', "s");
        REPLACE.put((int) 'т', "t");
        REPLACE.put((int) 'у', "u");
        REPLACE.put((int) 'ф', "f");
        REPLACE.put((int) 'х', "h");
        REPLACE.put((int) 'ц', "ts");
        REPLACE.put((int) 'ч', "ch");
        REPLACE.put((int) 'ш', "sh");
        REPLACE.put((int) 'щ', "shch");
        REPLACE.put((int) 'ъ', "");
        REPLACE.put((int) 'ы', "y");
        REPLACE.put((int) 'ь', "");
        REPLACE.put((int) 'э', "e");
        REPLACE.put((int) 'ю', "yu");
        REPLACE.put((int) 'я', "ya");
        REPLACE.put((int) 'і', "i");
    }

    public static String transliterate(String text) {
        return transliterate(text, REPLACE, true);
    }

    public static String transliterate(String text, Map<Integer, String> replace, boolean replaceExternalSymbols) {
        return transliterate(text, replace, "_", replaceExternalSymbols);
    }

    public static String transliterate(String text, Map<Integer, String> replace, String replaceSymbol, boolean replaceExternalSymbols) {

        // Lowercasing first lets the lowercase-only map also cover capitals.
        text = text.toLowerCase();
        char[] chars = text.toCharArray();

        StringBuffer result = new StringBuffer();

        int begin = -1;
        int end = 0;

        for (char ch : chars) {
            String value = replace.get((int) ch);
            if (value != null) {
                // begin and end mark the first and last kept text, so replacement symbols before
                // and after it are trimmed: " Привет!" builds "_privet_" and returns "privet".
                if (begin < 0) begin = result.length();
                result.append(value);
                end = result.length();
            } else {
                // An unmapped character is kept only if it is below 256 and is a letter, a digit,
                // '.' or '-'. So a Greek letter is replaced even though it is a letter.
                if (replaceExternalSymbols && (ch >= MAX || !Character.isLetterOrDigit(ch) && ch != '.' && ch != '-')) {
                    result.append(replaceSymbol);
                } else {
                    if (begin < 0) begin = result.length();
                    result.append(ch);
                    end = result.length();
                }
            }
        }

        // If nothing was kept, begin stays -1 and substring throws, so the whole string of
        // replacement symbols is returned: "!?" gives "__", and empty input gives "".
        try {
            return result.substring(begin, end);
        } catch (StringIndexOutOfBoundsException e) {
            return result.toString();
        }
    }

    public static void main(String[] args) {
        System.out.println(transliterate(args[0]));
    }
}
