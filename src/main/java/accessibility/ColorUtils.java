/*
 * Picks random colours and tells dark colours from light ones. Two fixed palettes of hex strings
 * back randomDarkColor and randomLightColor, with each index drawn uniformly from the caller's
 * Random, so a seeded Random gives a repeatable sequence. randomRgbColor instead draws any opaque
 * colour. isDarkColor classifies a colour by weighted brightness and ignores alpha.
 */
package accessibility;

import android.graphics.Color;

import java.util.Random;

public class ColorUtils {

    /**
     * Palette for randomDarkColor. Every entry must be a #RRGGBB string that Color.parseColor
     * accepts, or picking that entry throws at runtime.
     */
    private static final String[] DARK_COLORS = {
            "#F44336", "#E53935", "#D32F2F", "#C62828", "#B71C1C",

            "#E91E63", "#D81B60", "#C2185B", "#AD1457", "#880E4F",

            "#BA68C8", "#AB47BC", "#9C27B0", "#8E24AA", "#7B1FA2", "#6A1B9A", "#4A148C",

            "#9575CD", "#7E57C2", "#673AB7", "#5E35B1", "#9946FA", "#4527A0", "#311B92",

            "#7986CB", "#5C6BC0", "#3F51B5", "#3949AB", "#303F9F", "#283593", "#1A237E",

            "#2196F3", "#1E88E5", "#1976D2", "#1565C0", "#0D47A1",

            "#03A9F4", "#039BE5", "#0288D1", "#0277BD", "#01579B",

            "#00BCD4", "#00ACC1", "#0097A7", "#00838F", "#006064",

            "#009688", "#00897B", "#00796B", "#00695C", "#004D40",

            "#4CAF50", "#43A047", "#388E3C", "#2E7D32", "#1B5E20",

            "#558B2F", "#33691E", "#827717",

            "#F57F17", "#FF6F00", "#EF6C00", "#E65100",

            "#FF5722", "#F4511E", "#E64A19", "#D84315", "#BF360C",

            "#FF7043", "#795548", "#6D4C41", "#5D4037", "#4E342E", "#3E2723",

            "#8D6E63", "#A1887F",

            "#757575", "#616161", "#424242", "#212121", "#000000",

            "#607D8B", "#546E7A", "#455A64", "#37474F", "#263238",

            "#78909C"
    };

    /**
     * Palette for randomLightColor, under the same format rule. Order does not matter because
     * picks are uniform.
     */
    private static final String[] LIGHT_COLORS = {
            "#FFEBEE", "#FFCDD2", "#EF9A9A", "#E57373", "#EF5350",

            "#FCE4EC", "#F8BBD0", "#F48FB1", "#F06292", "#EC407A",

            "#F3E5F5", "#E1BEE7", "#CE93D8",

            "#EDE7F6", "#D1C4E9", "#B39DDB",

            "#E8EAF6", "#C5CAE9", "#9FA8DA",

            "#E3F2FD", "#BBDEFB", "#90CAF9", "#64B5F6", "#42A5F5",

            "#E1F5FE", "#B3E5FC", "#81D4FA", "#4FC3F7", "#29B6F6",

            "#E0F7FA", "#B2EBF2", "#80DEEA", "#4DD0E1", "#26C6DA",

            "#E0F2F1", "#B2DFDB", "#80CBC4", "#4DB6AC", "#26A69A",

            "#E8F5E9", "#C8E6C9", "#A5D6A7", "#81C784", "#66BB6A",

            "#F1F8E9", "#DCEDC8", "#C5E1A5", "#AED581", "#9CCC65", "#8BC34A", "#7CB342", "#689F38",

            "#F9FBE7", "#F0F4C3", "#E6EE9C", "#DCE775", "#D4E157",
            "#CDDC39", "#C0CA33", "#AFB42B", "#9E9D24",

            "#FFFDE7", "#FFF9C4", "#FFF59D", "#FFF176", "#FFEB3B",
            "#FDD835", "#FBC02D", "#F9A825", "#FFEE58", "#F57F17",

            "#FFF8E1", "#FFECB3", "#FFE082", "#FFD54F", "#FFCA28",
            "#FFC107", "#FFB300", "#FFA000", "#FF8F00",

            "#FFF3E0", "#FFE0B2", "#FFCC80", "#FFB74D", "#FFA726",
            "#FF9800", "#FB8C00", "#F57C00",

            "#FBE9E7", "#FFCCBC", "#FFAB91", "#FF8A65",

            "#EFEBE9", "#D7CCC8", "#BCAAA4",

            "#FAFAFA", "#F5F5F5", "#EEEEEE", "#E0E0E0",

            "#9E9E9E", "#BDBDBD", "#FFFFFF",

            "#ECEFF1", "#CFD8DC", "#B0BEC5", "#90A4AE"
    };

    /**
     * Each entry is equally likely; it is parsed on every call and gives an opaque colour.
     */
    public static int randomDarkColor(Random random) {
        return Color.parseColor(DARK_COLORS[random.nextInt(DARK_COLORS.length)]);
    }

    public static int randomLightColor(Random random) {
        return Color.parseColor(LIGHT_COLORS[random.nextInt(LIGHT_COLORS.length)]);
    }

    /**
     * nextInt(256) yields 0-255 per channel. Color.rgb sets alpha to 255, so the result is always
     * opaque.
     */
    public static int randomRgbColor(Random random) {

        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);

        return Color.rgb(red, green, blue);
    }

    /**
     * Darkness is 1 minus weighted brightness (0.299 red, 0.587 green, 0.114 blue, over 255), and
     * 0.5 or more counts as dark. Pure red gives 0.701 (dark), grey 128 about 0.498 (light), and
     * grey 127 about 0.502 (dark). Alpha is ignored.
     */
    public static boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness < 0.5);
    }

}
