/*
 * Reads and writes the document, page, paper_size and paper_size_group tables through one
 * DBHelper, behind a singleton. Reads run SQL, walk the cursor and build model objects from rows,
 * with joined rows split by column offsets such as PSDocument.columnCount. Writes take
 * ContentValues from the models' getContentValue. Inserts that drop the ID column let SQLite
 * assign it and then copy the new row id back into the passed object. Page edits also stamp the
 * owning document's modify date, and each query closes its cursor before returning.
 */
package com.elvotia.app.backend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSGlobal.PSDocumentSortBy;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.PSPaperSizeGroup;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBService {

    /**
     * Built once in the constructor and asked for a database on each call instead of keeping a
     * handle; SQLiteOpenHelper keeps the opened database for reuse.
     */
    private DBHelper dbHelper;

    private static DBService instance;

    /**
     * Creation is synchronized on the class, so threads racing on the first call still get one
     * instance. If the constructor throws, instance stays null and the next call tries again.
     */
    public static DBService sharedInstance() throws PSException {
        synchronized (DBService.class) {
            if (instance == null) {
                instance = new DBService();
            }
        }

        return instance;
    }

    /**
     * Any failure while building the helper is wrapped in PSException, which sharedInstance passes
     * on to its caller.
     */
    private DBService() throws PSException {
        try {
            dbHelper = new DBHelper(PSApplication.getAppContext());

        } catch (Exception ex) {
            throw new PSException(ex);
        }

    }

    /* Document Function */
    public boolean updatePSDocumentDateModify(int documentID, Date dateModify) {
        // A document id of 0 stands for no document: nothing is written and the call still reports
        // success, which keeps updatePSPage working for pages not yet in a document.
        if (documentID == 0)
            return true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues newValues = new ContentValues();

        // DateModify
        newValues.put("i_date_modify", dateModify.getTime());

        // Which row to update, based on the ID

        int result = db.update("document", newValues, "i_document_id=" + documentID, null);
        // update returns the number of rows changed, so an id with no row gives false.
        return result > 0 ? true : false;
    }

    /**
     * Stamps only the page row; unlike updatePSPage, it leaves the owning document's date alone.
     */
    public boolean updatePSPageDateModify(int pageID, Date dateModify) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues newValues = new ContentValues();

        // DateModify
        newValues.put("i_date_modify", dateModify.getTime());

        // Which row to update, based on the ID

        int result = db.update("page", newValues, "i_page_id=" + pageID, null);
        return result > 0 ? true : false;
    }

    /**
     * Returns null when no row has this id; if the loop ever saw several rows, the last one read
     * would win.
     */
    public PSDocument selectPSDocument(int documentId) {
        PSDocument document = null;

        String query = "select * from document where i_document_id = " + documentId;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            document = new PSDocument(cs);
        }

        cs.close();
        return document;
    }

    /**
     * Returns true or throws, never false. On success the passed document gets the new id.
     */
    public boolean insertPSDocument(PSDocument newDocument) throws PSException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = newDocument.getContentValue();

        // remove id, the database assigns it
        values.remove("i_document_id");

        try {
            // insertOrThrow returns the new row id as a long, cast to int here. A constraint error
            // raises SQLException, which becomes PSException.
            int id = (int) db.insertOrThrow("document", null, values);
            newDocument.documentID = id;
            return true;
        } catch (SQLException ex) {
            throw new PSException(ex);
        }
    }

    /**
     * Writes every value from getContentValue to the row with this id; a result of false means no
     * row matched.
     */
    public boolean updatePSDocument(PSDocument document) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = document.getContentValue();
        int result = db.update("document", newValues, "i_document_id=" + document.documentID, null);

        return result > 0 ? true : false;
    }

    /**
     * Issues a delete on the document table only, with no delete on page.
     */
    public boolean deletePSDocument(PSDocument document) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete("document", "i_document_id=" + document.documentID, null);
        return result > 0 ? true : false;
    }

    /**
     * A null, empty or all-space search gives the unfiltered list. Any other term is used
     * untrimmed, so " tax" keeps its leading space in the pattern.
     */
    public List<PSDocumentInfoBean> selectAllDocumentWithFirstPageOrderBy(PSDocumentSortBy orderBy, String searchString) {
        if (searchString == null || searchString.trim().length() == 0)
            return internalSelectAllDocumentWithFirstPageOrderBy(orderBy);

        else {
            return internalSelectAllDocumentWithFirstPageOrderBy(orderBy, searchString);
        }
    }

    private List<PSDocumentInfoBean> internalSelectAllDocumentWithFirstPageOrderBy(PSDocumentSortBy orderBy) {

        List<PSDocumentInfoBean> documentInfoBeanList = new ArrayList<>();

        // The gp subquery gives each document its lowest page index, page count and summed
        // i_result_file_size. Joining it back to page picks the page at that lowest index as the
        // first page. The left join keeps documents without pages, and the outer group by leaves
        // one row per document.
        String query = "select d.*, posible_first_page.* " +
                "from document d " +
                "left join (select  p.*, gp.page_count ,gp.document_size  from page p " +
                "inner join (select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count,SUM(i_result_file_size) as document_size  from page  group by  i_document_id) gp " +
                "on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index) as posible_first_page on d.i_document_id = posible_first_page.i_document_id " +
                "group by d.i_document_id ";

        // Directories first
        query += " order by d.i_is_directory desc";

        // An orderBy matching none of these branches leaves only the directories-first ordering.
        if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
            query += ", d.i_date_create asc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
            query += ", d.i_date_create desc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
            query += ", d.i_date_modify asc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
            query += ", d.i_date_modify desc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByNameASC) {
            // NOCASE makes the title sort ignore ASCII case, so "apple" comes before "Banana".
            query += ", d.c_document_title COLLATE NOCASE asc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByNameDESC) {
            query += ", d.c_document_title COLLATE NOCASE desc";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            PSDocument document = new PSDocument(cs);
            // Page columns start right after the document columns. The next two columns are
            // page_count and document_size: with 5 document and 10 page columns, they would sit at
            // indexes 15 and 16.
            PSPage firstPage = new PSPage(cs, PSDocument.columnCount);

            PSDocumentInfoBean documentInfoBean = new PSDocumentInfoBean();
            documentInfoBean.document = document;
            documentInfoBean.firstPage = firstPage;

            documentInfoBean.pageCount = cs.getInt(PSDocument.columnCount + PSPage.columnCount);
            documentInfoBean.documentSize = cs.getInt(PSDocument.columnCount + PSPage.columnCount + 1);

            // A document without pages gets NULLs from the left join, so its page count reads 0
            // here and the PSPage built from those NULL columns is dropped.
            if (documentInfoBean.pageCount == 0) {
                documentInfoBean.firstPage = null;
            }

            documentInfoBeanList.add(documentInfoBean);
        }

        cs.close();
        return documentInfoBeanList;
    }

    private List<PSDocumentInfoBean> internalSelectAllDocumentWithFirstPageOrderBy(PSDocumentSortBy orderBy, String searchString) {
        List<PSDocumentInfoBean> documentInfoBeanList = new ArrayList<PSDocumentInfoBean>();

        // main is the same first-page join as the unfiltered query. sub counts, per document, the
        // pages whose title, note or OCR text contains the term. A document is kept when its title
        // matches or at least one of its pages does, and sub.p_count follows all of main's
        // columns.
        String query = "select main.*,sub.p_count from (select d.*, posible_first_page.* " +
                "from document d " +
                "left join (select  p.*, gp.page_count ,gp.document_size  from page p " +
                "inner join  (select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count,SUM(i_result_file_size) as document_size  from page  group by  i_document_id) gp " +
                " on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index) as posible_first_page " +
                " on d.i_document_id = posible_first_page.i_document_id) as main " +
                "left join (select p.i_document_id, count(*) as p_count from page p where p.c_title LIKE ?" +
                " or p.c_note LIKE ? or p.c_ocr LIKE ? COLLATE NOCASE  group by p.i_document_id) as sub on main.i_document_id = sub.i_document_id " +
                "where main.c_document_title LIKE ?" +
                " COLLATE NOCASE or sub.p_count > 0 ";

        query += " order by main.i_is_directory desc";

        if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
            query += ", main.i_date_create asc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
            query += ", main.i_date_create desc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
            query += ", main.i_date_modify asc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
            query += ", main.i_date_modify desc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByNameASC) {
            query += ", main.c_document_title COLLATE NOCASE asc";
        } else if (orderBy == PSDocumentSortBy.kPSDocumentSortByNameDESC) {
            query += ", main.c_document_title COLLATE NOCASE desc";
        }

        // The term is wrapped in % for a contains match: "inv" matches "Invoice". A % or _ inside
        // the term also acts as a LIKE wildcard.
        String likePattern = "%" + searchString + "%";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The four placeholders are filled in order: page title, page note, page OCR text,
        // document title.
        Cursor cs = db.rawQuery(query, new String[]{likePattern, likePattern, likePattern, likePattern});

        while (cs.moveToNext()) {
            PSDocument document = new PSDocument(cs);
            PSPage firstPage = new PSPage(cs, PSDocument.columnCount);

            PSDocumentInfoBean documentInfoBean = new PSDocumentInfoBean();
            documentInfoBean.document = document;
            documentInfoBean.firstPage = firstPage;

            documentInfoBean.pageCount = cs.getInt(PSDocument.columnCount + PSPage.columnCount);
            documentInfoBean.documentSize = cs.getInt(PSDocument.columnCount + PSPage.columnCount + 1);
            // search result page count
            documentInfoBean.searchPageCount = cs.getInt(PSDocument.columnCount + PSPage.columnCount + 2);

            // A document matched only by its title has no sub row, so its searchPageCount reads 0,
            // just as a pageless document's page count does.
            if (documentInfoBean.pageCount == 0) {
                documentInfoBean.firstPage = null;
            }

            documentInfoBeanList.add(documentInfoBean);
        }

        cs.close();
        return documentInfoBeanList;
    }

    /**
     * Lists only the direct children of this directory, one level deep, with rows of lower
     * i_is_directory first.
     */
    public List<PSDocument> selectAllDocumentInDirectory(PSDocument document) {
        List<PSDocument> documents = new ArrayList<>();

        String query = "select *  from document where i_directory_id = " + document.documentID + " order by i_is_directory asc";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            PSDocument doc = new PSDocument(cs);
            documents.add(doc);
        }

        cs.close();
        return documents;
    }

    /**
     * Pages come back in page-index order; updatePSPagesIndex(int) relies on this order when it
     * renumbers.
     */
    public List<PSPage> selectAllPageInDocument(int documentID) {
        List<PSPage> pages = new ArrayList<>();

        String query = "select *  from page where i_document_id = " + documentID + " order by i_page_index";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            PSPage page = new PSPage(cs);
            pages.add(page);
        }

        cs.close();
        return pages;
    }

    /**
     * COUNT always yields one row, so a document without pages returns 0.
     */
    public int selectPageCountInDocument(PSDocument document) {
        int pageCount = 0;

        String query = "select COUNT(i_page_id) from page where i_document_id = " + document.documentID;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            pageCount = cs.getInt(0);
        }

        cs.close();
        return pageCount;
    }

    public int selectMaxPageIndexInDocument(PSDocument document) {
        int maxPageIndex = -1;
        // With no pages MAX returns null and the result stays -1, so a new document's first page
        // gets index 0, as updatePSPagesIndex numbers pages.
        String query = "select MAX(i_page_index) as max_page_index from page where i_document_id = " + document.documentID;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            if (!cs.isNull(0)) maxPageIndex = cs.getInt(0);
        }

        cs.close();
        return maxPageIndex;
    }

    /* Page Function */
    public boolean insertPSPage(PSPage newPage) throws PSException {
        // Same flow as insertPSDocument: the id is removed so SQLite assigns it, and the new id is
        // written into newPage.pageID.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = newPage.getContentValue();
        values.remove("i_page_id");

        try {
            int id = (int) db.insertOrThrow("page", null, values);
            newPage.pageID = id;
            return true;
        } catch (SQLException ex) {
            throw new PSException(ex);
        }
    }

    /**
     * Always returns true, even when no row has this page id.
     */
    public boolean updatePSPage(PSPage page) {
        PSGlobal.PSLog("already update page date modify");
        // The date is set on the caller's page object before the write, so the object and the row
        // agree. The same timestamp then goes to the owning document.
        Date dateModify = new Date();
        page.dateModify = dateModify;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = page.getContentValue();
        db.update("page", newValues, "i_page_id=" + page.pageID, null);

        updatePSDocumentDateModify(page.documentID, dateModify);
        return true;
    }

    /**
     * Reloads the document's pages in index order and numbers them again from 0, closing gaps:
     * indexes 0, 2, 5 become 0, 1, 2.
     */
    public void updatePSPagesIndex(int documentID) {
        List<PSPage> pageList = selectAllPageInDocument(documentID);
        updatePSPagesIndex(pageList);
    }

    public boolean updatePSPagesIndex(List<PSPage> pageList) {
        // Numbers the pages by list position, changing the caller's objects, so the list order
        // becomes the stored order.
        for (int i = 0; i < pageList.size(); i++) {
            pageList.get(i).pageIndex = i;
        }

        ContentValues values;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Each page is written with its own update call, with no transaction around the loop.
        for (PSPage page : pageList) {
            values = new ContentValues();
            values.put("i_page_index", page.pageIndex);
            db.update("page", values, "i_page_id=" + page.pageID, null);
        }

        // Update modify date
        if (pageList.size() > 0) {
            // The modify date goes to the first page's document only; an empty list writes nothing
            // and still returns true.
            PSPage page = pageList.get(0);
            updatePSDocumentDateModify(page.documentID, new Date());
        }

        return true;
    }

    /**
     * Writes each page's index and document id exactly as set on the objects. It neither renumbers
     * pages nor touches any document's modify date.
     */
    public boolean updatePSPagesForMerge(List<PSPage> pageList) {
        ContentValues values;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (PSPage page : pageList) {
            values = new ContentValues();
            values.put("i_page_index", page.pageIndex);
            values.put("i_document_id", page.documentID);
            db.update("page", values, "i_page_id=" + page.pageID, null);
        }

        return true;
    }

    /**
     * Always returns true, whether or not a row was removed.
     */
    public boolean deletePSPage(PSPage page) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("page", "i_page_id=" + page.pageID, null);

        return true;
    }

    /**
     * Returns pages whose b_is_process_completed flag is 0, lowest page id first.
     */
    public List<PSPage> selectAllIncompleteProcessPage() {
        List<PSPage> pages = new ArrayList<>();

        String query = "select * from page where b_is_process_completed = 0 order by i_page_id";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            PSPage page = new PSPage(cs);
            pages.add(page);
        }

        cs.close();
        return pages;
    }

    /**
     * The name is bound as a parameter, so quotes in a file name need no escaping.
     */
    public List<PSPage> selectPagesByOriginalFilename(String originalFilename) {
        List<PSPage> pages = new ArrayList<>();

        String query = "select * from page where c_original_file_name = ? order by i_page_id";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, new String[]{String.valueOf(originalFilename)});

        while (cs.moveToNext()) {
            PSPage page = new PSPage(cs);
            pages.add(page);
        }

        cs.close();
        return pages;
    }

    /* PaperSize */
    public boolean insertPSPaperSizeWithID(PSPaperSize paperSize) throws PSException {
        // Unlike insertPSPaperSize, this keeps the id from getContentValue, so the row is stored
        // under the caller's id and an id already taken fails as PSException.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = paperSize.getContentValue();

        try {
            int id = (int) db.insertOrThrow("paper_size", null, values);
            paperSize.paperSizeID = id;
            return true;
        } catch (SQLException ex) {
            throw new PSException(ex);
        }
    }

    public boolean insertPSPaperSize(PSPaperSize paperSize) throws PSException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = paperSize.getContentValue();

        // remove id, the database assigns it
        values.remove("i_paper_size_id");

        // The id is removed above, so SQLite assigns one, and it is copied into paperSizeID.
        try {
            int id = (int) db.insertOrThrow("paper_size", null, values);
            paperSize.paperSizeID = id;
            return true;
        } catch (SQLException ex) {
            throw new PSException(ex);
        }
    }

    /**
     * Writes all of the size's values to the row with its id; false means no row matched.
     */
    public boolean updatePSPaperSize(PSPaperSize paperSize) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = paperSize.getContentValue();
        int result = db.update("paper_size", newValues, "i_paper_size_id=" + paperSize.paperSizeID, null);

        return result > 0 ? true : false;
    }

    /**
     * Returns null when no paper size has this id.
     */
    public PSPaperSize selectPSPaperSizeByID(int paperSizeID) {
        String query = "select * from paper_size  where  i_paper_size_id=" + paperSizeID;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        PSPaperSize paperSize = null;

        while (cs.moveToNext()) {
            paperSize = new PSPaperSize(cs);
        }

        cs.close();
        return paperSize;
    }

    public List<PSPaperSizeInfoBean> selectAllPaperSize() {
        List<PSPaperSizeInfoBean> paperSizeInfoBeanList = new ArrayList<>();

        // The left join keeps sizes that have no group; their group columns come back NULL.
        String query = "select ps.*, psg.* " +
                "from paper_size ps " +
                "left join paper_size_group psg " +
                "on ps.i_paper_size_group_id = psg.i_paper_size_group_id " +
                "order by ps.i_paper_size_id";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            PSPaperSizeInfoBean bean = new PSPaperSizeInfoBean();

            PSPaperSize paperSize = new PSPaperSize(cs);
            // Group columns start right after the paper size columns, at index
            // PSPaperSize.columnCount.
            PSPaperSizeGroup paperSizeGroup = new PSPaperSizeGroup(cs, PSPaperSize.columnCount);

            bean.paperSize = paperSize;
            bean.paperSizeGroup = paperSizeGroup;

            paperSizeInfoBeanList.add(bean);
        }

        cs.close();
        return paperSizeInfoBeanList;
    }

    public List<PSPaperSizeInfoBean> selectShowPaperSize() {

        List<PSPaperSizeInfoBean> paperSizeInfoBeanList = new ArrayList<>();

        // Only sizes flagged for the select list are returned, ordered by group and then by id, so
        // sizes of one group sit together.
        String query = "select ps.*, psg.* " +
                "from paper_size ps " +
                "left join paper_size_group psg " +
                "on ps.i_paper_size_group_id = psg.i_paper_size_group_id " +
                "where ps.b_is_show_in_select_list = 1 " +
                "order by psg.i_paper_size_group_id, ps.i_paper_size_id";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            PSPaperSizeInfoBean bean = new PSPaperSizeInfoBean();

            PSPaperSize paperSize = new PSPaperSize(cs);
            PSPaperSizeGroup paperSizeGroup = new PSPaperSizeGroup(cs, PSPaperSize.columnCount);

            bean.paperSize = paperSize;
            bean.paperSizeGroup = paperSizeGroup;

            paperSizeInfoBeanList.add(bean);
        }

        cs.close();
        return paperSizeInfoBeanList;
    }

    /* Group */
    public boolean insertPSPaperSizeGroup(PSPaperSizeGroup paperSizeGroup) throws PSException {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Nothing is removed from these values, so the group keeps whatever id getContentValue
        // carries.
        ContentValues values = paperSizeGroup.getContentValue();

        try {
            int id = (int) db.insertOrThrow("paper_size_group", null, values);
            paperSizeGroup.paperSizeGroupID = id;
            return true;
        } catch (SQLException ex) {
            throw new PSException(ex);
        }
    }

    public boolean updatePSPaperSizeHideShow(PSPaperSize paperSize) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only the show flag is written; every other column of the size stays as stored.
        ContentValues values = new ContentValues();
        values.put("b_is_show_in_select_list", paperSize.isShowInSelectList);
        int result = db.update("paper_size", values, "i_paper_size_id=" + paperSize.paperSizeID, null);

        return result > 0 ? true : false;
    }

    public List<PSPage> selectAllPages() {
        List<PSPage> pages = new ArrayList<>();

        // Orders by page index alone across all documents, so pages of different documents are
        // interleaved: the page with index 0 of each document comes first.
        String query = "select *  from page order by i_page_index";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cs = db.rawQuery(query, null);

        while (cs.moveToNext()) {
            PSPage page = new PSPage(cs);
            pages.add(page);
        }

        cs.close();
        return pages;
    }
}
