package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services' vision Frame, which no registry serves: it carries the
 * bitmap to the TextRecognizer stand-in.
 */
public class Frame {

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * Without a bitmap this stub still builds a frame, where the library throws.
         */
        public Frame build() {
            return frame;
        }
    }
}
