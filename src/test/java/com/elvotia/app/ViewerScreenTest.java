/*
 * Robolectric tests for the page viewer, started with a persisted document in its intent and the
 * index of the page to show. Each test builds a document whose pages have stored result images,
 * then checks what the screen shows (size of the displayed bitmap, toasts, dialogs, panel state)
 * and what the database holds afterwards, read back through DBService. The pager and the sliding
 * note panel only move as frames are drawn, so await keeps idling the main looper and drawing the
 * decor view until a condition holds. MediaStoreRows records rows inserted for the gallery save,
 * and PrintQueue shadows PrintManager to capture the print adapter so the test can write its
 * output and count the PDF pages.
 */
package com.elvotia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.activity.ViewPagerActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareObject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.elvotia.app.Fixtures.answer;
import static com.elvotia.app.Fixtures.choose;
import static com.elvotia.app.Fixtures.idle;
import static com.elvotia.app.Fixtures.printedWords;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeIntent;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page viewer, started as DocumentActivity starts it ("document", "page_index") on processed pages. */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreenTest {
    /**
     * Set by document(); every helper that reads the database filters by its documentID.
     */
    private PSDocument document;
    /**
     * One entry per bitmap passed to document(), in the same order, so pages.get(i) is the page
     * the pager shows at position i.
     */
    private List<PSPage> pages = new ArrayList<>();
    /**
     * Set by start and replaced after recreate, because later lookups must reach the new instance.
     */
    private ViewPagerActivity activity;

    /** The phone's media store as an app targeting SDK 22 meets it: it takes rows by file path. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Every inserted ContentValues is kept, and the returned uri carries the new row count as
         * its id, so the first insert gets id 1. Query, type, delete and update do nothing.
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A document whose pages were processed from the given result images. */
    private void document(String title, Bitmap... results) throws Exception {
        // Each bitmap becomes one page whose result image is stored through the persistence
        // service, as processing would leave it.
        document = PSPersistenceService.sharedInstance().persistNewDocument(title, null);
        for (Bitmap result : results) {
            PSPage page = Fixtures.cameraPage(document);
            PSPersistenceService.sharedInstance().persistFinalImage(result, page);
            pages.add(page);
        }
    }

    /**
     * The document travels as an intent extra and "page_index" selects the first page shown. The
     * controller is returned so a test can recreate the activity.
     */
    private ActivityController<ViewPagerActivity> start(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class);
        intent.putExtra("document", document);
        intent.putExtra("page_index", index);
        ActivityController<ViewPagerActivity> controller = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return controller;
    }

    /**
     * Runs the main looper and draws frames (the host draws none, and the pager and the panel
     * slide on draw) until the screen shows the result of what it started.
     */
    private void await(Callable<Boolean> done) throws Exception {
        // Each round sleeps 20 ms of real time, advances the looper clock by 20 ms and draws one
        // frame, for at most 300 rounds. Work that only happens on draw, such as paging and panel
        // slides, can finish this way; if the condition still fails after the loop, the final
        // assert fails the test.
        View screen = activity.getWindow().getDecorView();
        // The canvas only gives draw() a target the size of the screen; what is drawn into it is
        // never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(canvas);
        }
        assertTrue(done.call());
    }

    /**
     * Reads the page back from the database by pageID, so changes made by the screen are checked
     * where they are stored. Returns null when the row is gone, which the delete test relies on.
     */
    private PSPage stored(PSPage page) throws Exception {
        for (PSPage row : DBService.sharedInstance().selectAllPageInDocument(document.documentID)) {
            if (row.pageID == page.pageID) return row;
        }
        return null;
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The size of the image the current page's fragment shows. */
    private String shownSize() {
        // The pager keeps neighbouring pages attached, so the current one is the child whose left
        // edge equals the scroll offset. For example, with a 480-pixel-wide pager on position 1,
        // that is the child at left 480.
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) child.findViewById(R.id.imageView)).getDrawable()).getBitmap();
                return bitmap.getWidth() + "x" + bitmap.getHeight();
            }
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Counts shown dialogs that carry an item list, meaning choice dialogs; the OCR test uses it
     * to prove the language was asked only once.
     */
    private static int choiceDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (((MaterialDialog) dialog).getItems() != null) count++;
        }
        return count;
    }

    /**
     * Picks the given entry from the menu behind the more button.
     */
    private void more(int id) {
        choose(activity.findViewById(R.id.btn_more), id);
    }

    private SlidingUpPanelLayout.PanelState panel() {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState();
    }

    private String panelText() {
        return ((EditText) activity.findViewById(R.id.editText)).getText().toString();
    }

    /**
     * The toast numbers pages from one, so starting at index 1 of three pages shows "2 / 3".
     */
    @Test
    public void swipingShowsEachPageAndItsNumberAndTheTitleDialogStoresTheTitle() throws Exception {
        document("viewer swipe", Fixtures.pagePhoto(300, 400), Fixtures.pagePhoto(400, 300), Fixtures.pagePhoto(320, 480));
        start(1);
        assertEquals("2 / 3", ShadowToast.getTextOfLatestToast());
        assertEquals("400x300", shownSize());

        ViewPager pager = pager();
        pager.beginFakeDrag();
        // A drag to the left of 60% of the pager width, more than half a page, so the pager
        // settles on the next page when the drag ends.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        await(() -> "320x480".equals(shownSize()));
        assertEquals("3 / 3", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.toolbar).performClick();
        dialog().getInputEditText().setText("Receipt March");
        answer(-1);
        // The title belongs to the page shown, the third one, and also appears in the toolbar.
        assertEquals("Receipt March", stored(pages.get(2)).title);
        assertEquals("Receipt March", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void aNoteTypedAndDoneIsStoredAndCancelLeavesIt() throws Exception {
        document("viewer note", Fixtures.pagePhoto(300, 400));
        start(0);
        click(R.id.btn_note);
        await(() -> panel() == SlidingUpPanelLayout.PanelState.EXPANDED);
        // Opening the note panel focuses the text field.
        assertTrue(activity.findViewById(R.id.editText).hasFocus());
        ((EditText) activity.findViewById(R.id.editText)).setText("call the bank");
        // Done stores the text at once and then slides the panel away; cancel, below, slides it
        // away without storing.
        click(R.id.btn_done);
        assertEquals("call the bank", stored(pages.get(0)).note);
        await(() -> panel() == SlidingUpPanelLayout.PanelState.HIDDEN);

        click(R.id.btn_note);
        await(() -> panel() == SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals("call the bank", panelText());
        ((EditText) activity.findViewById(R.id.editText)).setText("something else");
        click(R.id.btn_cancel);
        assertEquals("call the bank", stored(pages.get(0)).note);
        await(() -> panel() == SlidingUpPanelLayout.PanelState.HIDDEN);

        // Back with the panel open saves as done does, and stays on the screen.
        click(R.id.btn_note);
        await(() -> panel() == SlidingUpPanelLayout.PanelState.EXPANDED);
        ((EditText) activity.findViewById(R.id.editText)).setText("bank called");
        activity.onBackPressed();
        assertEquals("bank called", stored(pages.get(0)).note);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theViewerKeepsItsPagesWhenItIsRecreated() throws Exception {
        document("viewer recreate", Fixtures.pagePhoto(300, 400), Fixtures.pagePhoto(400, 300));
        ActivityController<ViewPagerActivity> controller = start(1);
        // Deleting page 2 of 2 leaves one page, which recreation must keep instead of reloading
        // the deleted page.
        shadowOf(activity).clickMenuItem(R.id.nav_delete);
        answer(-1);
        await(() -> pager().getAdapter().getCount() == 1);
        // After recreation the pager still has one page, and it shows the remaining page, the
        // 300x400 one.
        activity = controller.recreate().get();
        idle();
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals("300x400", shownSize());
    }

    @Test
    public void editWithoutTheOriginalAndPrintWithoutNetworkOnlyTellTheUser() throws Exception {
        document("viewer refusals", Fixtures.pagePhoto(300, 400));
        // Deleting the original image beforehand makes edit show the not-found dialog instead of
        // starting processing.
        assertTrue(pages.get(0).absoluteOriginalImagePath().delete());
        start(0);
        shadowOf(activity).clickMenuItem(R.id.nav_edit);
        assertEquals(PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND), dialog().getContentView().getText().toString());
        // With no active network, print only shows a toast, and no activity is started.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        more(R.id.nav_print);
        assertEquals(PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ocrAsksTheLanguageOnceThenRecognisesStoresAndShowsThePrintedWords() throws Exception {
        // An empty OCR language makes the first OCR run ask for one; the choice is stored, so the
        // second run asks nothing and only one choice dialog has been shown by the check below.
        PSSettings.sharedInstance().ocrLanguage = "";
        document("viewer ocr", printedWords("HELLO WORLD"), printedWords("PAPER SCANNER"));
        start(0);
        click(R.id.btn_ocr);
        answer(2);
        assertEquals("de", PSSettings.sharedInstance().ocrLanguage);
        await(() -> panel() == SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals("HELLO WORLD", panelText().trim());
        assertEquals("HELLO WORLD", stored(pages.get(0)).ocr.trim());
        click(R.id.btn_done);
        await(() -> panel() == SlidingUpPanelLayout.PanelState.HIDDEN);

        // Jumps to page 2 without the scroll animation.
        pager().setCurrentItem(1, false);
        idle();
        click(R.id.btn_ocr);
        assertEquals(1, choiceDialogs());
        await(() -> panel() == SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals("PAPER SCANNER", stored(pages.get(1)).ocr.trim());
    }

    @Test
    public void editStartsProcessingWithThisPageAndShowsTheNewResult() throws Exception {
        document("viewer edit", Fixtures.pagePhoto(300, 400), Fixtures.pagePhoto(400, 300));
        start(1);
        shadowOf(activity).clickMenuItem(R.id.nav_edit);
        // Edit starts processing for a result and sends a "pageList" holding just the current
        // page.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageProcessingActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<PSPage> sent = started.getParcelableArrayListExtra("pageList");
        assertEquals(1, sent.size());
        assertEquals(pages.get(1).pageID, sent.get(0).pageID);

        // A new result image is stored before RESULT_OK is delivered, so the 500x250 size the
        // viewer then shows proves it reloaded the page.
        PSPersistenceService.sharedInstance().persistFinalImage(Fixtures.pagePhoto(500, 250), pages.get(1));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        idle();
        assertEquals("500x250", shownSize());
    }

    @Test
    public void deleteRemovesThePageAndTheViewerClosesAfterTheLast() throws Exception {
        document("viewer delete", Fixtures.pagePhoto(300, 400), Fixtures.pagePhoto(400, 300));
        start(0);
        shadowOf(activity).clickMenuItem(R.id.nav_delete);
        answer(-1);
        await(() -> pager().getAdapter().getCount() == 1);
        // Deleting removes the database row and the page's stored files, and the next page moves
        // into view. The confirmation dialog is already closed by then.
        assertNull(stored(pages.get(0)));
        assertFalse(pages.get(0).absoluteStoragePath().exists());
        assertNotNull(stored(pages.get(1)));
        assertEquals("400x300", shownSize());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.nav_delete);
        answer(-1);
        // Deleting the last remaining page finishes the viewer.
        await(() -> activity.isFinishing());
        assertNull(stored(pages.get(1)));
    }

    /** Plays the share screen: the user picks a file type and the app it goes to. */
    private PSShareObject share(PSGlobal.PSShareType type, PSGlobal.PSShareFileType fileType, Intent shareIntent) {
        // Checks that ShareActivity was started for a result with only the current page (index 1).
        // It then sets the type and actual size the user would choose on the shared object and
        // returns OK with the given share intent, which is null when saving to storage.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        PSShareObject shareObject = ShareActivity.shareObject;
        assertEquals(type, shareObject.shareType);
        assertEquals(1, shareObject.shareDocumentBeanList.get(0).pageList.size());
        assertEquals(pages.get(1).pageID, shareObject.shareDocumentBeanList.get(0).pageList.get(0).pageID);
        shareObject.shareFileType = fileType;
        shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("shareIntent", shareIntent));
        idle();
        return shareObject;
    }

    private File handedOn(String type) throws Exception {
        // Waits until the viewer starts its next activity, then checks the MIME type and that the
        // file named by EXTRA_STREAM is not empty.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type, sent.getType());
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.length() > 0);
        return file;
    }

    /**
     * PrintQueue replaces PrintManager's print for this test only.
     */
    @Test
    @Config(shadows = PrintQueue.class)
    public void shareEmailStorageGalleryAndPrintTakeThisPageAlone() throws Exception {
        document("viewer share", Fixtures.pagePhoto(300, 400), Fixtures.pagePhoto(400, 300));
        start(1);
        click(R.id.btn_share);
        share(kPSShareTypeIntent, PSGlobal.PSShareFileType.kPSShareFileTypeJPG, new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        // A JPG share hands on a .jpg file as image/jpeg.
        assertTrue(handedOn("image/jpeg").getName().endsWith(".jpg"));

        more(R.id.nav_send_email);
        share(kPSShareTypeEmailToMySelf, PSGlobal.PSShareFileType.kPSShareFileTypePDF, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        // Emailing to oneself hands on the PDF as message/rfc822.
        assertTrue(handedOn("message/rfc822").getName().endsWith(".pdf"));

        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "viewer saved");
        // The storage folder is set directly in settings, under the cache directory. The toast
        // names the folder, and exactly one file is written there.
        PSSettings.sharedInstance().pathForSaveToStorageFolder = folder.getAbsolutePath();
        more(R.id.nav_save_to_storage);
        share(kPSShareTypeSaveToDisk, PSGlobal.PSShareFileType.kPSShareFileTypeJPG, null);
        await(() -> ("Saved to folder " + folder.getName()).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, folder.list().length);

        MediaStoreRows mediaStore = new MediaStoreRows();
        // Registering under the media store authority routes the gallery save's insert to this
        // recorder.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        more(R.id.nav_save_gallery);
        answer(-1);
        await(() -> PSGlobal.PSLocalizedString(R.string.PAGE_SAVE_TO_GALLERY).equals(ShadowToast.getTextOfLatestToast()));
        // The DATA column holds the saved file's path, which lies in a folder named after the app
        // inside the public Pictures directory.
        File jpg = new File(mediaStore.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals(1, mediaStore.rows.size());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PSGlobal.PS_APP_DISPLAY_NAME), jpg.getParentFile());
        assertTrue(jpg.getName().endsWith(".jpg") && jpg.length() > 0);

        more(R.id.nav_print); // the host's network is connected
        await(() -> PrintQueue.adapter != null);
        File printed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed.pdf");
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // onWrite writes the printed document into the file; the empty callback ignores the
            // outcome, and the file is then checked for exactly one PDF page.
            PrintQueue.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
        }
        try (PDDocument pdf = Loader.loadPDF(printed)) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    /** The phone's print service: it takes the job and writes the document where the printer asks. */
    @Implements(PrintManager.class)
    public static class PrintQueue {
        /**
         * Static, so the test can read the captured adapter without holding the shadow instance.
         */
        static PrintDocumentAdapter adapter;

        /**
         * Only keeps the adapter and returns no job, so nothing is actually printed.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }
}
