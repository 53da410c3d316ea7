package com.elvotia.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvotia.app.activity.PdfSettingsActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.imagepicker.model.ImageEntry;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.ExportUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elvotia.app.Fixtures.cameraPage;
import static com.elvotia.app.Fixtures.idle;
import static com.elvotia.app.Fixtures.pagePhoto;
import static com.elvotia.app.Fixtures.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The document screen's jobs: the gallery picker, PDF settings, and the document grid. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreenTest {

    /** The phone's media store: the image rows the gallery picker reads, sorted as asked. */
    public static class PhoneMedia extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            db.execSQL("create table images (_id integer primary key, _data text, bucket_id integer, bucket_display_name text, date_modified integer)");
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "" + db.insert("images", null, values));
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private DBService db;

    @Before
    public void setUp() throws Exception {
        db = DBService.sharedInstance();
        Robolectric.buildContentProvider(PhoneMedia.class).create(MediaStore.AUTHORITY);
    }

    /** A photo in the phone's gallery: its file and its MediaStore row. */
    private File galleryImage(String album, long bucketId, long modified) throws Exception {
        File file = new File(app.getFilesDir(), album + modified + ".jpg");
        writeJpeg(pagePhoto(300, 400), file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** A camera page that has been through processing (result.jpg, thumbnail, row marked). */
    private static PSPage processedPage(PSDocument document) throws Exception {
        PSPage page = cameraPage(document);
        page.documentProcessInfo = new PSDocumentProcessInfo();
        PSSaveResultImageTask.syncGo(page, pagePhoto(200, 300));
        return page;
    }

    private static void click(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void thePickerShowsAlbumsNewestFirstAndReturnsThePickedImages() throws Exception {
        File old = galleryImage("Camera", 1, 100);
        galleryImage("Screenshots", 2, 300);
        File mid = galleryImage("Camera", 1, 200);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        idle();
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        assertEquals("Screenshots (1)", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.label)).getText().toString());
        click(grid, 1);
        assertEquals("Camera", title(picker));
        click(grid, 1); // the older photo, then the newer one
        click(grid, 0);
        assertEquals("2 SELECTED", title(picker));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<String> paths = new ArrayList<>();
        for (ImageEntry entry : shadow.getResultIntent().<ImageEntry>getParcelableArrayListExtra("imageEntryList")) {
            paths.add(entry.path);
        }
        assertEquals(Arrays.asList(old.getPath(), mid.getPath()), paths);
    }

    @Test
    public void backFromAnAlbumShowsTheAlbumsAndBackAgainCancels() throws Exception {
        galleryImage("Camera", 1, 100);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        idle();
        click((RecyclerView) picker.findViewById(R.id.recycler_view), 0);
        picker.onBackPressed();
        assertEquals(app.getString(R.string.PICKER_TITLE), title(picker));
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void pdfSettingsAreStoredReturnedAndShapeTheNextPdf() throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("pdf settings doc", null);
        processedPage(document);
        Intent intent = new Intent(app, PdfSettingsActivity.class).putExtra("document", document);
        PdfSettingsActivity settings = Robolectric.buildActivity(PdfSettingsActivity.class, intent).setup().get();
        Spinner paperSizes = settings.findViewById(R.id.spinPaperSize);
        for (int i = 0; i < paperSizes.getCount(); i++) {
            if (paperSizes.getItemAtPosition(i).equals("North America - Letter")) paperSizes.setSelection(i);
        }
        settings.findViewById(R.id.radioLandscape).performClick();
        settings.findViewById(R.id.radioFill).performClick();
        ((EditText) settings.findViewById(R.id.editMarginLeft)).setText("36");
        shadowOf(settings).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        PSDocument updated = shadowOf(settings).getResultIntent().getParcelableExtra("updated_document");
        PSDocument stored = db.selectPSDocument(document.documentID);
        assertEquals(35, stored.paperSizeID);
        assertEquals(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape, stored.pageOrientation);
        assertEquals(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeFill, stored.pageContentMode);
        assertEquals(36, stored.pageMarginLeft);
        assertEquals(35, updated.paperSizeID);

        PSShareDocumentBean bean = new PSShareDocumentBean();
        bean.document = updated;
        bean.pageList = db.selectAllPageInDocument(document.documentID);
        bean.outputFileNameWithOutExtention = "pdf settings";
        File pdf = ExportUtil.exportToPDF(app.getCacheDir(), bean, PSGlobal.PSShareFileSize.kPSShareFileSizeActual, true);
        try (PDDocument read = Loader.loadPDF(pdf)) {
            PDRectangle box = read.getPage(0).getMediaBox();
            assertEquals(792, box.getWidth(), 1);
            assertEquals(612, box.getHeight(), 1);
        }
    }
}
