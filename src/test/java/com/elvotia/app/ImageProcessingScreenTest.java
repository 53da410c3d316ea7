/*
 * Drives the image processing screen under Robolectric through its crop step, its filter step and
 * the saving of each page. Pages come from the camera path in Fixtures, and the activity starts
 * with them in a "pageList" extra. The screen's work runs on rx threads, so after every start or
 * click a loop idles the main looper until the progress dialog has closed. Assertions read the
 * current fragment's state and render views into bitmaps to check pixels, placing points of the
 * 400 x 600 original through the crop view's drawable scale and image matrix.
 */
package com.elvotia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvotia.app.activity.CropFragment;
import com.elvotia.app.activity.FilterFragment;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static com.elvotia.app.Fixtures.cameraPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingScreenTest {
    private ImageProcessingActivity activity;
    /**
     * Kept so a test can recreate the activity through the same controller.
     */
    private ActivityController<ImageProcessingActivity> controller;

    /** Starts the screen with the intent DocumentActivity builds and waits for the border. */
    private void start(PSPage... pages) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageProcessingActivity.class);
        intent.putParcelableArrayListExtra("pageList", new ArrayList<>(Arrays.asList(pages)));
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before waiting.
        controller = Robolectric.buildActivity(ImageProcessingActivity.class, intent).setup();
        activity = controller.get();
        waitUntilDone();
    }

    /** Runs the main looper until the screen's progress dialog is gone (tasks run on rx threads). */
    private void waitUntilDone() throws Exception {
        // Polls every 50 ms for up to 30 seconds; the looper is idled on each pass so main-thread
        // posts from background work get to run.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Done when no dialog has been shown or the latest one is hidden.
            if (dialog == null || !dialog.isShowing()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    private Fragment step() {
        // The fragment now in the container, CropFragment or FilterFragment, tells which step the
        // screen is on.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        waitUntilDone();
    }

    private static Bitmap draw(View view) {
        // Sized to the view's laid-out dimensions, so the view must already have a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** An original-image point as the crop view shows it. */
    private static float[] onView(CropFragment.PageAdjustView view, PSPoint p) {
        // The view's drawable may be a scaled copy of the 400-pixel-wide original. For example, a
        // 200-pixel-wide drawable gives a scale of 0.5, mapping (80, 90) to (40, 45) before the
        // image matrix moves it into view coordinates.
        float scale = (float) view.getDrawable().getIntrinsicWidth() / 400;
        float[] xy = {p.x * scale, p.y * scale};
        view.getImageMatrix().mapPoints(xy);
        return xy;
    }

    private static boolean frameNear(Bitmap shot, float[] xy) {
        // Searches a 7 x 7 neighbourhood, clamped to the bitmap, for a pixel strongly green with
        // little red, which is how the drawn frame is recognized; the first match ends the search.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                int x = Math.max(0, Math.min(shot.getWidth() - 1, (int) xy[0] + dx));
                int c = shot.getPixel(x, Math.max(0, Math.min(shot.getHeight() - 1, (int) xy[1] + dy)));
                if (Color.green(c) > 150 && Color.red(c) < 100) return true;
            }
        }
        return false;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void cropStepShowsTheDetectedFrameWhichCanBeDraggedRotatedAndFittedToTheImage() throws Exception {
        PSPage page = cameraPage(PSPersistenceService.sharedInstance().persistNewDocument("crop step", null));
        start(page);
        CropFragment crop = (CropFragment) step();
        CropFragment.PageAdjustView view = crop.pageAdjustView;
        // the photo's page lies at 20-80 % of 400 px across and 15-85 % of 600 px down
        PSPoint topLeft = crop.page.documentProcessInfo.autoDetectRect.topLeft;
        // The detected corner should match the photo's page: 20 % of 400 = 80 and 15 % of 600 =
        // 90, within 6 pixels.
        assertEquals(80, topLeft.x, 6);
        assertEquals(90, topLeft.y, 6);
        float[] corner = onView(view, topLeft);
        Bitmap shot = draw(view);
        assertTrue(frameNear(shot, corner));
        float[] background = onView(view, new PSPoint(20, 20));
        float[] margin = onView(view, new PSPoint(100, 120));
        // (20, 20) lies in the dark background, drawn with red 40; (100, 120) lies inside the
        // light page (red 235), which spans 80..320 by 90..510.
        assertTrue(Color.red(shot.getPixel((int) background[0], (int) background[1])) < 80);
        assertTrue(Color.red(shot.getPixel((int) margin[0], (int) margin[1])) > 200);

        // Drags the detected corner by 20 view pixels right and 10 down; saveChange then writes
        // the view's edit into the page's process info so it can be read.
        touch(view, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        touch(view, MotionEvent.ACTION_MOVE, corner[0] + 20, corner[1] + 10);
        touch(view, MotionEvent.ACTION_UP, corner[0] + 20, corner[1] + 10);
        crop.saveChange();
        PSPoint moved = crop.page.documentProcessInfo.userSelectRect.topLeft;
        // The view-pixel width of the whole 400-pixel original. Moves are converted back by
        // multiplying by 400 / scale; with scale 200, for example, 20 view pixels become 40
        // original pixels.
        float scale = onView(view, new PSPoint(400, 0))[0] - onView(view, new PSPoint(0, 0))[0];
        assertEquals(topLeft.x + 20 * 400 / scale, moved.x, 3);
        assertEquals(topLeft.y + 10 * 400 / scale, moved.y, 3);

        click(R.id.btn_rotate_right);
        // One right turn gives 90 degrees on the view.
        assertEquals(90, view.getRotation(), 0);
        click(R.id.btn_rotate_left);
        click(R.id.btn_rotate_left);
        crop.saveChange();
        // Two left turns from 90 reach -90, which is stored as 270; the right turn after that
        // returns the view to 0.
        assertEquals(270, crop.page.documentProcessInfo.userRotateDegree, 0);
        click(R.id.btn_rotate_right);

        // After the mode button, its label reads PROCESSING_ADJUSTABLE. A drag starting at the
        // image's own corner leaves the frame there, no longer at the dragged corner, and saving
        // marks the page fitted to the image.
        click(R.id.btn_select_mode);
        assertEquals(activity.getString(R.string.PROCESSING_ADJUSTABLE), ((TextView) activity.findViewById(R.id.btn_select_mode)).getText());
        float[] imageCorner = onView(view, new PSPoint(0, 0));
        touch(view, MotionEvent.ACTION_DOWN, imageCorner[0] + 2, imageCorner[1] + 2);
        touch(view, MotionEvent.ACTION_MOVE, imageCorner[0] + 40, imageCorner[1] + 40);
        touch(view, MotionEvent.ACTION_UP, imageCorner[0] + 40, imageCorner[1] + 40);
        shot = draw(view);
        assertTrue(frameNear(shot, imageCorner));
        assertFalse(frameNear(shot, onView(view, moved)));
        crop.saveChange();
        assertTrue(crop.page.documentProcessInfo.fixToFitImage);
    }

    @Test
    public void nextGivesThePerspectiveCorrectedPageAndEachFilterShowsItsResult() throws Exception {
        PSPage page = cameraPage(PSPersistenceService.sharedInstance().persistNewDocument("filter step", null));
        start(page);
        click(R.id.btn_next);
        FilterFragment filter = (FilterFragment) step();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_bar).getVisibility());
        // auto enhance chose a filter; the crop is the page only, about 240 x 420
        Bitmap result = filter.resultImage;
        // The crop keeps only the page: 320 - 80 = 240 wide and 510 - 90 = 420 tall, within 8
        // pixels.
        assertEquals(240, result.getWidth(), 8);
        assertEquals(420, result.getHeight(), 8);
        // The corner pixel comes from the light page and not from the dark background, whichever
        // filter auto enhance chose.
        assertTrue(Color.red(result.getPixel(3, 3)) > 150);

        View view = activity.findViewById(R.id.filterImageView);
        Bitmap previous = null;
        // Each filter must change the result. On the first pass previous is null, and sameAs(null)
        // is false. A copy is kept so the next comparison uses these pixels.
        for (int id : new int[] {R.id.btn_original, R.id.btn_lighten, R.id.btn_document1, R.id.btn_document2}) {
            click(id);
            result = filter.resultImage;
            assertFalse(result.sameAs(previous));
            Bitmap shown = draw(view);
            // The view shows the result: its centre pixel matches the result's centre pixel.
            assertEquals(result.getPixel(result.getWidth() / 2, result.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
            previous = result.copy(Bitmap.Config.ARGB_8888, false);
        }

        click(R.id.btn_original);
        if (filter.getColorType() != PSGlobal.PSColorType.kPSColorTypeColor) click(R.id.btn_color_mode);
        int c = filter.resultImage.getPixel(3, 3);
        // The page fill is (235, 235, 230), so in colour mode with the original filter, blue stays
        // more than 2 below red.
        assertTrue(Color.blue(c) < Color.red(c) - 2);
        click(R.id.btn_color_mode);
        // One press switches to grayscale, where all three channels are equal and the button then
        // offers PROCESSING_COLOR; a second press returns to colour.
        assertEquals(PSGlobal.PSColorType.kPSColorTypeGrayScale, filter.getColorType());
        c = filter.resultImage.getPixel(3, 3);
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        assertEquals(activity.getString(R.string.PROCESSING_COLOR), ((TextView) activity.findViewById(R.id.btn_color_mode)).getText());
        click(R.id.btn_color_mode);
        assertEquals(PSGlobal.PSColorType.kPSColorTypeColor, filter.getColorType());
    }

    @Test
    public void theFilterStepKeepsItsImagesWhenTheScreenIsRecreated() throws Exception {
        start(cameraPage(PSPersistenceService.sharedInstance().persistNewDocument("filter recreate", null)));
        click(R.id.btn_next);
        int width = ((FilterFragment) step()).resultImage.getWidth();
        // Recreating rebuilds the activity, so the fresh instance and its fragment are read again
        // after its work finishes.
        activity = controller.recreate().get();
        waitUntilDone();
        assertEquals(width, ((FilterFragment) step()).resultImage.getWidth());
    }

    @Test
    public void aPageWhoseOriginalIsGoneOnlyShowsTheError() throws Exception {
        PSPage page = cameraPage(PSPersistenceService.sharedInstance().persistNewDocument("original gone", null));
        // With the original deleted, starting the screen must show the error alert.
        assertTrue(page.absoluteOriginalImagePath().delete());
        start(page);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void savingEachPageWritesItsResultAndAfterTheLastTheScreenFinishesWithOk() throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("save pages", null);
        PSPage first = cameraPage(document);
        PSPage second = cameraPage(document);
        start(first, second);
        click(R.id.btn_next);
        // Saving the first page writes its result file and moves the screen to the second page's
        // crop step, titled "Page 2 / 2".
        click(R.id.btn_save);
        assertTrue(first.absoluteResultImagePath().length() > 0);
        assertEquals(second.pageID, ((CropFragment) step()).page.pageID);
        assertEquals("Page 2 / 2", activity.getSupportActionBar().getTitle());
        click(R.id.btn_next);
        click(R.id.btn_save);
        // Saving the last page finishes the screen with RESULT_OK, and every stored page is marked
        // as processed.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        for (PSPage page : DBService.sharedInstance().selectAllPageInDocument(document.documentID)) {
            assertTrue(page.isProcessCompleted);
            // the thumbnail is a square from the middle: the camera's showed the dark background at its edge
            Bitmap thumbnail = BitmapFactory.decodeFile(page.absoluteThumbnailImagePath().getPath());
            // A red value above 150 means the light page (red 235), not the background (red 40).
            assertTrue(Color.red(thumbnail.getPixel(2, 2)) > 150);
        }
    }
}
