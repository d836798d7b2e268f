package accessibility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.velrimex.barrage.MyApp;

public class ClipboardHelper {

    /**
     * 清空剪切板
     */
    public static void clearClipboard() {
        // Replaces the clip with an empty plain-text clip. Failures are only printed.
        ClipboardManager clipboard = (ClipboardManager) MyApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            try {
                ClipData current = clipboard.getPrimaryClip();
                if (current != null) {
                    clipboard.setPrimaryClip(current);
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取剪切板的内容
     */
    public static CharSequence getClipboardText() {
        // Returns the first item coerced to text, or null when there is no clip or it has no
        // items.
        ClipboardManager clipboard = (ClipboardManager) MyApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).coerceToText(MyApp.getInstance());
        }
        return null;

    }

    /**
     * 设置剪切板的内容
     */
    public static void setClipboardText(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) MyApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the whole clip with one plain-text item labelled "text".
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

}
