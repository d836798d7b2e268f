package accessibility;

import com.velrimex.barrage.bean.AppInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders apps by name using Chinese-locale collation. Null apps and null names sort first.
 */
public class AppNameComparator implements Comparator<AppInfo> {

    Collator collator = null;

    public AppNameComparator() {
        collator = Collator.getInstance(Locale.CHINA);
    }

    @Override
    public int compare(AppInfo info1, AppInfo info2) {
        if (info1 == null && info2 == null)
            return 0;
        if (info1 == null) return -1;
        if (info2 == null) return 1;
        // Any exception during comparison treats the pair as equal.
        try {
            String s1 = info1.getAppName();
            String s2 = info2.getAppName();
            if (s1 == null && s2 == null)
                return 0;
            if (s1 == null) return -1;
            if (s2 == null) return 1;
            if (collator.compare(s1, s2) > 0) {// 前一个>后一个
                return 1;
            } else if (collator.compare(s1, s2) < 0) {// 前一个<后一个
                return -1;
            } else {// 相等
                return 0;
            }
        } catch (Exception e) {

        }
        return 0;
    }


}
