/*
 * Rewrites fixed URLs toward an override host. The system property is read on every call, so
 * setting or clearing it takes effect on the next url() call.
 */
package app.barrage.data;

import android.text.TextUtils;

/**
 * The one setting that points the app's fixed hosts at another machine: the system property
 * "barrage.server", e.g. http://127.0.0.1:8080. When it is set, url() keeps a given URL's path and
 * swaps its scheme, host and port for the setting's; when it is unset, the given URL stays.
 */
public final class ServerSetting {
    public static final String PROPERTY = "barrage.server";

    private ServerSetting() {
    }

    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        // Trailing slashes are stripped from the server so that the rest's leading '/' is not
        // doubled.
        return server.replaceAll("/+$", "") + rest;
    }
}
