// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper.CropImageView): only the nested
// Guidelines enum and CropResult type the app uses; there is no crop view.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {

    private CropImageView() {
    }

    /**
     * Only ON_TOUCH is defined here; the library's enum also has OFF and ON.
     */
    public enum Guidelines {
        ON_TOUCH
    }

    public static class CropResult {

        private final Uri uri;
        private final Exception error;

        public CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
