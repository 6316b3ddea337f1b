package com.belnovio.videoparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtil {

    private RegexUtil() {
    }

    /**
     * Returns groups 0..n of the first match of regex in text. When nothing matches, the array
     * has the same length and holds only nulls.
     */
    public static String[] match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        String[] groups = new String[m.groupCount() + 1];
        if (m.find()) {
            for (int i = 0; i < groups.length; i++) {
                groups[i] = m.group(i);
            }
        }
        return groups;
    }
}
