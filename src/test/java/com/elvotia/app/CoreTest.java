/*
 * Robolectric tests of document, folder and page storage. Items are made through
 * PSPersistenceService and the Fixtures helpers, and each io task runs with
 * goWithScheduler(Schedulers.immediate()), so its work happens on the test thread; idle() is
 * called before the outcome is read. Each test then checks both the DBService rows and the files
 * on disk. Because earlier tests' rows remain, assertions filter by the titles or ids the test
 * itself created rather than counting everything.
 */
package com.elvotia.app;

import android.net.Uri;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.task.io.PSCopyPageTask;
import com.elvotia.app.task.io.PSCreatePagesTask;
import com.elvotia.app.task.io.PSDeleteDocumentTask;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.task.io.PSMergeDocumentTask;
import com.elvotia.app.task.io.PSMoveItemTask;
import com.elvotia.app.task.io.PSMovePageTask;
import com.elvotia.app.task.io.PSStreamLoadingTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.schedulers.Schedulers;

import static com.elvotia.app.Fixtures.cameraPage;
import static com.elvotia.app.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final PSPersistenceService persistence = PSPersistenceService.sharedInstance();
    private DBService db;

    @Before
    public void setUp() throws Exception {
        db = DBService.sharedInstance();
    }

    /** The listed titles among the given ones (the database outlives a test). */
    private List<String> titles(PSGlobal.PSDocumentSortBy sortBy, List<String> among) {
        // Keeps the database's order and drops titles not asked for, so the result shows only how
        // the given titles are ordered relative to each other.
        List<String> titles = new ArrayList<>();
        for (PSDocumentInfoBean bean : db.selectAllDocumentWithFirstPageOrderBy(sortBy, "")) {
            if (among.contains(bean.document.documentTitle)) titles.add(bean.document.documentTitle);
        }
        return titles;
    }

    @Test
    public void foldersAndDocumentsAreListedFoldersFirstInTheChosenOrder() throws Exception {
        persistence.persistNewDocument("sort beta", null);
        PSDocument folder = persistence.persistNewFolder("sort folder", null);
        persistence.persistNewDocument("sort alpha", folder);
        List<String> ours = Arrays.asList("sort folder", "sort alpha", "sort beta");
        assertEquals(ours, titles(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, ours));
        assertEquals(Arrays.asList("sort folder", "sort beta", "sort alpha"), titles(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC, ours));
        // A document created in a folder carries the folder's documentID as its directoryId.
        assertEquals(folder.documentID, db.selectAllDocumentInDirectory(folder).get(0).directoryId);
    }

    @Test
    public void aCameraPageGetsItsThumbnailAndRowAndDeletingTheDocumentRemovesThem() throws Exception {
        PSDocument document = persistence.persistNewDocument("doc", null);
        PSPage first = cameraPage(document);
        PSPage second = cameraPage(document);
        // A camera page is expected to have a non-empty thumbnail.jpg in its own storage folder as
        // soon as it is made.
        assertTrue(new File(first.absoluteStoragePath(), "thumbnail.jpg").length() > 0);
        List<PSPage> pages = db.selectAllPageInDocument(document.documentID);
        assertEquals(2, pages.size());
        // Pages get indexes in creation order starting at 0, and a new page is not yet marked as
        // processed.
        assertEquals(0, pages.get(0).pageIndex);
        assertEquals(1, pages.get(1).pageIndex);
        assertFalse(pages.get(0).isProcessCompleted);

        Fixtures.Outcome outcome = new Fixtures.Outcome();
        // Deleting the document must remove its row, its page rows, each page's folder and the
        // original images.
        new PSDeleteDocumentTask(Collections.singletonList(document), outcome).goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(outcome.succeeded);
        assertNull(db.selectPSDocument(document.documentID));
        assertTrue(db.selectAllPageInDocument(document.documentID).isEmpty());
        assertFalse(first.absoluteStoragePath().exists());
        assertFalse(second.absoluteOriginalImagePath().exists());
    }

    @Test
    public void deletingAFolderDeletesItsDocumentsAndTheirPages() throws Exception {
        PSDocument folder = persistence.persistNewFolder("folder", null);
        PSDocument inner = persistence.persistNewDocument("inner", folder);
        PSPage page = cameraPage(inner);
        Fixtures.Outcome outcome = new Fixtures.Outcome();
        new PSDeleteDocumentTask(Collections.singletonList(folder), outcome).goWithScheduler(Schedulers.immediate());
        idle();
        assertNull(db.selectPSDocument(inner.documentID));
        assertFalse(page.absoluteStoragePath().exists());
    }

    @Test
    public void pagesAreCopiedMovedAndDeletedWithTheirFiles() throws Exception {
        PSDocument source = persistence.persistNewDocument("source", null);
        PSDocument target = persistence.persistNewDocument("target", null);
        PSPage page = cameraPage(source);
        PSPage other = cameraPage(source);

        Fixtures.Outcome copied = new Fixtures.Outcome();
        new PSCopyPageTask(Collections.singletonList(page), target, copied).goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(copied.succeeded);
        PSPage copy = db.selectAllPageInDocument(target.documentID).get(0);
        assertTrue(new File(copy.absoluteStoragePath(), "thumbnail.jpg").exists());
        // The copy gets its own storage path, so the two pages do not share a folder.
        assertFalse(copy.storagePath.equals(page.storagePath));

        Fixtures.Outcome moved = new Fixtures.Outcome();
        new PSMovePageTask(Collections.singletonList(other), target, moved).goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(moved.succeeded);
        // Moving transfers the page: the target then has the copy plus the moved page, and the
        // source keeps one page.
        assertEquals(2, db.selectAllPageInDocument(target.documentID).size());
        assertEquals(1, db.selectAllPageInDocument(source.documentID).size());

        Fixtures.Outcome deleted = new Fixtures.Outcome();
        new PSDeletePageTask(Collections.singletonList(copy), deleted).goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(deleted.succeeded);
        List<PSPage> left = db.selectAllPageInDocument(target.documentID);
        assertEquals(1, left.size());
        // The copy had index 0 and the moved page index 1; after the copy is deleted, the
        // remaining page is renumbered to 0, so indexes stay contiguous.
        assertEquals(0, left.get(0).pageIndex);
        assertFalse(copy.absoluteStoragePath().exists());
        assertTrue(page.absoluteOriginalImagePath().exists()); // still used by the source page
    }

    @Test
    public void itemsMoveIntoAFolderAndMergeKeepsEveryPageInOrder() throws Exception {
        PSDocument folder = persistence.persistNewFolder("folder", null);
        PSDocument a = persistence.persistNewDocument("a", null);
        PSDocument b = persistence.persistNewDocument("b", null);
        PSPage a1 = cameraPage(a);
        PSPage b1 = cameraPage(b);
        PSPage b2 = cameraPage(b);

        Fixtures.Outcome moved = new Fixtures.Outcome();
        // Both documents move in one task, and both must then be listed in the folder.
        new PSMoveItemTask(Arrays.asList(a, b), folder, moved).goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(moved.succeeded);
        assertEquals(2, db.selectAllDocumentInDirectory(folder).size());

        Fixtures.Outcome merged = new Fixtures.Outcome();
        // Merging b into a removes b's row and appends its pages after a's own, keeping b's order.
        new PSMergeDocumentTask(Arrays.asList(a, b), a, merged).goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(merged.succeeded);
        assertNull(db.selectPSDocument(b.documentID));
        List<PSPage> pages = db.selectAllPageInDocument(a.documentID);
        assertEquals(Arrays.asList(a1.pageID, b1.pageID, b2.pageID),
                Arrays.asList(pages.get(0).pageID, pages.get(1).pageID, pages.get(2).pageID));
        // b2 had index 1 in b and becomes 2 in a, after a1 (0) and b1 (1).
        assertEquals(2, pages.get(2).pageIndex);
    }

    @Test
    public void createPagesKeepsTheReadableImagesAndReportsAMissingOne() throws Exception {
        PSDocument document = persistence.persistNewDocument("gallery", null);
        File image = new File(FileUtil.pathForDocumentFolder(), "gallery.jpg");
        Fixtures.writeJpeg(Fixtures.pagePhoto(300, 400), image);
        final List<PSPage> created = new ArrayList<>();
        // A one-element array lets the anonymous listener hand the exception back, since captured
        // locals must be effectively final.
        final PSException[] first = new PSException[1];
        new PSCreatePagesTask(document, Arrays.asList(image.getAbsolutePath(), "/missing/image.jpg"),
                new PSCreatePagesTask.PSCreatePagesTaskListenner() {
                    public void onDone(ArrayList<PSPage> newPageList, PSException firstException) {
                        created.addAll(newPageList);
                        first[0] = firstException;
                    }
                }).goWithScheduler(Schedulers.immediate());
        idle();
        // One path is readable and one missing: the readable image still becomes a page, and the
        // failure is reported through firstException rather than stopping the task.
        assertEquals(1, created.size());
        assertNotNull(first[0]);
        // The new page's original image is the given file itself, at the same path.
        assertEquals(image, created.get(0).absoluteOriginalImagePath());
        assertTrue(created.get(0).absoluteThumbnailImagePath().exists());
    }

    @Test
    public void streamLoadingCopiesAnImageAndReportsAMissingSource() throws Exception {
        File source = new File(FileUtil.pathForDocumentFolder(), "picked.jpg");
        Fixtures.writeJpeg(Fixtures.pagePhoto(200, 300), source);
        File out = new File(FileUtil.pathForDocumentFolder(), "copied.jpg");
        Fixtures.Outcome loaded = new Fixtures.Outcome();
        new PSStreamLoadingTask(Uri.fromFile(source), out, loaded).goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(loaded.succeeded);
        // Equal lengths show the whole stream was copied to the output file.
        assertEquals(source.length(), out.length());

        Fixtures.Outcome missing = new Fixtures.Outcome();
        new PSStreamLoadingTask(Uri.fromFile(new File("/missing.jpg")), out, missing).goWithScheduler(Schedulers.immediate());
        idle();
        // A missing source is reported through the listener's error instead of being thrown.
        assertNotNull(missing.error);
    }

    @Test
    public void patchesRunOnceAndDropPagesWhoseOriginalIsGone() throws Exception {
        PSDocument document = persistence.persistNewDocument("doc", null);
        PSPage kept = cameraPage(document);
        PSPage lost = cameraPage(document);
        // Deleting only this page's original is what the patches must detect; the other page keeps
        // its files.
        lost.absoluteOriginalImagePath().delete();
        PatchTask patchTask = PatchTask.sharedInstance();
        assertFalse(patchTask.allDone());
        Fixtures.Outcome outcome = new Fixtures.Outcome();
        patchTask.setListener(outcome);
        patchTask.goWithScheduler(Schedulers.immediate());
        idle();
        assertTrue(outcome.succeeded);
        // After the run, every patch reports done, so the next start has nothing left to run.
        assertTrue(patchTask.allDone());
        List<PSPage> pages = db.selectAllPageInDocument(document.documentID);
        // Only the page whose original still exists remains, identified by its pageID.
        assertEquals(1, pages.size());
        assertEquals(kept.pageID, pages.get(0).pageID);
    }
}
