// A stand-in for ImagePicker (com.github.dhaval2404:imagepicker) written for this project because
// that library is published only on JitPack, which is not reachable here.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user pick an image and hands it back as a file. start() opens
 * {@link ImagePickerActivity} for result ({@link #REQUEST_CODE}); it asks the system for an
 * image, scales it down to the maximum size, re-compresses it to the maximum file size, and
 * returns RESULT_OK with data = file Uri of the result in the cache dir, RESULT_CANCELED when the
 * user backs out, or {@link #RESULT_ERROR} with a message in the {@link #EXTRA_ERROR} extra.
 */
public class ImagePicker {

    public static final int REQUEST_CODE = 2404;
    public static final int RESULT_ERROR = 64;

    static final String EXTRA_MAX_SIZE_KB = "imagepicker.extra.max_size_kb";
    static final String EXTRA_MAX_WIDTH = "imagepicker.extra.max_width";
    static final String EXTRA_MAX_HEIGHT = "imagepicker.extra.max_height";
    static final String EXTRA_ERROR = "imagepicker.extra.error";

    private ImagePicker() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private int maxSizeKb;
        private int maxWidth;
        private int maxHeight;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Asks for a freely cropped image. There is no crop screen here, so the user's crop is
         * the whole picture.
         */
        public Builder crop() {
            return this;
        }

        /** The largest file size of the result, in KB (0: no limit). */
        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        /** The largest width and height of the result, in pixels (0: no limit). */
        public Builder maxResultSize(int width, int height) {
            this.maxWidth = width;
            this.maxHeight = height;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, ImagePickerActivity.class)
                    .putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb)
                    .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                    .putExtra(EXTRA_MAX_HEIGHT, maxHeight);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
