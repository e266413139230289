/*
 * Stand-in for com.nguyenhoanglam ImagePicker, which is not served here. Only the members the app
 * calls: start() opens a small picker that lists the image files in the Pictures folder; picking
 * one returns RESULT_OK to request code 100 with the picked Image in the extra "ImagePickerImages".
 */
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

public final class ImagePicker {
    static final int REQUEST_CODE = 100;
    static final String EXTRA_IMAGES = "ImagePickerImages";

    private ImagePicker() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder {
        private final Activity activity;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setFolderMode(boolean folderMode) {
            return this;
        }

        public Builder setFolderTitle(String title) {
            return this;
        }

        public Builder setImageTitle(String title) {
            return this;
        }

        public Builder setMaxSize(int maxSize) {
            return this;
        }

        public Builder setCameraOnly(boolean cameraOnly) {
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            return this;
        }

        public void start() {
            activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), REQUEST_CODE);
        }
    }
}
