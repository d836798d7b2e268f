// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop): writes a centre crop of the source image, no user interaction.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra(UCrop.EXTRA_STATUS_BAR_COLOR) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, 0));
        }
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            if (input == null || output == null) {
                throw new IllegalArgumentException("Both input and output Uri must be specified");
            }
            crop(input, output,
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            // The result carries only the output URI. uCrop's own result also carries the cropped
            // image's width, height, offsets and aspect ratio.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception | OutOfMemoryError e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    /** Cuts the largest centred area of the asked ratio (0:0 keeps the whole image) and shrinks it to fit maxW x maxH. */
    private void crop(Uri input, Uri output, float ratioX, float ratioY, int maxW, int maxH) throws IOException {
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) {
            throw new IOException("Can't decode the image " + input);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if ((float) width / height > ratio) {
                width = Math.max(1, Math.round(height * ratio));
            } else {
                height = Math.max(1, Math.round(width / ratio));
            }
        }
        Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        float scale = 1f;
        if (maxW > 0 && maxH > 0) {
            scale = Math.min(1f, Math.min((float) maxW / width, (float) maxH / height));
        }
        if (scale < 1f) {
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        // The format is chosen from the output name's extension here, with JPEG as the fallback.
        // uCrop instead takes the format and quality from its Options, with JPEG at 90 as the
        // defaults.
        String name = String.valueOf(output.getLastPathSegment()).toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null || !result.compress(format, 90, out)) {
                throw new IOException("Can't write the cropped image to " + output);
            }
        }
    }
}
