/*
 * Robolectric tests of the main screen as a user meets it, launched from the package's launcher
 * intent. They cover listing, browsing, sorting and searching stored folders and documents, and
 * the actions on a selection: rename, delete, move, merge, share and PDF settings. They also cover
 * the drawer screens and the pro screen. Each test first stores its data through the persistence
 * service, then start() builds the activity. The helpers drive it with real touch events, menu
 * clicks and dialog answers, then check the adapter's titles, the action bar title, stored rows
 * and the intents the screen starts. Screens started for a result are read off the shadow's queue
 * in start order and answered with receiveResult.
 */
package com.elvotia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.ContactActivity;
import com.elvotia.app.activity.CopyrightsActivity;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.DocumentPickerActivity;
import com.elvotia.app.activity.LoveThisAppActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.PdfSettingsActivity;
import com.elvotia.app.activity.ProversionActivity;
import com.elvotia.app.activity.SettingsActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.activity.TutorialActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static com.elvotia.app.Fixtures.answer;
import static com.elvotia.app.Fixtures.choose;
import static com.elvotia.app.Fixtures.idle;
import static com.elvotia.app.PSGlobal.PSLocalizedString;
import static com.elvotia.app.PSGlobal.PSShareFileType.kPSShareFileTypeJPG;
import static com.elvotia.app.PSGlobal.PSShareFileType.kPSShareFileTypePDF;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeIntent;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, started from the launcher intent the manifest names, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The screen under test; start() and fromDrawer replace it with a fresh activity on each call.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Reports external storage to the app as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the tasks the screen starts run at once; their results come through the main looper
        RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate());
    }

    @After
    public void tearDown() {
        // RxJavaHooks is process-wide; without this reset, the immediate computation scheduler
        // would carry into later tests.
        RxJavaHooks.reset();
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the launcher intent from the manifest, so the test starts
        // the same activity the launcher would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
    }

    private static PSDocument folder(String title, PSDocument in) throws Exception {
        return PSPersistenceService.sharedInstance().persistNewFolder(title, in);
    }

    /** A document with one processed page, which carries the given note and recognised text. */
    private static PSDocument document(String title, PSDocument in, String note, String ocr) throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument(title, in);
        PSPage page = Fixtures.cameraPage(document);
        page.note = note;
        page.ocr = ocr;
        PSPersistenceService.sharedInstance().persistFinalImage(Fixtures.pagePhoto(300, 400), page);
        return document;
    }

    private static PSDocument stored(PSDocument document) throws Exception {
        return DBService.sharedInstance().selectPSDocument(document.documentID);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.my_recycler_view);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter in its order, not from laid-out rows, so items off screen
        // are included.
        MainActivity.MyAdapter adapter = (MainActivity.MyAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).document.documentTitle);
        return titles;
    }

    private View row(String title) {
        return row(list(), titles().indexOf(title));
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition only requests a scroll. Measuring and laying out at the list's current
        // size applies it, so the holder for that position is bound and
        // findViewHolderForAdapterPosition can return it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger on the row: a tap, or held for a long press. */
    private void touch(String title, boolean hold) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a new tap, not the second of a double tap
        View row = row(title);
        // Centre of the row in the list's coordinates, since row.getLeft and getTop are relative
        // to the list the events go to.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go to the list rather than the row, so the list's own touch handling sees the
        // gesture as a finger would produce it.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second before lifting outlasts the platform's long-press delay, so the
        // list sees a long press instead of a tap.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event keeps down time t and takes the current time, so the gesture lasts as long
        // as the looper was idled.
        list().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        // Goes through the shadow's menu-item click, as if the item were picked from the options
        // menu; android.R.id.home is the home button.
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    private void more(int id) {
        // Fixtures.choose gets the more button and the item id, because the remaining selection
        // actions sit behind that button.
        choose(main.findViewById(R.id.btn_more), id);
    }

    private static MaterialDialog dialog() {
        // The most recent dialog, cast to MaterialDialog. The tests confirm it with answer(-1),
        // the value of DialogInterface.BUTTON_POSITIVE.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private Intent started(Class<?> screen) {
        // Takes the next for-result start off the shadow's queue, so consecutive calls see
        // consecutive starts.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void startListsFoldersFirstThenDocumentsWithTheirDetailsAndProcessesLeftPages() throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("main start document", null);
        PSPage left = Fixtures.cameraPage(document); // taken but never processed
        PSDocument folder = folder("main start folder", null);
        document("main start inner", folder, null, null);
        start();

        // No process call comes before these checks, so start() itself must have processed the
        // left page.
        assertTrue(left.isResultImageExist());
        assertTrue(DBService.sharedInstance().selectAllPageInDocument(document.documentID).get(0).isProcessCompleted);
        // Folders list before documents regardless of creation order; the folder here was created
        // after the document.
        assertTrue(titles().indexOf("main start folder") < titles().indexOf("main start document"));
        // The inner document lives in the folder, so the root list leaves it out.
        assertFalse(titles().contains("main start inner"));
        // The root title is the localized root name followed by an item count in parentheses.
        assertTrue(title().matches(PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE) + " \\(\\d+\\)"));
        View row = row("main start document");
        assertTrue(text(row, R.id.textViewDateTime).startsWith("CREATED: "));
        assertEquals("1 page", text(row, R.id.textViewPageCount));
        // The size text follows the page count: a comma, a number, and a unit of B, KB or MB.
        assertTrue(text(row, R.id.textViewSize).matches(", [0-9.,]+ [KM]?B"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewDocument).getVisibility());
        row = row("main start folder");
        // A folder's count line counts its documents, here the one inner document.
        assertEquals("1 document", text(row, R.id.textViewPageCount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewFolder).getVisibility());
    }

    @Test
    public void browseIntoAFolderShowsItsContentOrTheGuideAndBackReturns() throws Exception {
        PSDocument outer = folder("main browse outer", null);
        document("main browse document", outer, null, null);
        folder("main browse inner", outer);
        start();
        touch("main browse outer", false);
        // Inside a folder, the subfolder again comes before the document.
        assertEquals(Arrays.asList("main browse inner", "main browse document"), titles());
        assertEquals("main browse outer (1)", title());
        touch("main browse inner", false);
        assertEquals("main browse inner", title());
        // The empty inner folder shows its bare title with no count, plus the guide text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.guideTextView).getVisibility());
        assertEquals(PSLocalizedString(R.string.FOLDER_IS_EMPTY), text(main.getWindow().getDecorView(), R.id.guideTextView));

        // Back leaves the inner folder for its parent. From there, home goes up to the root
        // instead of opening the drawer as it does in fromDrawer.
        main.onBackPressed();
        idle();
        assertEquals("main browse outer (1)", title());
        menu(android.R.id.home); // up, in a folder
        assertTrue(titles().contains("main browse outer"));
    }

    @Test
    public void sortIsStoredAndSearchFindsDocumentsByAPageNoteOrOcr() throws Exception {
        document("main sort a", null, null, null);
        document("main sort b", null, "the zebra crossing", null);
        document("main sort c", null, null, "ZEBRA 2");
        start();
        menu(R.id.nav_sort);
        row(dialog().getRecyclerView(), 5).performClick(); // name, descending
        idle();
        // The choice is stored in the shared settings, not only applied to the list.
        assertEquals(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC, PSSettings.sharedInstance().documentSortBy);
        // With name descending, b sorts before a.
        assertTrue(titles().indexOf("main sort b") < titles().indexOf("main sort a"));

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ZEBRA", false);
        idle();
        assertTrue(titles().containsAll(Arrays.asList("main sort b", "main sort c")));
        // a has neither a note nor OCR text, so it drops out.
        assertFalse(titles().contains("main sort a"));
        // While searching, a row shows matching pages over total pages, here 1 of 1.
        assertEquals("(1 / 1) page", text(row("main sort b"), R.id.textViewPageCount));
    }

    /** The phone's media scanner, which the host asks for a content Uri before it hands a file to the camera. */
    public static class MediaScanner extends ViewerScreenTest.MediaStoreRows {
        /**
         * Answers any call with a Bundle whose EXTRA_STREAM is a file Uri for the path passed as
         * arg; method and extras are not read.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Test
    public void newFolderIsListedAndNewDocumentsReachTheDocumentScreensAddStep() throws Exception {
        start();
        menu(R.id.nav_new_folder);
        dialog().getInputEditText().setText("main new folder");
        // Taking the positive button creates the folder with the typed name.
        answer(-1);
        assertTrue(titles().contains("main new folder"));

        ResolveInfo camera = new ResolveInfo(); // the phone's camera app
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera app for ACTION_IMAGE_CAPTURE so that the capture intent resolves to
        // an activity.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // MediaScanner is created under the media store authority, so calls to that authority
        // reach it.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        // Each add source creates a new document and opens the document screen; addStep then
        // checks what that screen starts.
        click(R.id.btn_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, addStep("Camera").getAction());
        click(R.id.btn_gallery);
        assertEquals(PickerActivity.class.getName(), addStep("PhotoLibrary").getComponent().getClassName());
        menu(R.id.nav_import);
        // Import starts a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, addStep("Import").getAction());
    }

    /** Checks the new stored document the document screen gets; returns what that screen starts to add a page. */
    private Intent addStep(String source) throws Exception {
        Intent started = started(DocumentActivity.class);
        // picker_mode names the source the document screen picks from, for example the value
        // ending in Camera for the camera button.
        assertEquals("PSDocumentPickerControllerModeAutoPickFrom" + source, started.getSerializableExtra("picker_mode").toString());
        PSDocument created = started.getParcelableExtra("document");
        // The new document is found in the database, so it was stored before the screen opened,
        // with the localized default name as its title prefix.
        assertTrue(stored(created).documentTitle.startsWith(PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME)));
        DocumentActivity screen = Robolectric.buildActivity(DocumentActivity.class, started).setup().get();
        // Building the document screen with setup() is enough for it to start the add step itself.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void longPressSelectsAndRenameStoresTheNewTitle() throws Exception {
        document("main rename", null, null, null);
        start();
        // The long press starts selection with this row selected.
        touch("main rename", true);
        assertEquals("1 " + PSLocalizedString(R.string.SELECTED), title());
        // Selection swaps the bottom toolbar for the edit toolbar; after the rename, the normal
        // toolbar returns.
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_bottom_edit).getVisibility());
        more(R.id.nav_rename);
        dialog().getInputEditText().setText("main renamed");
        answer(-1);
        assertTrue(titles().contains("main renamed"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_bottom).getVisibility());
    }

    @Test
    public void deleteRemovesAFolderWithTheDocumentsInIt() throws Exception {
        PSDocument folder = folder("main delete folder", null);
        PSDocument inner = document("main delete inner", folder, null, null);
        File pages = DBService.sharedInstance().selectAllPageInDocument(inner.documentID).get(0).absoluteStoragePath();
        start();
        // nav_select enters selection mode, so the following plain tap selects the folder instead
        // of opening it.
        menu(R.id.nav_select);
        touch("main delete folder", false);
        click(R.id.btn_delete);
        answer(-1);
        // Deleting the folder removes the folder row, the document inside it and that document's
        // page files.
        assertNull(stored(folder));
        assertNull(stored(inner));
        assertFalse(pages.exists());
        assertFalse(titles().contains("main delete folder"));
    }

    @Test
    public void moveTakesTheSelectionIntoTheFolderThePickerReturns() throws Exception {
        PSDocument folder = folder("main move folder", null);
        PSDocument document = document("main move document", null, null, null);
        start();
        touch("main move document", true);
        click(R.id.btn_move_item);
        Intent started = started(DocumentPickerActivity.class);
        // The picker is asked for a folder and given the selection as source_documents.
        assertEquals(DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder, started.getSerializableExtra("pick_mode"));
        assertEquals(document.documentID, ((PSDocument) started.getParcelableArrayListExtra("source_documents").get(0)).documentID);
        // Answers as the picker would, returning the chosen folder under selected_document.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("selected_document", folder));
        idle();
        // The document's directoryId now points at the folder, so the root list no longer shows
        // it.
        assertEquals(folder.documentID, stored(document).directoryId);
        assertFalse(titles().contains("main move document"));
        assertEquals(PSLocalizedString(R.string.ITEMS_HAS_BEEN_MOVED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mergeJoinsTwoDocumentsIntoTheFirstSelected() throws Exception {
        PSDocument first = document("main merge first", null, null, null);
        PSDocument second = document("main merge second", null, null, null);
        start();
        touch("main merge first", true);
        // The long press started selection, so a plain tap on the second row adds it, giving two
        // selected.
        touch("main merge second", false);
        assertEquals("2 " + PSLocalizedString(R.string.SELECTED), title());
        click(R.id.btn_merge);
        answer(-1);
        // The first selected document keeps both pages, and the second is deleted.
        assertEquals(2, DBService.sharedInstance().selectAllPageInDocument(first.documentID).size());
        assertNull(stored(second));
        assertFalse(titles().contains("main merge second"));
    }

    /** Plays the share screen: the user picks a file type and, for a share, the app it goes to. */
    private void share(PSGlobal.PSShareType type, PSGlobal.PSShareFileType fileType, Intent shareIntent, PSDocument expected) {
        Intent started = started(ShareActivity.class);
        // ShareActivity hands its share object over through a static field, which this helper
        // reads and edits directly instead of driving the share screen.
        PSShareObject shareObject = ShareActivity.shareObject;
        assertEquals(type, shareObject.shareType);
        assertEquals(expected.documentID, shareObject.shareDocumentBeanList.get(0).document.documentID);
        // The user's choices of file type and actual size are written into that object before the
        // result is delivered.
        shareObject.shareFileType = fileType;
        shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        // The result carries the chosen app's intent as shareIntent; the save-to-disk case passes
        // null.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("shareIntent", shareIntent));
        idle();
    }

    private Intent handedOn(String type) {
        // The screen passes the file on by starting an activity for a result; the helper checks
        // its MIME type and that the attached file is non-empty.
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type, sent.getType());
        // EXTRA_STREAM is read as a file Uri, so its path names the file written for the share.
        assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        return sent;
    }

    @Test
    @Config(shadows = ViewerScreenTest.PrintQueue.class)
    public void shareEmailStorageGalleryAndPrintTakeTheDocumentsOfTheSelectedFolder() throws Exception {
        PSDocument folder = folder("main share folder", null);
        PSDocument inner = document("main share inner", folder, null, null);
        PSSettings settings = PSSettings.sharedInstance();
        settings.emailTo = "me@example.org;desk@example.org";
        settings.emailCc = "cc@example.org";
        settings.emailBcc = "bcc@example.org";
        settings.emailSubject = "Scans";
        start();
        // Selecting a folder shares the documents inside it, so each share below expects the inner
        // document.
        touch("main share folder", true);

        click(R.id.btn_share);
        share(kPSShareTypeIntent, kPSShareFileTypePDF, new Intent(Intent.ACTION_SEND).setType("application/pdf"), inner);
        handedOn("application/pdf");

        more(R.id.nav_send_email);
        // Email to myself: the JPG goes out as message/rfc822 and picks up the stored email
        // settings.
        share(kPSShareTypeEmailToMySelf, kPSShareFileTypeJPG, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), inner);
        Bundle email = handedOn("message/rfc822").getExtras();
        String fields = "";
        // Joins the to, cc and bcc arrays as printed lists; the To setting splits at the semicolon
        // into two addresses.
        for (String extra : new String[]{Intent.EXTRA_EMAIL, Intent.EXTRA_CC, Intent.EXTRA_BCC}) fields += Arrays.toString((Object[]) email.get(extra));
        assertEquals("[me@example.org, desk@example.org][cc@example.org][bcc@example.org]Scans", fields + email.getString(Intent.EXTRA_SUBJECT));

        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "main saved");
        // Saving to storage writes into the folder this setting names; the toast shows only its
        // last path part.
        settings.pathForSaveToStorageFolder = saved.getAbsolutePath();
        more(R.id.nav_save_to_storage);
        share(kPSShareTypeSaveToDisk, kPSShareFileTypePDF, null, inner);
        assertEquals("Saved to folder main saved", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.list()[0].endsWith(".pdf"));

        ViewerScreenTest.MediaStoreRows gallery = new ViewerScreenTest.MediaStoreRows();
        // A MediaStoreRows provider under the media store authority records inserted rows, so the
        // saved gallery file can be found.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        more(R.id.nav_save_gallery);
        answer(-1);
        assertEquals(PSLocalizedString(R.string.PAGE_SAVE_TO_GALLERY), ShadowToast.getTextOfLatestToast());
        // The DATA column of the first inserted row is the path of the file saved to the gallery.
        assertTrue(new File(gallery.rows.get(0).getAsString(MediaStore.Images.Media.DATA)).exists());

        // Cleared first, so the check shows that this print call set the adapter.
        ViewerScreenTest.PrintQueue.adapter = null;
        more(R.id.nav_print);
        assertNotNull(ViewerScreenTest.PrintQueue.adapter);
    }

    @Test
    public void pdfSettingsOpenForTheOneSelectedDocument() throws Exception {
        PSDocument document = document("main pdf settings", null, null, null);
        start();
        touch("main pdf settings", true);
        more(R.id.nav_pdf_settings);
        Intent started = started(PdfSettingsActivity.class);
        assertEquals(document.documentID, ((PSDocument) started.getParcelableExtra("document")).documentID);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        idle();
        // After the PDF settings return, the selection ends and the normal bottom toolbar is back.
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_bottom).getVisibility());
    }

    /** Opens the drawer with the home button and picks an item; returns the screen it starts. */
    private <T extends Activity> T fromDrawer(int item, Class<T> screen) {
        // Starts a fresh main screen on each call, replacing main.
        start();
        // At the root, home opens the navigation drawer.
        menu(android.R.id.home);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Drawer screens start without a result, so the plain next-started queue is read.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Every text the screen shows, one a line. */
    private static String shown(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        // Depth-first: a TextView's text comes before its children's, so text appears in layout
        // order; EditText and Button count, being TextViews.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text += shown(((ViewGroup) view).getChildAt(i));
        return text;
    }

    private static String shown(Activity activity) {
        return shown(activity.getWindow().getDecorView());
    }

    @Test
    public void settingsStoreTheEmailFieldsResolutionAndQuality() throws Exception {
        SettingsActivity screen = fromDrawer(R.id.nav_default_email, SettingsActivity.class);
        int[] fields = {R.id.editEmailTo, R.id.editEmailCc, R.id.editEmailBcc, R.id.editEmailSubject};
        String[] keys = {PSSettings.KEY_PS_SETTINGS_EMAIL_TO, PSSettings.KEY_PS_SETTINGS_EMAIL_CC, PSSettings.KEY_PS_SETTINGS_EMAIL_BCC, PSSettings.KEY_PS_SETTINGS_EMAIL_SUBJECT};
        String[] values = {"me@example.org", "cc@example.org", "bcc@example.org", "Scans"};
        for (int i = 0; i < 4; i++) ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        ((Spinner) screen.findViewById(R.id.spinnerScanResolution)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.spinnerImageQuality)).setSelection(0);
        // Save applies the form and finishes the screen.
        screen.findViewById(R.id.btnSave).performClick();

        assertTrue(screen.isFinishing());
        // Spinner position 0 is the high setting for both resolution and quality, and the position
        // is stored as the string "0".
        assertEquals(PSGlobal.PSScanResolutionType.kScanResolutionTypeHigh, PSSettings.sharedInstance().getScanResolution());
        assertEquals(PSGlobal.PSImageQuality.kImageQualityHigh, PSSettings.sharedInstance().getImageQuality());
        SharedPreferences stored = main.getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < 4; i++) assertEquals(values[i], stored.getString(keys[i], null));
        assertEquals("0", stored.getString(PSSettings.KEY_PS_SETTINGS_SCAN_RESOLUTION, null));
        assertEquals("0", stored.getString(PSSettings.KEY_PS_SETTINGS_IMAGE_QUALITY, null));

        screen = fromDrawer(R.id.nav_default_email, SettingsActivity.class); // the next visit shows what is stored
        assertEquals("me@example.org", ((EditText) screen.findViewById(R.id.editEmailTo)).getText().toString());
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerImageQuality)).getSelectedItemPosition());
    }

    @Test
    public void theOtherDrawerScreensShowTheTutorialAndNoticesRateAndWriteToSupport() throws Exception {
        assertTrue(shown(fromDrawer(R.id.nav_tutorial, TutorialActivity.class)).contains("Share sends it as PDF"));
        assertTrue(shown(main).contains("Version 1.0\nCopyright © Elvotia")); // the drawer's header
        String notices = shown(fromDrawer(R.id.nav_credit, CopyrightsActivity.class));
        // The credits list each library with its license.
        assertTrue(notices.contains("Fresco: MIT License") && notices.contains("Tess4J, Tesseract OCR: Apache License 2.0"));

        Activity screen = fromDrawer(R.id.nav_love_this_app, LoveThisAppActivity.class);
        screen.findViewById(R.id.btnRate).performClick();
        // Rate opens the app's store page with ACTION_VIEW.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.elvotia.app", store.getDataString());

        screen = fromDrawer(R.id.nav_contact, ContactActivity.class);
        screen.findViewById(R.id.btnWriteEmail).performClick();
        Intent email = shadowOf(screen).getNextStartedActivity();
        // Contact writes an email to the support address, with the app version in the subject.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@elvotia.com", email.getDataString());
        assertEquals("Elvotia Scanner Version 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theProScreenOpensTheStorePageAndTheAdsStay() throws Exception {
        start();
        // Ads show on a fresh start.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        click(R.id.btn_pro);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The pro screen is started for a result with REQUEST_PRO_VERSION, which main matches when
        // the result comes back.
        assertEquals(MainActivity.REQUEST_PRO_VERSION, started.requestCode);
        ProversionActivity screen = Robolectric.buildActivity(ProversionActivity.class, started.intent).setup().get();
        assertTrue(shown(screen).contains("removes the ads"));
        screen.findViewById(R.id.btnBuy).performClick();
        assertEquals("market://details?id=com.elvotia.app", shadowOf(screen).getNextStartedActivity().getDataString());

        screen.finish();
        // The pro screen's own result code and intent are passed back after it finishes; main
        // stays non-pro and keeps the ads visible.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertFalse(PSSettings.sharedInstance().isProVersion());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }
}
