// Stand-in for Matisse (com.zhihu.matisse): starts a media pick and reads the picked items back from the result.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.UriUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    private final WeakReference<Activity> activity;
    private final WeakReference<Fragment> fragment;

    private Matisse(Activity activity, Fragment fragment) {
        this.activity = new WeakReference<>(activity);
        this.fragment = new WeakReference<>(fragment);
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity, null);
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment.getActivity(), fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    /** The picked items as content or file URIs. */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        // Reads the platform picker's ClipData, or its single data URI. Matisse instead reads the
        // URI list that its own screen puts in the result.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** The picked items as file paths; an item that can't be read as a file is left out. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : obtainResult(data)) {
            File file = UriUtils.uri2File(uri);
            if (file != null) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    void startForResult(Intent intent, int requestCode) {
        Fragment f = fragment.get();
        if (f != null) {
            f.startActivityForResult(intent, requestCode);
        } else if (activity.get() != null) {
            activity.get().startActivityForResult(intent, requestCode);
        }
    }
}
