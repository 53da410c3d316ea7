/*
 * Robolectric tests that drive DocumentActivity through taps, menu items and activity results,
 * then check the pages and documents stored through DBService, the intents the screen starts, its
 * toasts and the files it writes. PhoneMedia answers content-resolver calls on the MediaStore
 * authority from an in-memory SQLite table, so gallery photos, camera scans and saved images all
 * become rows the tests can read back. setUp registers that provider and a resolvable camera
 * activity, and swaps the Rx computation and IO schedulers for immediate ones so background work
 * has finished when idle() returns. The static helpers start screens, play touches and pull
 * results, and each test combines them in the order the screen expects.
 */
package com.elvotia.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.DocumentPickerActivity;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.PdfSettingsActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.activity.ViewPagerActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.imagepicker.model.ImageEntry;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.FileUtil;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static com.elvotia.app.Fixtures.answer;
import static com.elvotia.app.Fixtures.cameraPage;
import static com.elvotia.app.Fixtures.choose;
import static com.elvotia.app.Fixtures.idle;
import static com.elvotia.app.Fixtures.pagePhoto;
import static com.elvotia.app.Fixtures.writeJpeg;
import static com.elvotia.app.activity.DocumentActivity.PSDocumentPickerControllerMode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The document screen (DocumentActivity) and the screens it starts: gallery picker, document picker, PDF settings. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreenTest {

    /** The phone's media store: image rows, queried and sorted as asked; a file scan adds a row. */
    public static class PhoneMedia extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens a database that lives only in memory. setUp builds a
         * new provider for each test, so every test starts with an empty images table, and the row
         * counts checked later depend on that.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            // The columns are the MediaStore names the tests write and the picker sorts on. An
            // integer primary key makes _id the rowid that insert returns.
            db.execSQL("create table images (_id integer primary key, _data text, bucket_id integer, bucket_display_name text, date_modified integer, mime_type text)");
            return true;
        }

        /**
         * The uri is ignored. The projection, selection, arguments and sort order pass straight to
         * SQLite, so the picker's own ordering, such as newest first by date_modified, is applied
         * as it asks.
         */
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return db.query("images", projection, where, args, null, null, order); }

        /**
         * Appends the new row id to the given uri, so the last path segment is the _id the camera
         * test looks up. SQLite's insert gives -1 on failure, which would end the uri in "-1".
         */
        public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "" + db.insert("images", null, values)); }

        /**
         * The method name and extras are ignored, so every call adds one row whose DATA is the
         * given path. The row's content uri comes back under EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) { // the scan asked for when the camera starts
            ContentValues row = new ContentValues();
            row.put(Media.DATA, path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(Media.EXTERNAL_CONTENT_URI, row));
            return out;
        }

        public String getType(Uri uri) { return null; }

        /**
         * Delete and update leave the table unchanged and report zero affected rows.
         */
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A shared singleton, used to create the documents each test works on.
     */
    private final PSPersistenceService persistence = PSPersistenceService.sharedInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp rather than at declaration, so it is read only after the Robolectric
     * application exists for the test.
     */
    private DBService db;

    @Before
    public void setUp() throws Exception {
        db = DBService.sharedInstance();
        // Registering under MediaStore.AUTHORITY routes every resolver call on
        // Media.EXTERNAL_CONTENT_URI, including the screen's own, to PhoneMedia.
        Robolectric.buildContentProvider(PhoneMedia.class).create(MediaStore.AUTHORITY);
        // A minimal ResolveInfo, registered on the next lines for ACTION_IMAGE_CAPTURE, so that
        // resolving an image-capture intent finds an activity in the package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.phone.camera";
        camera.activityInfo.name = "com.phone.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // With immediate schedulers, work subscribed on computation or IO runs on the subscribing
        // thread. Results are then in place by the time idle() returns and the assertions run.
        RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate());
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    }

    @After
    public void tearDown() {
        // Clears both scheduler hooks so they do not carry over into other tests in the same JVM.
        RxJavaHooks.reset();
    }

    /** The document screen started as MainActivity starts it. */
    private static DocumentActivity open(PSDocument document, String search, DocumentActivity.PSDocumentPickerControllerMode mode) {
        // The screen reads three extras: the picker mode, the document and an optional search
        // string. Null is passed for the search when a test has none.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class)
                .putExtra("picker_mode", mode).putExtra("document", document).putExtra("search_string", search);
        // setup() takes the activity through create, start, resume and onto the screen. idle()
        // then runs the work the screen has posted, such as loading the page grid.
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        // DocumentActivity and DocumentPickerActivity both use this view id for their list, so the
        // helper serves both.
        return activity.findViewById(R.id.my_recycler_view);
    }

    private static String title(AppCompatActivity activity) {
        // Throws if the activity has no support action bar or no title set.
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** A finger on a list cell, held for the given time and lifted (RecyclerItemClickListener's tap or long press). */
    private static void touch(RecyclerView list, int position, long holdMillis) {
        // findViewHolderForAdapterPosition returns null for cells that are not laid out, so the
        // list scrolls first and is laid out by idle() before the lookup.
        list.scrollToPosition(position);
        idle();
        View cell = list.findViewHolderForAdapterPosition(position).itemView;
        // getX and getY are relative to the parent, so the point is the cell's centre in the
        // list's coordinates, the space dispatchTouchEvent expects.
        float x = cell.getX() + cell.getWidth() / 2f, y = cell.getY() + cell.getHeight() / 2f;
        // Both events share one down time, so the pair reads as one gesture. Advancing the main
        // looper by the hold lets delayed long-press callbacks fire before the finger lifts: 0
        // gives a tap, and 650 in the delete test gives a long press.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The picker's cells take plain clicks. */
    private static void click(RecyclerView grid, int position) {
        // performClick runs the cell's click listener directly, with no touch events.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void more(DocumentActivity activity, int itemId) {
        // The overflow button is passed with the wanted item id to Fixtures.choose.
        choose(activity.findViewById(R.id.btn_more1), itemId);
    }

    /** DocumentPickerActivity started with the screen's request, the named document tapped: its result. */
    private static Intent pickDocument(Intent request, String title) {
        DocumentPickerActivity picker = Robolectric.buildActivity(DocumentPickerActivity.class, request).setup().get();
        idle();
        // The cast exposes getItem, whose document title is matched against the wanted name.
        DocumentPickerActivity.MyAdapter rows = (DocumentPickerActivity.MyAdapter) grid(picker).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Every row with a matching title is touched. If none matches, no result is set and
            // the RESULT_OK assertion below fails.
            if (rows.getItem(i).document.documentTitle.equals(title)) touch(grid(picker), i, 0);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** The document a copy or move to a new document has just made. */
    private PSDocument newestDocument() {
        // An empty search string lists every document. The highest documentID counts as the
        // newest, and get() throws if no document exists.
        return db.selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, "").stream()
                .map(bean -> bean.document).max(Comparator.comparingInt(document -> document.documentID)).get();
    }

    /** The PDF in the newest share folder (where print writes it). */
    private static File printedPdf() {
        // Share folder names are parsed as longs, and the largest number is taken. A folder name
        // that is not a number makes parseLong throw, and a missing root makes listFiles return
        // null.
        File latest = Arrays.stream(FileUtil.pathForRootShareFolder().listFiles()).max(Comparator.comparingLong(folder -> Long.parseLong(folder.getName()))).get();
        // The first PDF in that folder is taken. Index 0 throws if the folder has none.
        return latest.listFiles((dir, name) -> name.endsWith(".pdf"))[0];
    }

    private static int pdfPages(File pdf) throws Exception {
        // try-with-resources closes the loaded PDF after its pages are counted.
        try (PDDocument read = Loader.loadPDF(pdf)) {
            return read.getNumberOfPages();
        }
    }

    /** The screen's request to ImageProcessingActivity ("pageList": the pages to process). */
    private static Intent processingStarted(DocumentActivity activity) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call checks a new start, and a call with nothing queued returns null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageProcessingActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A photo in the phone's gallery: its file and its MediaStore row. */
    private File galleryImage(String album, long bucketId, long modified) throws Exception {
        // The name joins album and modified time, for example "Camera100.jpg", so two photos in
        // one album need different times.
        File file = new File(app.getFilesDir(), album + modified + ".jpg");
        writeJpeg(pagePhoto(300, 400), file);
        ContentValues row = new ContentValues();
        row.put(Media.DATA, file.getPath());
        // The bucket id groups photos into albums, and the display name labels them. Both come
        // from the arguments.
        row.put(Media.BUCKET_ID, bucketId);
        row.put(Media.BUCKET_DISPLAY_NAME, album);
        row.put(Media.DATE_MODIFIED, modified);
        // The insert goes to PhoneMedia, so the picker finds this photo when it queries the media
        // store.
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** A camera page that has been through processing (result.jpg, thumbnail, row marked). */
    private static PSPage processedPage(PSDocument document) throws Exception {
        // The page starts as a camera page. A new process info is attached before
        // PSSaveResultImageTask.syncGo writes its result image, which is taken from a 200 by 300
        // pagePhoto.
        PSPage page = cameraPage(document);
        page.documentProcessInfo = new PSDocumentProcessInfo();
        PSSaveResultImageTask.syncGo(page, pagePhoto(200, 300));
        return page;
    }

    @Test
    public void openShowsThePageGridUnderTheTitleAndMarksTheSearchHits() throws Exception {
        PSDocument document = persistence.persistNewDocument("open doc", null);
        // The processed page takes position 0 and the note page position 1 in the grid below.
        processedPage(document);
        PSPage hit = cameraPage(document);
        // "Invoice" appears in the note with a capital, while the search below is "invoice", so
        // the marking found below is case-insensitive.
        hit.note = "the Invoice total";
        db.updatePSPage(hit);
        DocumentActivity activity = open(document, "invoice", PSDocumentPickerControllerModeNone);
        assertEquals("open doc", title(activity));
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        // The page without a hit keeps zero top padding, while the hit gets image_checked_padding,
        // which is the mark for search results.
        assertEquals(0, grid(activity).findViewHolderForAdapterPosition(0).itemView.getPaddingTop());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.image_checked_padding),
                grid(activity).findViewHolderForAdapterPosition(1).itemView.getPaddingTop());
    }

    @Test
    public void cameraGalleryAndImportAddPagesForProcessingAndComingBackProcessesThem() throws Exception {
        PSDocument document = persistence.persistNewDocument("add doc", null);
        // In camera mode the screen starts the capture intent as soon as it opens, so that intent
        // is first in the queue.
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeAutoPickFromCamera);
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivity(); // the camera app writes the photo to EXTRA_OUTPUT
        // The EXTRA_OUTPUT uri ends in the _id of the row PhoneMedia inserted through call, and
        // this query reads that row's file path so the photo can be written there.
        try (Cursor row = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{Media.DATA},
                "_id=?", new String[]{camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment()}, null)) {
            row.moveToFirst();
            writeJpeg(pagePhoto(400, 600), new File(row.getString(0)));
        }
        // The result data is null, so the screen must take the photo from the output it asked for.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        processingStarted(activity);

        // Screenshots (modified 300) is the newest album, and Camera holds old (100) and newer
        // (200).
        File old = galleryImage("Camera", 1, 100);
        galleryImage("Screenshots", 2, 300);
        File newer = galleryImage("Camera", 1, 200);
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent gallery = shadow.getNextStartedActivity();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, gallery).setup().get();
        idle();
        RecyclerView albums = picker.findViewById(R.id.recycler_view); // newest first
        assertEquals("Screenshots (1)", ((TextView) albums.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.label)).getText().toString());
        // Position 1 in the album list is Camera, and clicking it opens that album.
        click(albums, 1);
        click(albums, 1); // the older photo, then the newer one
        click(albums, 0);
        // Two photos are chosen, so the title counts two.
        assertEquals("2 SELECTED", title(picker));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        List<ImageEntry> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("imageEntryList");
        // The result lists the photos in the order they were tapped, old first.
        assertEquals(Arrays.asList(old.getPath(), newer.getPath()), Arrays.asList(picked.get(0).path, picked.get(1).path));
        // The picker's own result code and intent are passed back to the screen.
        shadow.receiveResult(gallery, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // One page is made for each picked photo.
        assertEquals(2, processingStarted(activity).getParcelableArrayListExtra("pageList").size());

        File imported = new File(app.getFilesDir(), "picked.jpg");
        writeJpeg(pagePhoto(300, 500), imported);
        shadow.clickMenuItem(R.id.nav_import);
        Intent chooser = shadow.getNextStartedActivity();
        // The import starts a chooser that wraps a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The answer is a file uri pointing at the JPEG written just above.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imported)));
        idle();
        Intent processing = processingStarted(activity);

        List<PSPage> pages = db.selectAllPageInDocument(document.documentID);
        // One camera page, two gallery pages and one import make four.
        assertEquals(4, pages.size());
        for (PSPage page : pages) {
            // Each added page has a thumbnail as soon as it is added, and none is marked as
            // processed yet.
            assertTrue(page.absoluteThumbnailImagePath().length() > 0);
            assertFalse(page.isProcessCompleted);
        }
        // Even a RESULT_CANCELED return from processing leaves every page completed with a result
        // image, as the loop below checks.
        shadow.receiveResult(processing, Activity.RESULT_CANCELED, null);
        idle();
        for (PSPage page : db.selectAllPageInDocument(document.documentID)) {
            assertTrue(page.isProcessCompleted && page.absoluteResultImagePath().length() > 0);
        }
        assertEquals(4, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void cancellingTheCameraOnANewEmptyDocumentDeletesIt() throws Exception {
        PSDocument document = persistence.persistNewDocument("cancel doc", null);
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeAutoPickFromCamera);
        // No idle() comes before the assertions, so the document row is deleted and finish() is
        // called while the cancelled result is being handled.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(db.selectPSDocument(document.documentID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInThePickerLeavesTheAlbumThenCancels() throws Exception {
        galleryImage("Camera", 1, 100);
        // The picker is started with no intent and shows the one Camera album.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        idle();
        // Clicking position 0 opens that album.
        click((RecyclerView) picker.findViewById(R.id.recycler_view), 0);
        // The first back returns to the album list, with PICKER_TITLE shown and the picker still
        // running.
        picker.onBackPressed();
        assertEquals(app.getString(R.string.PICKER_TITLE), title(picker));
        assertFalse(picker.isFinishing());
        // The second back finishes the picker with RESULT_CANCELED.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void draggingAPageStoresTheNewOrder() throws Exception {
        PSDocument document = persistence.persistNewDocument("drag doc", null);
        PSPage first = processedPage(document);
        PSPage second = processedPage(document);
        PSPage third = processedPage(document);
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        // The drop as the drag manager reports it to the adapter (a dragging finger cannot be played:
        // the manager's scroll runnable reposts itself on Robolectric's choreographer).
        RecyclerView grid = grid(activity);
        // The grid's adapter is a BaseWrapperAdapter, and unwrapping it reaches the page adapter
        // that implements the drag callbacks.
        DraggableItemAdapter adapter = (DraggableItemAdapter) ((BaseWrapperAdapter) grid.getAdapter()).getWrappedAdapter();
        // The touch point (10, 10) inside the first cell must be accepted as a place to start
        // dragging.
        assertTrue(adapter.onCheckCanStartDrag(grid.findViewHolderForAdapterPosition(0), 0, 10, 10));
        // Moving position 0 to 2 must store the order second, third, first.
        adapter.onMoveItem(0, 2);
        assertEquals(Arrays.asList(second, third, first), db.selectAllPageInDocument(document.documentID));
    }

    @Test
    public void renameStoresAndShowsTheNewTitle() throws Exception {
        PSDocument document = persistence.persistNewDocument("rename doc", null);
        processedPage(document);
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        // Tapping the toolbar opens the rename dialog, whose input field is filled on the next
        // line.
        activity.findViewById(R.id.toolbar).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText("renamed doc");
        // After answer(-1) on the dialog, the new title must show both in the toolbar and in the
        // stored document row.
        answer(-1);
        assertEquals("renamed doc", title(activity));
        assertEquals("renamed doc", db.selectPSDocument(document.documentID).documentTitle);
    }

    @Test
    public void selectSelectAllDeselectAllAndDeletePages() throws Exception {
        PSDocument document = persistence.persistNewDocument("delete doc", null);
        PSPage first = processedPage(document);
        PSPage second = processedPage(document);
        PSPage third = processedPage(document);
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        touch(grid(activity), 0, 650); // a long press: edit mode, this page selected
        // The long press starts edit mode with one page selected, and the title becomes the count.
        assertEquals("1 " + app.getString(R.string.SELECTED), title(activity));
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        idle();
        assertEquals("3 " + app.getString(R.string.SELECTED), title(activity));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Once every page is selected, the menu hides select all and shows deselect all.
        assertFalse(menu.findItem(R.id.action_select_all).isVisible());
        assertTrue(menu.findItem(R.id.action_deselect_all).isVisible());
        // Deselecting keeps edit mode, so the next taps select pages instead of opening them.
        shadowOf(activity).clickMenuItem(R.id.action_deselect_all);
        touch(grid(activity), 0, 0);
        touch(grid(activity), 2, 0);
        // Pages 0 and 2, the first and third, are selected.
        assertEquals("2 " + app.getString(R.string.SELECTED), title(activity));

        activity.findViewById(R.id.btn_delete).performClick();
        // After answer(-1), only the second page remains, the two deleted pages' storage files are
        // gone, and the title returns from the count to the document's name.
        answer(-1);
        assertEquals(Arrays.asList(second), db.selectAllPageInDocument(document.documentID));
        assertFalse(first.absoluteStoragePath().exists() || third.absoluteStoragePath().exists());
        assertEquals("delete doc", title(activity));
    }

    @Test
    public void copyPagesToANewAnotherAndThisDocument() throws Exception {
        PSDocument document = persistence.persistNewDocument("copy doc", null);
        processedPage(document);
        processedPage(document);
        // The target exists before the screen opens, so the document picker lists it later.
        persistence.persistNewDocument("copy target", null);
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        // nav_select starts selection mode with nothing selected, and the tap selects the second
        // page.
        shadowOf(activity).clickMenuItem(R.id.nav_select);
        touch(grid(activity), 1, 0);

        activity.findViewById(R.id.btn_copy).performClick();
        // Option 0 copies the selected page into a new document, which then holds just that one
        // page.
        answer(0);
        assertEquals(app.getString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.selectAllPageInDocument(newestDocument().documentID).size());

        activity.findViewById(R.id.btn_copy).performClick();
        // Option 1 starts the document picker, and its result names the target under
        // selected_document.
        answer(1);
        Intent request = shadowOf(activity).getNextStartedActivity();
        Intent picked = pickDocument(request, "copy target");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, picked);
        idle();
        assertEquals(app.getString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.selectAllPageInDocument(picked.<PSDocument>getParcelableExtra("selected_document").documentID).size());

        activity.findViewById(R.id.btn_copy).performClick();
        // Option 2 copies into this document, so two pages plus one copy make three. The title
        // shows the name again, so selection mode has ended.
        answer(2);
        assertEquals(3, db.selectAllPageInDocument(document.documentID).size());
        assertEquals("copy doc", title(activity));
    }

    @Test
    public void movePagesToANewAndAnotherDocumentAndTheEmptiedOneGoes() throws Exception {
        PSDocument document = persistence.persistNewDocument("move doc", null);
        processedPage(document);
        PSPage second = processedPage(document);
        persistence.persistNewDocument("move target", null);
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        shadowOf(activity).clickMenuItem(R.id.nav_select);
        touch(grid(activity), 0, 0);
        activity.findViewById(R.id.btn_move_page).performClick();
        // Option 0 moves the first page into a new document, which leaves only the second page
        // here.
        answer(0);
        assertEquals(app.getString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.selectAllPageInDocument(newestDocument().documentID).size());
        assertEquals(Arrays.asList(second), db.selectAllPageInDocument(document.documentID));

        // The move ends selection mode, so it is entered again before the remaining page is
        // chosen.
        shadowOf(activity).clickMenuItem(R.id.nav_select);
        touch(grid(activity), 0, 0);
        activity.findViewById(R.id.btn_move_page).performClick();
        answer(1);
        Intent request = shadowOf(activity).getNextStartedActivity();
        Intent picked = pickDocument(request, "move target");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, picked);
        idle();
        // The second page, now in the target, was this document's last page, so the emptied
        // document is deleted and the screen finishes.
        assertEquals(Arrays.asList(second), db.selectAllPageInDocument(picked.<PSDocument>getParcelableExtra("selected_document").documentID));
        assertNull(db.selectPSDocument(document.documentID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareAndEmailHandTheProcessedPagesOnAsFiles() throws Exception {
        PSDocument document = persistence.persistNewDocument("share doc", null);
        processedPage(document);
        processedPage(document);
        // Only the two processed pages are shared. The unprocessed camera page is left out.
        cameraPage(document); // not processed: left out
        // The email address is set before the screen opens.
        PSSettings.sharedInstance().emailTo = "me@example.com";
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.btn_share1).performClick();
        Intent share = shadow.getNextStartedActivity();
        // ShareActivity receives the job through its static shareObject rather than through intent
        // extras.
        assertEquals(2, ShareActivity.shareObject.allPageCount());
        ShareActivity.shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF; // ShareActivity's part
        // The result carries the intent to send under "shareIntent". The screen starts it aimed at
        // the named component, with EXTRA_STREAM pointing to a two-page PDF.
        shadow.receiveResult(share, Activity.RESULT_OK, new Intent().putExtra("shareIntent",
                new Intent(Intent.ACTION_SEND).setType("application/pdf").setClassName("com.phone.files", "com.phone.files.Save")));
        idle();
        Intent toApp = shadow.getNextStartedActivity();
        assertEquals("com.phone.files", toApp.getComponent().getPackageName());
        assertEquals(2, pdfPages(new File(toApp.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath())));

        shadow.clickMenuItem(R.id.nav_send_email);
        Intent email = shadow.getNextStartedActivity();
        // The email menu item sets the share type to email-to-myself.
        assertEquals(PSGlobal.PSShareType.kPSShareTypeEmailToMySelf, ShareActivity.shareObject.shareType);
        ShareActivity.shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypeJPG;
        shadow.receiveResult(email, Activity.RESULT_OK, new Intent().putExtra("shareIntent",
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")));
        idle();
        Intent toMail = shadow.getNextStartedActivity();
        // EXTRA_EMAIL is a String array, so it is read here as Object[]. Its first entry is the
        // address from the settings.
        assertEquals("me@example.com", ((Object[]) toMail.getExtras().get(Intent.EXTRA_EMAIL))[0]);
        // The multi-send intent carries one JPEG uri for each processed page.
        List<Uri> jpgs = toMail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, jpgs.size());
        assertTrue(new File(jpgs.get(1).getPath()).length() > 0);
    }

    @Test
    public void saveToStorageSaveToGalleryAndPrintWriteTheProcessedPages() throws Exception {
        PSDocument document = persistence.persistNewDocument("save doc", null);
        processedPage(document);
        processedPage(document);
        File folder = new File(app.getFilesDir(), "saved");
        // The folder is set before the screen opens, and the save writes into it.
        PSSettings.sharedInstance().pathForSaveToStorageFolder = folder.getPath();
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        ShadowActivity shadow = shadowOf(activity);

        more(activity, R.id.nav_save_to_storage1);
        Intent save = shadow.getNextStartedActivity();
        assertEquals(PSGlobal.PSShareType.kPSShareTypeSaveToDisk, ShareActivity.shareObject.shareType);
        ShareActivity.shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
        shadow.receiveResult(save, Activity.RESULT_OK, new Intent());
        idle();
        // The toast names the folder by its last path segment, "saved".
        assertEquals("Saved to folder saved", ShadowToast.getTextOfLatestToast());
        // The first file in the folder must be a PDF with both pages.
        assertEquals(2, pdfPages(folder.listFiles()[0]));

        more(activity, R.id.nav_save_gallery1);
        // After answer(-1) on the gallery prompt, both pages must appear as MediaStore rows.
        answer(-1);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PSGlobal.PS_APP_DISPLAY_NAME);
        try (Cursor rows = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media.DATA}, null, null, null)) {
            // No gallery photos were added in this test, so PhoneMedia's fresh table holds exactly
            // the two saved images.
            assertEquals(2, rows.getCount());
            while (rows.moveToNext()) {
                File jpg = new File(rows.getString(0));
                // Each JPEG must sit in the public Pictures folder under the app's display name
                // and be non-empty.
                assertTrue(pictures.equals(jpg.getParentFile()) && jpg.length() > 0);
            }
        }

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline attempt.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        more(activity, R.id.nav_print1);
        // With no active network, print shows NO_INTERNET_CONNECTION.
        assertEquals(app.getString(R.string.NO_INTERNET_CONNECTION), ShadowToast.getTextOfLatestToast());
        // Once the network is back, print writes a two-page PDF into the newest share folder.
        shadowOf(network).setActiveNetworkInfo(connected);
        more(activity, R.id.nav_print1);
        assertEquals(2, pdfPages(printedPdf()));
    }

    @Test
    public void pdfSettingsAreStoredAndShapeTheDocumentsNextPdf() throws Exception {
        PSDocument document = persistence.persistNewDocument("paper doc", null);
        processedPage(document);
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);
        shadowOf(activity).clickMenuItem(R.id.nav_pdf_settings);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // PdfSettingsActivity is built from the screen's own request intent.
        PdfSettingsActivity settings = Robolectric.buildActivity(PdfSettingsActivity.class, request).setup().get();
        Spinner paperSizes = settings.findViewById(R.id.spinPaperSize);
        // Each entry whose label is the North America Letter name is selected.
        for (int i = 0; i < paperSizes.getCount(); i++) {
            if (paperSizes.getItemAtPosition(i).equals("North America - Letter")) paperSizes.setSelection(i);
        }
        settings.findViewById(R.id.radioLandscape).performClick();
        settings.findViewById(R.id.radioFill).performClick();
        ((EditText) settings.findViewById(R.id.editMarginLeft)).setText("36");
        // Done stores the settings at once: the row checked below has already changed before the
        // result reaches the screen.
        shadowOf(settings).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        PSDocument stored = db.selectPSDocument(document.documentID);
        assertEquals(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeFill, stored.pageContentMode);
        // The left margin typed as "36" is stored as the number 36.
        assertEquals(36, stored.pageMarginLeft);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();

        more(activity, R.id.nav_print1);
        try (PDDocument printed = Loader.loadPDF(printedPdf())) {
            PDRectangle box = printed.getPage(0).getMediaBox();
            // Letter is 8.5 by 11 inches, which is 612 by 792 points at 72 points per inch.
            // Landscape swaps these to a width of 792 and a height of 612, checked to within 1
            // point.
            assertEquals(792, box.getWidth(), 1); // Letter, landscape
            assertEquals(612, box.getHeight(), 1);
        }
    }

    @Test
    public void tappingAProcessedPageOpensTheViewerAndAnUnprocessedOneProcessing() throws Exception {
        PSDocument document = persistence.persistNewDocument("tap doc", null);
        processedPage(document);
        PSPage unprocessed = cameraPage(document);
        PSPage lost = cameraPage(document);
        // Deleting the third page's original image makes it the page whose source file cannot be
        // found.
        assertTrue(lost.absoluteOriginalImagePath().delete());
        DocumentActivity activity = open(document, null, PSDocumentPickerControllerModeNone);

        // Tapping the processed page opens ViewPagerActivity with the page index 0 and the
        // document.
        touch(grid(activity), 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("page_index", -1));
        assertEquals(document, viewer.getParcelableExtra("document"));

        touch(grid(activity), 1, 0);
        // Tapping the unprocessed page starts processing for that one page alone.
        assertEquals(Arrays.asList(unprocessed), processingStarted(activity).getParcelableArrayListExtra("pageList"));

        touch(grid(activity), 2, 0);
        // Tapping the page with no source image starts nothing and shows SOURCE_IMAGE_NOT_FOUND in
        // a dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.SOURCE_IMAGE_NOT_FOUND), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
