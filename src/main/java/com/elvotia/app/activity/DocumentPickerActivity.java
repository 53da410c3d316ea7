/*
 * Lets the user browse the folder tree of stored documents and pick a target, which goes back to
 * the caller as the "selected_document" extra. The intent supplies the picker mode and the source
 * documents, and the source documents are left out of the list. reloadModel fills
 * documentInfoBeanList, which the adapter also holds, and reloadRecyclerView then redraws it.
 * Tapping a folder moves into it, and back moves to its parent; a null currentFolder means the
 * root. In document mode, tapping a document returns it; in folder mode, the OK button returns the
 * folder being shown.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSFolderInfoBean;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class DocumentPickerActivity extends BaseActivity implements SearchView.OnQueryTextListener{

    /**
     * Built over the same list instance as documentInfoBeanList, so reloading that list and
     * notifying the adapter is enough to redraw.
     */
    private MyAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLinearManager;
    /**
     * Created once and refilled in place by reloadModel; replacing the object instead would leave
     * the adapter showing the old list.
     */
    private List<PSDocumentInfoBean> documentInfoBeanList;
    private Toolbar toolbar;

    private View mainPanel;

    /**
     * Null means the root. The title, the search visibility, back navigation and the query filter
     * all key off this field.
     */
    private PSDocument currentFolder;
    /**
     * Read from the "pick_mode" extra. If it is absent this stays null, so canSelect falls into
     * its folder rules and the bottom bar stays hidden.
     */
    private DocumentPickerActivityMode pickerMode;
    /**
     * The documents being acted on. canSelect and isParentDirectory iterate it without a null
     * check, so the caller is expected to supply "source_documents".
     */
    private List<PSDocument> sourceDocumentList;

    private View bottomBar;
    private TextView btnCancel;
    private TextView btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_document_picker);

        documentInfoBeanList = new ArrayList<>();

        Intent intent = getIntent();
        // Both extras must be read before the first reloadModel, because canSelect depends on
        // pickerMode and sourceDocumentList.
        pickerMode = (DocumentPickerActivityMode)intent.getSerializableExtra("pick_mode");
        sourceDocumentList = intent.getParcelableArrayListExtra("source_documents");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainPanel = findViewById(R.id.data_panel);

        // RECYCLE VIEW
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLinearManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearManager);

        // DIVIDER
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        recycleViewOnItemClick(view, position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );

        // At this point the toolbar menu has not been inflated yet, so reloadModel finds no search
        // item and loads the unfiltered listing of the root.
        // The adapter is set first, so that onStart's refresh finds it even if this load fails.
        mAdapter = new MyAdapter(documentInfoBeanList);
        mRecyclerView.setAdapter(mAdapter);
        try {
            reloadModel();
        }
        catch (PSException ex){
            PSGlobal.PSExceptionDialog(this, ex);
        }

        bottomBar = findViewById(R.id.toolbar_bottom_container);
        btnCancel = (TextView) findViewById(R.id.btn_pick_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        btnOk = (TextView) findViewById(R.id.btn_pick_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the folder being viewed; at the root that is null.
                onOkWithDocument(currentFolder);
            }
        });

        // TITLE
        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument)
            PSGlobal.PSToast(this, PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_DOCUMENT_TITLE));
        else
            PSGlobal.PSToast(this, PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_FOLDER_TITLE));


        // Must come after bottomBar and btnOk are assigned, since it toggles both.
        updatePresentState(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads every time the activity becomes visible, so changes made elsewhere show up;
        // right after onCreate this repeats the first load.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_document_picker, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Search is offered only at the root and only in document mode; the navigation code calls
        // invalidateOptionsMenu so this is re-evaluated for the new folder.
        boolean visible = (isRootFolder() && pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        searchItem.setVisible(visible);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The menu rebuild runs later, so it sees the folder after the move below.
        invalidateOptionsMenu();

        if (isRootFolder()){
            super.onBackPressed();
        }
        else{
            // A folder's directoryId is its parent's documentID, with 0 for the root. For example,
            // a folder with directoryId 3 moves to folder 3, while one with directoryId 0 moves
            // back to the root.
            int parentDirId = currentFolder.directoryId;
            if (parentDirId == 0){
                currentFolder = null;
            }
            else {
                // If the lookup throws, the error is shown, currentFolder is unchanged and the same
                // folder is refreshed.
                try {
                    currentFolder = DBService.sharedInstance().selectPSDocument(parentDirId);
                } catch (Exception ex) {
                    PSGlobal.PSExceptionDialog(this, new PSException(ex));
                }
            }
            refresh();
            showDataPanelAnimation(android.R.anim.slide_in_left);
        }
    }

    public boolean onQueryTextSubmit(String query)
    {
        try{
            reloadModel();
            reloadRecyclerView();
        }
        catch (PSException ex){
            PSGlobal.PSExceptionDialog(this, ex);
        }

        // Returning false leaves SearchView's default handling of the submit in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        try{
            // reloadModel reads the query from the SearchView itself rather than from newText, so
            // every keystroke triggers a full database query.
            reloadModel();
            reloadRecyclerView();
        }
        catch (PSException ex){
            PSGlobal.PSExceptionDialog(this, ex);
        }

        return false;
    }

    private void updatePresentState(boolean animated)
    {
        ActionBar ab = getSupportActionBar();

        if (isRootFolder()){
            ab.setTitle(String.format("%s", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));
        }
        else{
            ab.setTitle(String.format("%s", currentFolder.documentTitle));
        }

        // In document mode a tap picks the item, so only folder mode needs the OK and cancel bar.
        boolean canShowBottomBar = (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        bottomBar.setVisibility((canShowBottomBar) ? View.VISIBLE : View.GONE);

        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder){
            // OK is disabled while viewing a folder that already directly holds any source
            // document. For example, if the sources sit in folder 5, OK is off inside folder 5 and
            // on elsewhere.
            boolean isEnable = !isParentDirectory();
            UIUtil.setEnabled(btnOk, isEnable);
        }
    }

    /**
     * Order matters: the list must be refilled before the adapter is notified, and the title and
     * bottom bar then follow currentFolder.
     */
    private void refresh()
    {
        try{
            reloadModel();
            reloadRecyclerView();
            updatePresentState(false);
        }
        catch (PSException ex){
            PSGlobal.PSExceptionDialog(this, ex);
        }
    }

    /**
     * Document mode hides only the source documents themselves. Folder mode also hides every
     * non-folder, and it hides a source folder so that folder cannot be chosen as a target. Both
     * rely on PSDocument equality through contains.
     */
    private boolean canSelect(PSDocument doc)
    {
        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument)
            return (!sourceDocumentList.contains(doc));

        else
            return (doc.isDirectory && !sourceDocumentList.contains(doc));
    }

    private boolean isParentDirectory()
    {
        // The root is represented as id 0, the same value a top-level item carries in directoryId.
        int currentDirectoryId = (currentFolder != null) ? currentFolder.documentID : 0;

        // Stops at the first source whose parent is the current folder; an empty source list
        // yields false.
        for( PSDocument doc : sourceDocumentList){
            if (doc.directoryId == currentDirectoryId)
                return true;
        }

        return false;
    }

    private void showDataPanelAnimation(int animationType)
    {
        Animation animation = AnimationUtils.loadAnimation(this, animationType);
        mainPanel.startAnimation(animation);
    }

    private boolean isRootFolder()
    {
        return (this.currentFolder == null);
    }


    /**
     * position indexes the adapter's list, which is the already filtered one, so it lines up with
     * what is on screen.
     */
    public void recycleViewOnItemClick(View view, int position) {

        PSDocumentInfoBean selectDocumentInfoBean =  mAdapter.getItem(position);

        // Folders are always entered, in either mode; in folder mode, tapping a non-folder does
        // nothing.
        if (selectDocumentInfoBean.document.isDirectory){
            currentFolder = selectDocumentInfoBean.document;
            refresh();
            // Rebuilds the menu so the search item, shown only at the root, is hidden inside the
            // folder.
            invalidateOptionsMenu();
            showDataPanelAnimation(R.anim.slide_in_right);
        }
        else{
            if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument)
                onOkWithDocument(selectDocumentInfoBean.document);
        }
    }

    private void onOkWithDocument(PSDocument document)
    {
        Intent intent = new Intent();
        // The caller reads the chosen PSDocument from this extra.
        intent.putExtra("selected_document", document);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onCancel()
    {
        // Finishes without setResult, so the caller receives RESULT_CANCELED and no extra.
        super.finish();
    }


    private void reloadModel() throws PSException{
        String searchString = "";
        // The item is null until the options menu has been inflated. A query counts only while the
        // SearchView is expanded, so a collapsed view with leftover text lists normally.
        MenuItem searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (!searchView.isIconified()) {
                // currently search view is active
                searchString = searchView.getQuery().toString();
            }
        }
        boolean isSearch = (!searchString.isEmpty());
        // A non-empty query turns off the directory flag handed to PSFolderInfoBean.parse.
        boolean shouldFilterDir = (!isSearch);

        boolean shouldShowPath = PSSettings.sharedInstance().showPath();
        PSGlobal.PSDocumentSortBy documentSortBy = PSSettings.sharedInstance().documentSortBy;

        // search results are always sorted by name
        if (isSearch){
            documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
        }

        // A single query fetches all documents with their first page, sorted and narrowed by
        // searchString; parse then derives the shown set from it.
        List<PSDocumentInfoBean> newDocumentList = DBService.sharedInstance().selectAllDocumentWithFirstPageOrderBy(documentSortBy, searchString);

        PSFolderInfoBean folderInfo = PSFolderInfoBean.parse(this.currentFolder, newDocumentList, shouldShowPath, shouldFilterDir, true );
        // Walks backwards so a removal never shifts an entry that has not been checked yet.
        for(int i = folderInfo.documentInfoBeanList.size()-1; i >= 0; i--){
            PSDocumentInfoBean bean = folderInfo.documentInfoBeanList.get(i);
            if (!canSelect(bean.document))
                folderInfo.documentInfoBeanList.remove(bean);
        }

        // Clear and addAll keep the list object the adapter holds; the caller must still notify
        // the adapter.
        documentInfoBeanList.clear();
        documentInfoBeanList.addAll(folderInfo.documentInfoBeanList);
    }

    private void reloadRecyclerView()
    {
        // update
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds PSDocumentInfoBean rows to listitem_document views, drawing folders and documents
     * differently.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<PSDocumentInfoBean> documentInfoBeanList;

        /**
         * Keeps the given reference, so later edits to the activity's list are what it displays.
         */
        public MyAdapter(List<PSDocumentInfoBean> _documentInfoBeanList) {
            documentInfoBeanList = _documentInfoBeanList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_document, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public View container;
            public SimpleDraweeView imageViewDocument;
            public ImageView imageViewFolder;
            public TextView title;
            public TextView dateTime;
            public TextView itemCount;
            public TextView size;
            public AppCompatCheckBox checkbox;

            public ViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.container);
                imageViewDocument = (SimpleDraweeView) v.findViewById(R.id.imageViewDocument);
                imageViewFolder = (ImageView) v.findViewById(R.id.imageViewFolder);
                title = (TextView) v.findViewById(R.id.textViewTitle);
                dateTime = (TextView) v.findViewById(R.id.textViewDateTime);
                itemCount = (TextView) v.findViewById(R.id.textViewPageCount);
                size = (TextView) v.findViewById(R.id.textViewSize);
                checkbox = (AppCompatCheckBox) v.findViewById(R.id.checkbox);
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final PSDocumentInfoBean documentInfoBean = documentInfoBeanList.get(position);

            boolean isFolder = documentInfoBean.document.isDirectory;
            boolean isDocument = (!isFolder);

            // INVISIBLE keeps both icon slots in the layout, so rows line up whichever icon shows.
            holder.imageViewFolder.setVisibility((isFolder) ? View.VISIBLE : View.INVISIBLE);
            holder.imageViewDocument.setVisibility((isDocument) ? View.VISIBLE : View.INVISIBLE);

            if (isDocument){
                if(documentInfoBean.firstPage != null) {

                    // The Fresco view loads the first page's thumbnail from a file URI built from
                    // its absolute path.
                    Uri uri = Uri.parse("file://" + documentInfoBean.firstPage.absoluteThumbnailImagePath().getAbsolutePath());
                    holder.imageViewDocument.setImageURI(uri);

                }else{
                    // A document without a first page shows no image at all.
                    holder.imageViewDocument.setVisibility(View.INVISIBLE);
                }
            }

            holder.title.setText(documentInfoBean.document.documentTitle);

            // The shared row layout has a checkbox that this picker never uses.
            holder.checkbox.setVisibility(View.GONE);

            PSSettings appSettings = PSSettings.sharedInstance();

            String formatDocumentDateTime = null;
            // The date label follows the saved sort setting, not the name sort forced during a
            // search. It shows the modified date when sorting by update date and the creation date
            // otherwise.
            if (appSettings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC || appSettings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
                formatDocumentDateTime = String.format("%s: %s", PSGlobal.PSLocalizedString(R.string.MODIFIED), FormatUtil.formatDateTime(documentInfoBean.document.dateModify));
            }
            else {
                formatDocumentDateTime = String.format("%s: %s", PSGlobal.PSLocalizedString(R.string.CREATED), FormatUtil.formatDateTime(documentInfoBean.document.dateCreate));
            }

            holder.dateTime.setText(formatDocumentDateTime);

            if (isDocument){
                // Counts of 0 or 1 take the singular word. For example, pageCount 1 gives "1" plus
                // NAL_PAGE, and pageCount 3 gives "3" plus NAL_PAGES.
                holder.itemCount.setText("" + documentInfoBean.pageCount + " " + ((documentInfoBean.pageCount <= 1) ? PSGlobal.PSLocalizedString(R.string.NAL_PAGE) : PSGlobal.PSLocalizedString(R.string.NAL_PAGES)));
                holder.size.setText(", " + FormatUtil.formatPageSize(documentInfoBean.documentSize));
            }
            else {
                // Folders show how many documents they hold and their total size, with the same
                // singular rule.
                holder.itemCount.setText("" + documentInfoBean.folderElementCount + " " + ((documentInfoBean.folderElementCount <= 1) ? PSGlobal.PSLocalizedString(R.string.NAL_DOC) : PSGlobal.PSLocalizedString(R.string.NAL_DOCS)));
                holder.size.setText(", " + FormatUtil.formatPageSize(documentInfoBean.folderElementSize));
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return documentInfoBeanList.size();
        }

        public PSDocumentInfoBean getItem(int position)
        {
            return documentInfoBeanList.get(position);
        }

    }

    /**
     * Document mode returns a tapped document; folder mode returns the folder being viewed when OK
     * is pressed.
     */
    public enum DocumentPickerActivityMode{
        PSDocumentPickerControllerModeDocument,
        PSDocumentPickerControllerModeFolder,
    }
}
