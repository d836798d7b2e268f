// Stand-in for Matisse's SelectionCreator (com.zhihu.matisse): the options of one pick, handed to the platform picker.
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private int maxSelectable = 1;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        // Only decides whether several items may be picked (any value above 1), since the platform
        // picker enforces no count. A value below one is kept without a check, whereas Matisse
        // throws IllegalArgumentException for it.
        this.maxSelectable = maxSelectable;
        return this;
    }

    // The options below shape Matisse's own grid; the platform picker draws its own, so they change nothing here.
    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        return this;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    public SelectionCreator showPreview(boolean showPreview) {
        return this;
    }

    /** Opens the platform picker for the asked types; the result comes back under requestCode. */
    public void forResult(int requestCode) {
        String[] types = new String[mimeTypes.size()];
        String family = null;
        int i = 0;
        for (MimeType type : mimeTypes) {
            types[i++] = type.toString();
            String prefix = type.toString().substring(0, type.toString().indexOf('/'));
            family = family == null || family.equals(prefix) ? prefix : "*";
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 ? types[0] : family + "/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        matisse.startForResult(intent, requestCode);
    }
}
