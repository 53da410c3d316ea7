/*
 * Stand-in for Google Play services' vision TextRecognizer
 * (com.google.android.gms.vision.text.TextRecognizer), which needs the device's Play services.
 * It hands recognition on to Tesseract through Tess4J, with the "eng" data from TESSDATA_PREFIX
 * or Debian's /usr/share/tesseract-ocr/5/tessdata. It is not operational when the library or the
 * data cannot be loaded.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.Tesseract;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.IntBuffer;

public class TextRecognizer {
    private static final String LANGUAGE = "eng";

    private final String dataPath;

    private TextRecognizer(String dataPath) {
        this.dataPath = dataPath;
    }

    /**
     * True only when Tesseract loaded the English data in build(), not when Play services' text
     * model is ready as in the real recognizer.
     */
    public boolean isOperational() {
        return dataPath != null;
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        Reader reader = new Reader();
        reader.setDatapath(dataPath);
        reader.setLanguage(LANGUAGE);
        // finds blocks of text anywhere on the image, as the recognizer does
        reader.setPageSegMode(ITessAPI.TessPageSegMode.PSM_AUTO);
        try {
            return reader.read(image);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing here, since each detect call creates and disposes its own Tesseract; the Play
     * services recognizer frees its native resources on release.
     */
    public void release() {
    }

    /** Tess4J's Tesseract, walked line by line so that each line keeps its block and its box. */
    private static class Reader extends Tesseract {
        SparseArray<TextBlock> read(BufferedImage image) throws IOException {
            SparseArray<TextBlock> blocks = new SparseArray<>();
            init();
            try {
                setImage(image);
                TessAPI api = getAPI();
                api.TessBaseAPIRecognize(getHandle(), null);
                ITessAPI.TessResultIterator ri = api.TessBaseAPIGetIterator(getHandle());
                if (ri == null) {
                    return blocks;
                }
                ITessAPI.TessPageIterator pi = api.TessResultIteratorGetPageIterator(ri);
                api.TessPageIteratorBegin(pi);
                int line = ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE;
                TextBlock block = null;
                do {
                    if (api.TessPageIteratorIsAtBeginningOf(pi, ITessAPI.TessPageIteratorLevel.RIL_BLOCK) == ITessAPI.TRUE) {
                        block = null;
                    }
                    Pointer utf8 = api.TessResultIteratorGetUTF8Text(ri, line);
                    if (utf8 == null) {
                        continue;
                    }
                    String text = utf8.getString(0, "UTF-8").trim();
                    api.TessDeleteText(utf8);
                    if (text.isEmpty()) {
                        continue;
                    }
                    IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1);
                    IntBuffer right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
                    api.TessPageIteratorBoundingBox(pi, line, left, top, right, bottom);
                    if (block == null) {
                        block = new TextBlock();
                        blocks.put(blocks.size(), block);
                    }
                    block.lines.add(new Line(text, new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0))));
                } while (api.TessPageIteratorNext(pi, line) == ITessAPI.TRUE);
                api.TessResultIteratorDelete(ri);
                return blocks;
            } finally {
                dispose();
            }
        }
    }

    public static class Builder {
        /**
         * The context is ignored; where the data lives comes from the environment instead.
         */
        public Builder(Context context) {
        }

        /** Loads libtesseract and the data once to find out whether recognition can run. */
        public TextRecognizer build() {
            String prefix = System.getenv("TESSDATA_PREFIX");
            String dataPath = prefix != null ? prefix : "/usr/share/tesseract-ocr/5/tessdata";
            try {
                TessAPI api = TessAPI.INSTANCE;
                ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();
                int result = api.TessBaseAPIInit3(handle, dataPath, LANGUAGE);
                api.TessBaseAPIDelete(handle);
                return new TextRecognizer(result == 0 ? dataPath : null);
            } catch (Throwable e) {
                // UnsatisfiedLinkError or a failed class initialisation: no library here.
                return new TextRecognizer(null);
            }
        }
    }
}
