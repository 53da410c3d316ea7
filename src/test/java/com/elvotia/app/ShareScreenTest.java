/*
 * Robolectric tests that drive the share screen the way a caller does: each test builds a one-page
 * document through the persistence service, puts the share object into ShareActivity's static
 * field, starts the activity, and reads its spinners, app list, result and the shared settings.
 * setUp registers three apps with the shadow package manager, so the app list has real send
 * targets to filter by intent action and MIME type. The activity writes share defaults, the
 * overwrite flag and the folder into the PSSettings singleton, which lives for the whole process,
 * so tearDown restores them and saves them. Helpers read spinner items and list rows as text,
 * change spinner selections, and tap rows with synthetic touch events.
 */
package com.elvotia.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elvotia.app.Fixtures.idle;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeIntent;
import static com.elvotia.app.PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
import static com.elvotia.app.util.FormatUtil.formatPageSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The share screen, started as BaseActivity starts it (static shareObject, request 599). */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    /**
     * The process-wide settings object, so whatever the activity under test writes to it shows up
     * here directly.
     */
    private final PSSettings settings = PSSettings.sharedInstance();
    /**
     * Captured when the test instance is built, before any test changes it; tearDown writes it
     * back, and the refusal test expects it unchanged.
     */
    private final String savedFolder = settings.pathForSaveToStorageFolder;
    /**
     * Reassigned on every shareObject call, so after several calls it holds the page of the most
     * recently built document.
     */
    private PSPage page;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Apps as a phone has them: a mail app, a file store, a gallery.
        install("com.example.mail", "Mail", filter(Intent.ACTION_SENDTO, null), filter(Intent.ACTION_SEND, "*/*"),
                filter(Intent.ACTION_SEND_MULTIPLE, "*/*"));
        // Only the mail app answers ACTION_SENDTO with a mailto scheme, which is why
        // email-to-myself lists Mail alone.
        install("com.example.drive", "Drive", filter(Intent.ACTION_SEND, "*/*"), filter(Intent.ACTION_SEND_MULTIPLE, "*/*"));
        // Photos accepts only image types, so it is listed only once the share is an image: it is
        // missing with the initial type in the first test and appears after .jpg is chosen in the
        // second.
        install("com.example.photos", "Photos", filter(Intent.ACTION_SEND, "image/*"));
    }

    @After
    public void tearDown() {
        // Puts the share defaults back to PDF at actual size with overwrite on, so a choice stored
        // by one test cannot change what the next test's spinners start on.
        settings.defaultShareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
        settings.defaultShareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        settings.overwriteExistingFile = true;
        settings.pathForSaveToStorageFolder = savedFolder;
        // Persisting as well as assigning keeps the restored values from being replaced by stored
        // ones that a test left behind.
        settings.save();
    }

    private static IntentFilter filter(String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type == null) {
            filter.addDataScheme("mailto");
        } else {
            filter.addDataType(type);
        }
        return filter;
    }

    /**
     * Each package gets one activity named pkg + ".SendActivity". The label is the text the share
     * list shows, and the component is what the returned share intent must target, as the
     * app-choice test checks for Photos.
     */
    private static void install(String pkg, String label, IntentFilter... filters) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".SendActivity");
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        for (IntentFilter filter : filters) {
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** One document with one processed page, as the document screen hands it over. */
    private PSShareObject shareObject(PSGlobal.PSShareType type, boolean withOcr) throws Exception {
        // The title combines the share type and the OCR flag, so each call creates a separate
        // document.
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("share " + type + withOcr, null);
        page = Fixtures.cameraPage(document);
        // Gives the page a stored 300x400 result image; the size test reads page.resultFileSize
        // afterwards.
        PSPersistenceService.sharedInstance().persistFinalImage(Fixtures.pagePhoto(300, 400), page);
        // With empty OCR text only .pdf and .jpg are offered; with text, .txt and "text" are
        // offered as well, as the first test asserts.
        page.ocr = withOcr ? "recognised text" : "";
        PSShareDocumentBean bean = new PSShareDocumentBean();
        bean.document = document;
        bean.pageList = new ArrayList<>(Arrays.asList(page));
        PSShareObject shareObject = new PSShareObject();
        shareObject.shareDocumentBeanList = new ArrayList<>(Arrays.asList(bean));
        shareObject.shareType = type;
        return shareObject;
    }

    /**
     * ShareActivity takes its input from the static field rather than from the intent, so the
     * field must be set before the activity is built. setup() runs the lifecycle through resume,
     * and idle() is called before any view is read.
     */
    private static ShareActivity start(PSShareObject shareObject) {
        ShareActivity.shareObject = shareObject;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the text of every adapter item, selected or not, in spinner order.
     */
    private static List<String> items(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /**
     * Reads only the rows the RecyclerView has attached as children, so every app must fit on
     * screen; with three apps they do.
     */
    private static List<String> apps(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        List<String> apps = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            apps.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewAppTitle)).getText().toString());
        }
        return apps;
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * Sends a down and then an up 50 ms later at the row's centre, expressed in the parent's
     * coordinates (row left/top plus half the row size). The events go to the list, not the row,
     * so the list's own touch handling decides which row was hit, as a real tap would.
     */
    private static void tap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View list = (View) view.getParent();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getLeft() + x, view.getTop() + y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getLeft() + x, view.getTop() + y, 0));
    }

    @Test
    public void eachModeShowsItsTitleFileTypesEstimatedSizesAndTheAppsThatTakeTheShare() throws Exception {
        // Each row gives the share type, the expected toolbar title, the file types offered when
        // the page has OCR text, and the apps listed for the initial file type. Save to storage
        // lists no apps.
        Object[][] modes = {
                {kPSShareTypeIntent, "Share", Arrays.asList(".pdf", ".jpg", ".txt", "text"), Arrays.asList("Drive", "Mail")},
                {kPSShareTypeEmailToMySelf, "Send email to myself", Arrays.asList(".pdf", ".jpg", ".txt", "text"), Arrays.asList("Mail")},
                {kPSShareTypeSaveToDisk, "Save to storage", Arrays.asList(".pdf", ".jpg", ".txt"), Arrays.asList()}};
        for (Object[] mode : modes) {
            ShareActivity activity = start(shareObject((PSGlobal.PSShareType) mode[0], true));
            assertEquals(mode[1], activity.getSupportActionBar().getTitle());
            assertEquals(mode[2], items(activity, R.id.spinFileType));
            assertEquals(mode[3], apps(activity));
        }
        // page is the page from the last loop iteration, the save-to-storage document. For
        // example, if size were 10000 bytes, integer arithmetic gives Medium 7500, Small 5800 and
        // Smallest 4600, each formatted by formatPageSize.
        long size = page.resultFileSize; // saved at quality 80: the estimates take 75, 58 and 46 %
        assertEquals(Arrays.asList("Large (" + formatPageSize(size) + ")", "Medium (~" + formatPageSize(size * 75 / 100) + ")",
                "Small (~" + formatPageSize(size * 58 / 100) + ")", "Smallest (~" + formatPageSize(size * 46 / 100) + ")"),
                items(start(shareObject(kPSShareTypeIntent, false)), R.id.spinFileSize));
        // A document without OCR text loses the .txt and "text" choices.
        assertEquals(Arrays.asList(".pdf", ".jpg"), items(start(shareObject(kPSShareTypeIntent, false)), R.id.spinFileType));
    }

    @Test
    public void choosingAnAppReturnsTheShareIntentAimedAtItAndKeepsTypeAndSize() throws Exception {
        ShareActivity activity = start(shareObject(kPSShareTypeIntent, false));
        // Position 1 of the file type spinner is .jpg, and position 2 of the size spinner is
        // Small; the settings asserts at the end of the test confirm both.
        select(activity, R.id.spinFileType, 1);
        select(activity, R.id.spinFileSize, 2);
        assertEquals(Arrays.asList("Drive", "Mail", "Photos"), apps(activity));
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Child 2 is the Photos row, the last entry in the alphabetical list asserted above.
        tap(list.getChildAt(2));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The screen reports the user's choice as an intent stored under "shareIntent" in its
        // result.
        Intent shareIntent = shadowOf(activity).getResultIntent().getParcelableExtra("shareIntent");
        assertEquals(new ComponentName("com.example.photos", "com.example.photos.SendActivity"), shareIntent.getComponent());
        assertEquals(Intent.ACTION_SEND, shareIntent.getAction());
        assertEquals("image/jpeg", shareIntent.getType());
        // The chosen type and size are stored as the new defaults, and tearDown resets them.
        assertEquals(PSGlobal.PSShareFileType.kPSShareFileTypeJPG, settings.defaultShareFileType);
        assertEquals(PSGlobal.PSShareFileSize.kPSShareFileSizeSmall, settings.defaultShareFileSize);
    }

    @Test
    public void savingToStorageKeepsTheChosenFolderAndTheOverwriteChoice() throws Exception {
        // Read access to external storage is granted, and a Scans folder is created there for the
        // folder chooser to list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File target = new File(Environment.getExternalStorageDirectory(), "Scans");
        target.mkdirs();
        ShareActivity activity = start(shareObject(kPSShareTypeSaveToDisk, false));

        activity.findViewById(R.id.containerStorageFolder).performClick();
        idle();
        // The chooser is taken from the second slot of the activity's fragment list.
        FolderChooserDialog chooser = (FolderChooserDialog) activity.getSupportFragmentManager().getFragments().get(1);
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        // The row index comes from looking up "Scans" in the dialog's item list, so the test does
        // not depend on the listing order.
        chooser.onSelection(dialog, null, dialog.getItems().indexOf("Scans"), "Scans"); // the row's tap
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Confirming the dialog both stores the absolute path in settings and shows it in the
        // folder label.
        assertEquals(target.getAbsolutePath(), settings.pathForSaveToStorageFolder);
        assertEquals(target.getAbsolutePath(), ((TextView) activity.findViewById(R.id.txtStorageFolder)).getText().toString());

        ((CheckBox) activity.findViewById(R.id.chkOverwrite)).setChecked(false);
        // Confirming stores the unchecked overwrite box in settings and finishes with RESULT_OK
        // but no share intent, because saving to storage needs no target app.
        activity.findViewById(R.id.buttonConfirmSaveToStorage).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getParcelableExtra("shareIntent"));
        assertEquals(false, settings.overwriteExistingFile);
    }

    /**
     * onFolderSelection is called directly, once for each refusal: a folder inside the app's own
     * document folder, then one that cannot be written. Each refusal shows a toast and leaves the
     * stored folder unchanged.
     */
    @Test
    public void aFolderInsideTheAppsDocumentsOrOneThatCannotBeWrittenIsRefused() throws Exception {
        ShareActivity activity = start(shareObject(kPSShareTypeSaveToDisk, false));
        File inside = new File(FileUtil.pathForDocumentFolder(), "sub");
        inside.mkdirs();
        activity.onFolderSelection(new FolderChooserDialog(), inside);
        assertEquals("Must not be in " + FileUtil.pathForDocumentFolder().getAbsolutePath() + "!", ShadowToast.getTextOfLatestToast());
        activity.onFolderSelection(new FolderChooserDialog(), new File("/proc/self")); // not writable, even for root
        assertEquals("This directory cannot be written!", ShadowToast.getTextOfLatestToast());
        assertEquals(savedFolder, settings.pathForSaveToStorageFolder);
    }
}
