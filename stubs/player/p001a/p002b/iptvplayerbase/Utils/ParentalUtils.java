// Substituto da biblioteca de player IPTV (externa, sem registro): filtro de conteúdo adulto.
package p001a.p002b.iptvplayerbase.Utils;

import java.util.Locale;

public class ParentalUtils {

    private static final String[] ADULT_TERMS = {"adult", "xxx", "+18", "18+", "porn", "erotic", "erótic"};

    public static boolean hasAdultTerms(String text) {
        String lower = text.toLowerCase(Locale.ROOT);

        for (String term : ADULT_TERMS) {
            if (lower.contains(term)) return true;
        }

        return false;
    }
}
