package accessibility;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {


    /**
     * text is the regex. An empty regex or empty input returns "" without matching, and an invalid
     * regex throws.
     */
    public static String findFirstMatch(String text, String input) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(input)) {
            return "";
        }

        Pattern pattern = Pattern.compile(text);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(0);
        }

        return "";
    }


    /**
     * title is searched first. textPrice is searched only when title has no match.
     */
    public static String findFirstMatchWithFallback(String regels, String textPrice, String title) {
        if (TextUtils.isEmpty(regels)) {
            return "";
        }

        Pattern pattern = Pattern.compile(regels);
        Matcher matcher = pattern.matcher(title == null ? "" : title);
        if (!TextUtils.isEmpty(title) && matcher.find()) {
            return matcher.group(0);
        }

        if (TextUtils.isEmpty(textPrice)) {
            return "";
        }

        matcher = pattern.matcher(textPrice);
        if (matcher.find()) {
            return matcher.group(0);
        }

        return "";

    }


    public static boolean containsPattern(String text, String point) {

        // Unlike the finders, an empty pattern or empty input counts as a match.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(point)) {
            return true;
        }

        return Pattern.compile(text).matcher(point).find();

    }


}
