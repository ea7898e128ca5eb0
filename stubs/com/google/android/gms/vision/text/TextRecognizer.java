package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google Play services' vision TextRecognizer, which no registry serves: it hands the
 * frame's bitmap to Tesseract (Debian's tesseract-ocr) as a PNG and returns one TextBlock per
 * paragraph that Tesseract reads, none when the image has no text.
 */
public class TextRecognizer {

    /**
     * This tests whether the tesseract command runs, where the library reports whether its own
     * recognizer is available.
     */
    public boolean isOperational() {
        try {
            return new ProcessBuilder("tesseract", "--version").start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<TextBlock>();
        try {
            File png = File.createTempFile("frame", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            tesseract.waitFor();
            png.delete();
            for (String paragraph : text.split("\\n\\s*\\n")) {
                if (!paragraph.trim().isEmpty())
                    blocks.append(blocks.size(), new TextBlock(paragraph.trim()));
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Tesseract could not read the frame", e);
        }
        return blocks;
    }

    /** Each frame runs its own Tesseract process, so nothing is held between frames. */
    public void release() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
