/*
 * Robolectric tests that drive the image pipeline on bitmaps drawn in code: page border detection,
 * perspective transform, image estimation, colour filters, and automatic and batch processing.
 * They check the geometry and pixel values the pipeline reports. Each task gets one Got listener
 * and runs with Schedulers.immediate(), and the fixture's idle() is called before the listener's
 * fields are read. The skewed page photo is built from the DRAWN corner table. The same table
 * gives the expected corners, the expected side lines and the expected size of the transformed
 * page.
 */
package com.elvotia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.support.v4.content.LocalBroadcastManager;

import com.elvotia.app.backend.AutoProcessDocumentController;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.task.BatchProcessTask;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.task.filter.PSBaseFilterOperation;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.filter.PSOriginalFilterOperation;
import com.elvotia.app.util.PSException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.schedulers.Schedulers;

import static com.elvotia.app.Fixtures.cameraPage;
import static com.elvotia.app.Fixtures.idle;
import static com.elvotia.app.PSGlobal.PSColorType.kPSColorTypeColor;
import static com.elvotia.app.PSGlobal.PSColorType.kPSColorTypeGrayScale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {
    /** The drawn page's corners: TL, TR, BL, BR. */
    private static final float[] DRAWN = {300, 250, 950, 300, 200, 1300, 1000, 1350};

    /** What a task reports to its listener. */
    static class Got implements PSDetectPageBorderTask.PSDetectPageBorderOperationListenner, PSTransformPageTask.PSTransformPageTaskListenner,
            PSEstimateImageTask.PSEstimateImageTaskListenner, PSBaseFilterOperation.PSFilterListenner, BatchProcessTask.BatchProcessTaskListener {
        /**
         * Holds the last successful result of any kind. Each onSucceed overload overwrites it, so
         * a Got reused across several runs holds only the latest result, and each call site casts
         * it to the type it expects.
         */
        Object value;
        /**
         * Set by onFailed and never cleared, so it stays non-null once any run has failed.
         */
        PSException error;
        boolean done;
        /**
         * Pages reported by the batch task's onProgress, in the order they were reported.
         */
        List<PSPage> progress = new ArrayList<>();

        public void onSucceed(PSDocumentProcessInfo info) { value = info; }
        public void onSucceed(Bitmap bitmap) { value = bitmap; }
        public void onSucceed(PSImageEstimationInfoBean info) { value = info; }
        /**
         * Records a success that carries no value; the batch test reads it as the end of the run.
         */
        public void onSucceed() { done = true; }
        public void onProgress(PSPage page) { progress.add(page); }
        public void onFailed(PSException ex) { error = ex; }
    }

    /** A light page with dark lines drawn as the quadrilateral DRAWN on a dark background. */
    private static Bitmap skewedPagePhoto() {
        Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The dark gray background gives the light page quadrilateral strong contrast at its
        // edges.
        canvas.drawColor(Color.rgb(40, 40, 40));
        Path path = new Path();
        path.moveTo(DRAWN[0], DRAWN[1]);
        path.lineTo(DRAWN[2], DRAWN[3]);
        // The path goes TL, TR, BR, BL. DRAWN stores BL before BR, so indices 6-7 come before 4-5
        // to trace the outline rather than crossing it into a bow-tie.
        path.lineTo(DRAWN[6], DRAWN[7]);
        path.lineTo(DRAWN[4], DRAWN[5]);
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 230));
        canvas.drawPath(path, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        // Seven dark bars at y = 450, 550, ..., 1050, each 400 x 25 from x 400 to 800, lie inside
        // the page and give it text-like content.
        for (int y = 450; y < 1150; y += 100) canvas.drawRect(400, y, 800, y + 25, paint);
        return bitmap;
    }

    /**
     * Takes eight coordinates as x,y pairs in DRAWN's order (TL, TR, BL, BR), so c needs at least
     * eight values.
     */
    private static PSRect rect(float... c) {
        PSRect rect = new PSRect();
        rect.topLeft = new PSPoint(c[0], c[1]);
        rect.topRight = new PSPoint(c[2], c[3]);
        rect.bottomLeft = new PSPoint(c[4], c[5]);
        rect.bottomRight = new PSPoint(c[6], c[7]);
        return rect;
    }

    private static void assertNear(float[] expected, PSRect actual, float tolerance) {
        // Uses the same corner order as DRAWN, so expected[2i] and expected[2i+1] are the x and y
        // of points[i].
        PSPoint[] points = {actual.topLeft, actual.topRight, actual.bottomLeft, actual.bottomRight};
        for (int i = 0; i < 4; i++) {
            assertEquals("x of corner " + i, expected[2 * i], points[i].x, tolerance);
            assertEquals("y of corner " + i, expected[2 * i + 1], points[i].y, tolerance);
        }
    }

    /** Some candidate runs along the side a-b (drawn corners i and j), its ends in the given order. */
    private static void assertLineAlong(List<PSLine> lines, int i, int j, boolean vertical) {
        // a and b are drawn corners i and j; length is the side's length, which turns the cross
        // product below into a distance.
        float ax = DRAWN[2 * i], ay = DRAWN[2 * i + 1], bx = DRAWN[2 * j], by = DRAWN[2 * j + 1];
        double length = Math.hypot(bx - ax, by - ay);
        for (PSLine line : lines) {
            // Perpendicular distance of each end from the infinite line through a and b is |(b-a)
            // x (a-p)| / |b-a|. For the top side, a=(300,250) and b=(950,300), so length is about
            // 651.9.
            double d1 = Math.abs((bx - ax) * (ay - line.p1.y) - (ax - line.p1.x) * (by - ay)) / length;
            double d2 = Math.abs((bx - ax) * (ay - line.p2.y) - (ax - line.p2.x) * (by - ay)) / length;
            // Ends must run top to bottom for a vertical side and left to right for a horizontal
            // one, so a candidate stored reversed does not count.
            boolean ordered = vertical ? line.p1.y < line.p2.y : line.p1.x < line.p2.x;
            // Both ends lying within 12 px of the side's line is enough. The ends may lie beyond a
            // or b, since only the distance to the line is measured.
            if (d1 < 12 && d2 < 12 && ordered) return;
        }
        throw new AssertionError("no candidate line along corners " + i + "-" + j);
    }

    private static double meanBrightness(Bitmap bitmap, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
            }
        }
        // Divides the r+g+b sum by 3 and by the pixel count, giving the mean channel value from 0
        // to 255 over [left,right) x [top,bottom).
        return sum / 3.0 / ((right - left) * (bottom - top));
    }

    @Test
    public void borderDetectionFindsThePageCornersAndSideLinesOrTheWholeFrame() throws Exception {
        PSPage page = cameraPage(PSPersistenceService.sharedInstance().persistNewDocument("detect", null));
        Got got = new Got();
        new PSDetectPageBorderTask(page, skewedPagePhoto(), got).goWithScheduler(Schedulers.immediate());
        idle();
        PSDocumentProcessInfo info = (PSDocumentProcessInfo) got.value;
        // Both rects must match the drawn corners within 12 px, so a fresh detection is expected
        // to seed the user selection with the detected corners.
        assertNear(DRAWN, info.autoDetectRect, 12);
        assertNear(DRAWN, info.userSelectRect, 12);
        // In DRAWN's TL, TR, BL, BR order, corners 0-1 are the top side, 0-2 the left, 2-3 the
        // bottom and 1-3 the right.
        assertLineAlong(info.topLines, 0, 1, false);
        assertLineAlong(info.leftLines, 0, 2, true);
        assertLineAlong(info.bottomLines, 2, 3, false);
        assertLineAlong(info.rightLines, 1, 3, true);
        assertTrue(page.isAlreadyDetectBorder());

        Bitmap blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A uniform gray frame has no edges. Detection is expected to fall back to the full 300 x
        // 200 frame, with a tolerance of 0 px.
        blank.eraseColor(Color.rgb(120, 120, 120));
        new PSDetectPageBorderTask(page, blank, got).goWithScheduler(Schedulers.immediate());
        idle();
        // got is reused here, so value now holds only this second result.
        assertNear(new float[]{0, 0, 300, 0, 0, 200, 300, 200}, ((PSDocumentProcessInfo) got.value).autoDetectRect, 0);
    }

    @Test
    public void autoProcessingAPageStoresItsEnhancedPageAndTellsTheListeners() throws Exception {
        PSPage page = cameraPage(PSPersistenceService.sharedInstance().persistNewDocument("auto", null));
        final List<PSPage> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add((PSPage) intent.getParcelableExtra("page"));
            }
        }, new IntentFilter(AutoProcessDocumentController.AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED));
        AutoProcessDocumentController.sharedInstance().addPageToProcess(page);
        // The controller reports completion by local broadcast, not through a listener, so the
        // test polls for up to 30 s, idling and sleeping 50 ms each round. On time-out, completed
        // stays empty and get(0) throws.
        long end = System.currentTimeMillis() + 30000;
        while (completed.isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(page.pageID, completed.get(0).pageID);
        assertTrue(DBService.sharedInstance().selectAllPageInDocument(page.documentID).get(0).isProcessCompleted);
        // the page only, about 240 x 420 of the 400 x 600 photo
        Bitmap result = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
        assertEquals(240, result.getWidth(), 8);
        assertEquals(420, result.getHeight(), 8);
    }

    @Test
    public void transformGivesTheUprightPageCappedAtTheResolutionSize() throws Exception {
        PSPage page = new PSPage();
        page.documentProcessInfo = new PSDocumentProcessInfo();
        // Only userSelectRect is set, because the transform takes its corners from it.
        page.documentProcessInfo.userSelectRect = rect(DRAWN);
        Got got = new Got();
        new PSTransformPageTask(page, skewedPagePhoto(), got).goWithScheduler(Schedulers.immediate());
        idle();
        Bitmap result = (Bitmap) got.value;
        // as wide as the longer of top and bottom, as tall as the longer of left and right
        assertEquals(802, result.getWidth(), 1);
        assertEquals(1055, result.getHeight(), 1);
        // Points 10 px in from each output corner must be on the light page (red 235) and not on
        // the dark background (red 40).
        for (int[] at : new int[][]{{10, 10}, {790, 10}, {10, 1045}, {790, 1045}}) {
            assertTrue(Color.red(result.getPixel(at[0], at[1])) > 200); // page, no background
        }

        // Medium resolution (the default) caps the longer side at 4096
        page.documentProcessInfo.userSelectRect = rect(0, 0, 5000, 0, 0, 500, 5000, 500);
        // Worked: 5000 x 500 scaled so the long side is 4096 gives 500 * 4096 / 5000 = 409.6,
        // hence 410 within 1.
        new PSTransformPageTask(page, Fixtures.pagePhoto(5000, 500), got).goWithScheduler(Schedulers.immediate());
        idle();
        result = (Bitmap) got.value;
        assertEquals(4096, result.getWidth());
        assertEquals(410, result.getHeight(), 1);
    }

    @Test
    public void estimateTellsADocumentFromAPhotoAndTheOriginalFilterGivesGray() throws Exception {
        // A 400 x 600 crop from (400,400) lies inside the drawn page and takes in six of its dark
        // bars: a light page with text lines.
        Bitmap document = Bitmap.createBitmap(skewedPagePhoto(), 400, 400, 400, 600);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // A smooth diagonal gradient from blue to orange, with no page-like structure, serves as
        // the photo case.
        paint.setShader(new LinearGradient(0, 0, 400, 300, Color.rgb(20, 40, 120), Color.rgb(230, 150, 40), Shader.TileMode.CLAMP));
        new Canvas(photo).drawPaint(paint);
        Got got = new Got();
        new PSEstimateImageTask(document, got).goWithScheduler(Schedulers.immediate());
        idle();
        assertEquals(PSGlobal.PSImageType.PSImageTypeDocumentImage, ((PSImageEstimationInfoBean) got.value).imageType);
        new PSEstimateImageTask(photo, got).goWithScheduler(Schedulers.immediate());
        idle();
        PSImageEstimationInfoBean info = (PSImageEstimationInfoBean) got.value;
        assertEquals(PSGlobal.PSImageType.PSImageTypePhotoImage, info.imageType);
        // The photo's estimated level range must be ordered, with the black point below the white
        // point.
        assertTrue(info.blackPoint < info.whitePoint);

        new PSOriginalFilterOperation(photo, kPSColorTypeGrayScale, got).goWithScheduler(Schedulers.immediate());
        idle();
        // Samples along the diagonal y = 3x/4, from (0,0) to (350,262), across the gradient; each
        // sample must have equal r, g and b.
        for (int x = 0; x < 400; x += 50) {
            int c = ((Bitmap) got.value).getPixel(x, x * 3 / 4);
            assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        }
    }

    @Test
    public void lightenStretchesTheBlackAndWhitePoints() throws Exception {
        Bitmap levels = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        // One row of three pixels: one at the black point, one between the points, and one at the
        // white point.
        levels.setPixels(new int[]{Color.rgb(50, 50, 50), Color.rgb(125, 80, 200), Color.rgb(200, 200, 200)}, 0, 3, 0, 0, 3, 1);
        Got got = new Got();
        // After the bitmap come the white point 200 and then the black point 50. The syncGo call
        // below follows the same order, passing 0 then 10 for a white point below the black point.
        new PSLightenFilterOperation(levels, 200, 50, kPSColorTypeColor, got).goWithScheduler(Schedulers.immediate());
        idle();
        Bitmap result = (Bitmap) got.value;
        assertEquals(Color.BLACK, result.getPixel(0, 0));
        // Worked: each channel maps to (v - 50) * 255 / 150, truncated. So 125 gives 127, 80 gives
        // 51, 200 gives 255 and 50 gives 0.
        assertEquals(Color.rgb(127, 51, 255), result.getPixel(1, 0));
        assertEquals(Color.WHITE, result.getPixel(2, 0));

        // a white point at or below the black point (a very dark sample) leaves the levels
        result = PSLightenFilterOperation.syncGo(levels, 0, 10, kPSColorTypeColor);
        assertEquals(Color.rgb(125, 80, 200), result.getPixel(1, 0));
    }

    @Test
    public void documentLevelsWhitenAShadedBackgroundLevelTwoMore() throws Exception {
        Bitmap shaded = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shaded);
        Paint paint = new Paint();
        // The background brightens left to right from 110 to 225, like a page lit from one side.
        paint.setShader(new LinearGradient(0, 0, 600, 0, Color.rgb(110, 110, 105), Color.rgb(225, 225, 220), Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
        Paint ink = new Paint();
        ink.setColor(Color.rgb(40, 40, 40));
        // Nine ink bars, 12 px tall and 60 px apart, start at y 250 and run from x 60 to 540. The
        // top 200 rows have no ink and serve as the background sample.
        for (int y = 250; y < 750; y += 60) canvas.drawRect(60, y, 540, y + 12, ink);
        // Mean of the untouched background band, the baseline that both levels must beat.
        double before = meanBrightness(shaded, 0, 0, 600, 200);

        double[] background = new double[3];
        for (int level = 1; level <= 2; level++) {
            Got got = new Got();
            PSGlobal.PSEnhanceType type = level == 1 ? PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 : PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
            new PSEnhanceDocumentOperation(shaded, type, kPSColorTypeGrayScale, got).goWithScheduler(Schedulers.immediate());
            idle();
            Bitmap result = (Bitmap) got.value;
            background[level] = meanBrightness(result, 0, 0, 600, 200);
            // Rows 252 to 260 lie inside the first bar (250 to 262), between x 100 and 500.
            assertTrue(meanBrightness(result, 100, 252, 500, 260) < 100); // the ink stays dark
            int c = result.getPixel(300, 100);
            assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        }
        // Level 1 must lift the background by more than 50 over the original, and level 2 must
        // lift it further than level 1.
        assertTrue(background[1] > before + 50);
        assertTrue(background[2] > background[1]);
    }

    @Test
    public void batchProcessesAnUnprocessedPageAndDropsOneWhoseOriginalIsGone() throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("batch", null);
        PSPage page = cameraPage(document);
        PSPage gone = cameraPage(document);
        // Deleting this page's original before the run makes it the dropped case. The delete must
        // succeed, or the case is never exercised.
        assertTrue(gone.absoluteOriginalImagePath().delete());
        Got got = new Got();
        BatchProcessTask task = new BatchProcessTask();
        task.setPages(Arrays.asList(page, gone));
        task.setListener(got);
        task.goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(got.done);
        assertNull(got.error);
        // Only the surviving page is reported as progress; the page without an original gets no
        // progress call and raises no error.
        assertEquals(Collections.singletonList(page), got.progress);

        List<PSPage> rows = DBService.sharedInstance().selectAllPageInDocument(document.documentID);
        // The dropped page's row is gone from the database, leaving only the processed page.
        assertEquals(1, rows.size());
        PSPage row = rows.get(0);
        assertTrue(row.isProcessCompleted);
        // the page drawn on the 400x600 photo is 240x420
        assertEquals(240, row.resultImageWidth, 6);
        assertEquals(420, row.resultImageHeight, 6);
        // The stored file size must equal the bytes on disk of the written result.
        assertEquals(row.resultFileSize, page.absoluteResultImagePath().length());
        Bitmap thumbnail = BitmapFactory.decodeFile(page.absoluteThumbnailImagePath().getAbsolutePath());
        assertEquals(480, thumbnail.getWidth());
        // The dropped page's storage folder is removed along with its row.
        assertFalse(gone.absoluteStoragePath().exists());
    }
}
