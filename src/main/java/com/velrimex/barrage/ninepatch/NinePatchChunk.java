/*
 * Turns a bitmap into a NinePatchDrawable along one of three paths. A compiled chunk is reused,
 * with its padding read back from the chunk bytes. A bitmap whose border edges and corners all
 * pass isBorder, with marks on the top and left, is cut to its interior and gets a chunk that
 * serialize builds from the runs divs finds. Anything else gets a chunk that stretches the whole
 * bitmap with no padding.
 */
package com.velrimex.barrage.ninepatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the nine-patch drawable of a bubble bitmap. The bitmap can be a compiled nine-patch
 * (it carries its chunk), a raw .9.png as downloaded (1 px border: black on the top and left marks
 * the stretchable parts, on the bottom and right the content area), or a plain picture, which is
 * stretched as a whole.
 */
public class NinePatchChunk {
    /** Chunk layout: 4 bytes of counts, 7 ints (offsets and padding), then the divs and colours. */
    private static final int HEADER_SIZE = 32;
    /**
     * Colour hint that serialize writes once for every patch.
     */
    private static final int NO_COLOR = 0x00000001;

    public static NinePatchDrawable create9PatchDrawable(Context context, Bitmap bitmap, String srcName) {
        if (bitmap == null) {
            return null;
        }
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null) {
            ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
            // serialize writes the padding ints at byte 12 (left), 16 (right), 20 (top) and 24
            // (bottom), so Rect's left, top, right, bottom order reads offsets 12, 20, 16 and 24.
            Rect padding = new Rect(buffer.getInt(12), buffer.getInt(20), buffer.getInt(16), buffer.getInt(24));
            return new NinePatchDrawable(context.getResources(), bitmap, chunk, padding, srcName);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A raw nine-patch needs at least one inner pixel each way; smaller bitmaps take the
        // whole-stretch path below.
        if (width > 2 && height > 2) {
            int[] top = new int[width - 2];
            int[] bottom = new int[width - 2];
            int[] left = new int[height - 2];
            int[] right = new int[height - 2];
            // Each edge is read without its corners: rows from x 1 for width - 2 pixels, and
            // columns from y 1 for height - 2 pixels with stride 1.
            bitmap.getPixels(top, 0, width - 2, 1, 0, width - 2, 1);
            bitmap.getPixels(bottom, 0, width - 2, 1, height - 1, width - 2, 1);
            bitmap.getPixels(left, 0, 1, 0, 1, 1, height - 2);
            bitmap.getPixels(right, 0, 1, width - 1, 1, 1, height - 2);
            int[] xDivs = divs(top);
            int[] yDivs = divs(left);
            if (xDivs.length > 0 && yDivs.length > 0 && isBorder(top) && isBorder(bottom) && isBorder(left)
                    && isBorder(right) && isBorder(new int[]{bitmap.getPixel(0, 0), bitmap.getPixel(width - 1, 0),
                    bitmap.getPixel(0, height - 1), bitmap.getPixel(width - 1, height - 1)})) {
                int[] xPad = divs(bottom);
                int[] yPad = divs(right);
                // Without content lines the stretchable area is the content area.
                if (xPad.length == 0) {
                    xPad = xDivs;
                }
                if (yPad.length == 0) {
                    yPad = yDivs;
                }
                // Example: width 12 (inner 10) with a bottom run from 2 to 7 gives xPad {2, 7}, so
                // left padding is 2 and right padding is 10 - 7 = 3.
                Rect padding = new Rect(xPad[0], yPad[0], width - 2 - xPad[xPad.length - 1],
                        height - 2 - yPad[yPad.length - 1]);
                Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
                return new NinePatchDrawable(context.getResources(), content, serialize(xDivs, yDivs, padding),
                        padding, srcName);
            }
        }
        // Example: a 40x20 picture gets xDivs {0, 40} and yDivs {0, 20}, which is one stretch run
        // per axis, 3 x 3 = 9 colour hints and zero padding.
        Rect padding = new Rect();
        return new NinePatchDrawable(context.getResources(), bitmap,
                serialize(new int[]{0, width}, new int[]{0, height}, padding), padding, srcName);
    }

    /**
     * The border of a raw nine-patch holds only black marks and transparent pixels.
     */
    private static boolean isBorder(int[] line) {
        for (int pixel : line) {
            // Only exact opaque black is a mark, so semi-transparent black or any other visible
            // colour rejects the whole line.
            if (!isMark(pixel) && Color.alpha(pixel) != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isMark(int pixel) {
        return pixel == Color.BLACK;
    }

    /**
     * Start and end (exclusive) of each run of marks, in the coordinates of the bitmap without its
     * border.
     */
    private static int[] divs(int[] line) {
        List<Integer> divs = new ArrayList<>();
        for (int i = 0; i < line.length; i++) {
            boolean mark = isMark(line[i]);
            // The pixel before index 0 counts as unmarked, so a line that starts black records 0.
            boolean before = i > 0 && isMark(line[i - 1]);
            if (mark != before) {
                divs.add(i);
            }
        }
        // An odd count means the last run reaches the end, so it is closed at line.length.
        // Example: [no, yes, yes, no, yes] gives 1, 3, 4 and then 5; a line without marks gives an
        // empty array.
        if (divs.size() % 2 == 1) {
            divs.add(line.length);
        }
        int[] result = new int[divs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = divs.get(i);
        }
        return result;
    }

    /**
     * The chunk in the form the platform reads it (native byte order, one "no colour" hint per
     * patch).
     */
    private static byte[] serialize(int[] xDivs, int[] yDivs, Rect padding) {
        // n divs cut an axis into n + 1 segments, so 2 x-divs and 2 y-divs make 9 patches and a
        // buffer of 32 + 4 x (2 + 2 + 9) = 84 bytes.
        int numColors = (xDivs.length + 1) * (yDivs.length + 1);
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + 4 * (xDivs.length + yDivs.length + numColors))
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 0);
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) numColors);
        // Two zero ints, then the padding in the left, right, top, bottom order that
        // create9PatchDrawable reads, then a zero int that ends the 32-byte header.
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);
        for (int div : xDivs) {
            buffer.putInt(div);
        }
        for (int div : yDivs) {
            buffer.putInt(div);
        }
        for (int i = 0; i < numColors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
