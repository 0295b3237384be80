// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper.CropImageActivity): no UI.
// It crops the source image to the initial crop window (the image inset by the padding ratio on each side), writes it
// in the requested format and quality to a file in the cache dir, and finishes with RESULT_OK and that file's Uri,
// or with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        try {
            data.putExtra(CropImage.EXTRA_RESULT_URI, crop(getIntent()));
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            Log.w("CropImageActivity", "crop failed", e);
            data.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        }
        finish();
    }

    private Uri crop(Intent intent) throws IOException {
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE_URI);
        if (source == null) {
            throw new IOException("No source image");
        }
        Bitmap image;
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open " + source);
        }
        try {
            // The image is decoded as stored; unlike the real library, no EXIF rotation and no
            // downsampling of large images are applied.
            image = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (image == null) {
            throw new IOException("Cannot decode " + source);
        }

        float ratio = intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0.1f);
        // An out-of-range ratio falls back to no padding here; the real library rejects such a
        // ratio with an IllegalArgumentException when it validates its options.
        if (ratio < 0f || ratio >= 0.5f) {
            ratio = 0f;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int dx = Math.round(width * ratio);
        int dy = Math.round(height * ratio);
        Bitmap cropped = Bitmap.createBitmap(image, dx, dy, Math.max(1, width - 2 * dx), Math.max(1, height - 2 * dy));

        String formatName = intent.getStringExtra(CropImage.EXTRA_OUTPUT_FORMAT);
        Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        int quality = intent.getIntExtra(CropImage.EXTRA_OUTPUT_QUALITY, 90);
        String suffix = format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";

        File output = File.createTempFile("cropped", suffix, getCacheDir());
        OutputStream out = new FileOutputStream(output);
        try {
            if (!cropped.compress(format, quality, out)) {
                throw new IOException("Cannot write " + output);
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(output);
    }
}
