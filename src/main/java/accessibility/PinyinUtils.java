/*
 * Converts text to lowercase, toneless pinyin with pinyin4j. toPinyin writes the full spelling of
 * each character, and toPinyinFirstLetters writes only its first letter. Characters with codes up
 * to 128 are copied unchanged. Both methods reuse one static StringBuilder, which is cleared at
 * the start of each call and copied out by toString.
 */
package accessibility;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 拼音展示
 */
public class PinyinUtils {
    /**
     * Shared buffer written by both converters; each call's result is the String returned, not
     * this builder.
     */
    public static StringBuilder py = new StringBuilder();
    /**
     * 把输入的汉字转换成拼音
     */
    public static String toPinyin(String dest) {
        py.setLength(0);
        char[] arr = dest.toCharArray();
        //设置汉字拼音输出的格式
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        //小写
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        //没有音调数字
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++) {
            // Only characters above 128 are looked up. For a polyphonic character, the first
            // reading is used, so "中a" becomes "zhonga".
            if (arr[i] > 128) {//非ASCII字符
                try {
                    //  取得当前汉字的所有全拼
                    py.append(PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat)[0]);
                } catch (Exception e) {
                    // When the lookup or its indexing throws, the character is skipped and adds
                    // nothing to the output.
                    e.printStackTrace();
                }
            } else {
                py.append(arr[i]);
            }
        }

        return py.toString();
    }

    /**
     * 得到中文首字母
     * @param str 一串汉字
     */
    public static String toPinyinFirstLetters(String str) {
        py.setLength(0);
        char[] arr = str.toCharArray();
        //设置汉字拼音输出的格式
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        //小写
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        //没有音调数字
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++) {
            // Same rule as toPinyin, keeping one letter per looked-up character: "中国" gives "zg",
            // and "ab中" gives "abz".
            if (arr[i] > 128) {
                try {
                    // 取得当前汉字全拼的首字母
                    py.append(PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat)[0].charAt(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                py.append(arr[i]);
            }
        }
        return py.toString();
    }
}
