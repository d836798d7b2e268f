/*
 * Regex helpers that short-circuit on empty strings using TextUtils; each call compiles its
 * pattern anew.
 */
package accessibility;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {


    /**
     * An empty regex or empty input returns "" without matching, and an invalid
     * regex throws.
     */
    public static String findFirstMatch(String regex, String input) {
        if (TextUtils.isEmpty(regex) || TextUtils.isEmpty(input)) {
            return "";
        }

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(0);
        }

        return "";
    }


    /**
     * input is searched first. fallbackInput is searched only when input has no match.
     */
    public static String findFirstMatchWithFallback(String regex, String fallbackInput, String input) {
        if (TextUtils.isEmpty(regex)) {
            return "";
        }

        Pattern pattern = Pattern.compile(regex);
        // A null input is matched against an empty string but skipped by the isEmpty check, so the
        // search goes straight to fallbackInput. Example: regex \d+, input "abc" and fallback
        // "x42" return "42".
        Matcher matcher = pattern.matcher(input == null ? "" : input);
        if (!TextUtils.isEmpty(input) && matcher.find()) {
            return matcher.group(0);
        }

        if (TextUtils.isEmpty(fallbackInput)) {
            return "";
        }

        matcher = pattern.matcher(fallbackInput);
        if (matcher.find()) {
            return matcher.group(0);
        }

        return "";

    }


    /**
     * Unlike findFirstMatch, an empty regex or empty input counts as a match and returns true.
     * Otherwise a partial match anywhere in input is enough.
     */
    public static boolean containsPattern(String regex, String input) {

        if (TextUtils.isEmpty(regex) || TextUtils.isEmpty(input)) {
            return true;
        }

        return Pattern.compile(regex).matcher(input).find();

    }


}
