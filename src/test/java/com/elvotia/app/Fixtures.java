package com.elvotia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.task.io.PSCopyPageTask;
import com.elvotia.app.task.io.PSDeleteDocumentTask;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.task.io.PSMergeDocumentTask;
import com.elvotia.app.task.io.PSMoveItemTask;
import com.elvotia.app.task.io.PSMovePageTask;
import com.elvotia.app.task.io.PSStreamLoadingTask;
import com.elvotia.app.util.PSException;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: pages made as the camera path makes them, and task outcomes. */
public class Fixtures {

    /** Records what a task reports to its listener. */
    public static class Outcome implements PSCopyPageTask.PSCopyPageTaskListenner, PSMovePageTask.PSMovePageTaskListenner,
            PSMoveItemTask.PSMoveItemTaskListenner, PSMergeDocumentTask.PSMergeDocumentTaskListenner,
            PSDeletePageTask.PSDeletePageTaskListenner, PSDeleteDocumentTask.PSDeleteDocumentTaskListenner,
            PSStreamLoadingTask.PSStreamLoadingTaskListenner, PatchTask.PatchTaskListener {
        public boolean succeeded;
        public PSException error;

        public void onSucceed() {
            succeeded = true;
        }

        public void onFailed(PSException ex) {
            error = ex;
        }
    }

    /** Runs what the tasks posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A light page with dark text lines on a darker background, as a phone photographs one. */
    public static Bitmap pagePhoto(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 230));
        canvas.drawRect(width * 0.2f, height * 0.15f, width * 0.8f, height * 0.85f, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        for (float y = height * 0.25f; y < height * 0.75f; y += height * 0.08f) {
            canvas.drawRect(width * 0.28f, y, width * 0.72f, y + height * 0.02f, paint);
        }
        return bitmap;
    }

    /** A heading in a large font above lines of body text. */
    public static Bitmap printedWords(String heading, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(1200, 100 * lines.length + 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(150);
        canvas.drawText(heading, 40, 200, paint);
        paint.setTextSize(60);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 320 + 100 * i, paint);
        return bitmap;
    }

    /** Presses the latest dialog's OK, having picked a list item first if one is given. */
    public static void answer(int choice) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (choice >= 0) dialog.setSelectedIndex(choice);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Taps the button that opens a popup menu, then the popup's item. */
    public static void choose(View button, int itemId) {
        button.performClick();
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    public static void writeJpeg(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A page added as the camera path adds it: prepare, the camera writes the original, confirm. */
    public static PSPage cameraPage(PSDocument document) throws Exception {
        PSPage page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
        writeJpeg(pagePhoto(400, 600), page.absoluteOriginalImagePath());
        PSPersistenceService.sharedInstance().comfirmedToPersistPage(page);
        Thread.sleep(2); // page folders are named by the millisecond
        return page;
    }
}
