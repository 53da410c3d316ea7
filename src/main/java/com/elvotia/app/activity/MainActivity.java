/*
 * Shows the documents and folders of one folder level in a RecyclerView and runs the actions a
 * user can apply to them. A null currentFolder means the root level. reloadModel queries every
 * document through DBService, applying the stored sort order and the search text. It narrows the
 * result to the current folder with PSFolderInfoBean.parse and refills documentInfoBeanList in
 * place; MyAdapter holds that same list. updatePresentState then derives the title, guide text,
 * path, toolbars and the allowed actions from the current selection, and refresh runs these steps
 * in order. A view mode opens items on tap and an edit mode toggles a selection; every mode change
 * goes through setToMode, which clears the selection and rebuilds the options menu. Move, delete,
 * merge, patch and page-processing tasks report back through listeners that dismiss the progress
 * display and reload the list.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.internal.logs.Logger;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.backend.AutoProcessDocumentController;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSDocumentSort;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSFolderInfoBean;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.task.BatchProcessTask;
import com.elvotia.app.task.io.PSDeleteDocumentTask;
import com.elvotia.app.task.io.PSMergeDocumentTask;
import com.elvotia.app.task.io.PSMoveItemTask;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.codechimp.apprater.AppRater;

/**
 * Serves as the click listener for the toolbar and every bottom-bar button, and as the query
 * listener of the search view. Both query callbacks run a full reload, so the list follows the
 * search text keystroke by keystroke.
 */
public class MainActivity extends BaseActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Used when DocumentActivity is opened. onActivityResult has no branch for this code, so
     * changes made on that screen show up through the refresh in onStart when this activity comes
     * back to the foreground.
     */
    public static final int REQUEST_ADD_DOCUMENT_PAGE = 1;
    /**
     * Any result for this code, whatever its resultCode, sends the screen back to view mode.
     */
    public static final int REQUEST_PDF_SETTINGS = 2;
    /**
     * Used for the folder picker. Only a RESULT_OK reply triggers the move, but any reply ends
     * edit mode.
     */
    public static final int REQUEST_MOVE_ITEM = 3;
    /**
     * On return, the banner is hidden only when the result is OK and the settings also report the
     * pro version.
     */
    public static final int REQUEST_PRO_VERSION = 4;

    /**
     * View mode opens a folder or document on tap. Edit mode toggles the tapped item in
     * selectedDocumentInfoBeanList and shows checkboxes in each row.
     */
    private enum PSMainViewControllerMode {
        PSMainViewControllerModeView,
        PSMainViewControllerModeEdit
    }

    private enum PSMainViewControllerViewMode {
        PSMainViewControllerViewModeList,
        PSMainViewControllerViewModeGrid
    }

    private TextView infoText;
    private DrawerLayout mDrawerLayout;
    /**
     * updatePresentState makes toolbarBottom visible only in view mode and toolbarBottomEdit
     * visible only in edit mode, so exactly one of them shows at a time.
     */
    private Toolbar toolbar, toolbarBottom, toolbarBottomEdit;
    private View mainPanel;
    private PopupMenu popupMore;
    /**
     * These are items of the popupMore menu. updatePresentState changes their visibility, not
     * their enabled state, according to what is selected.
     */
    private MenuItem btnRename, btnPdfSettings, btnPrint, btnSendEmail, btnSaveToGallery, btnSaveToStorage;
    private TextView btnProVersion, btnGallery, btnCamera;
    /**
     * These edit-mode buttons are enabled or disabled through UIUtil.setEnabled each time
     * updatePresentState runs.
     */
    private TextView btnShare, btnDelete, btnMoveItem, btnMerge, btnMore;

    /**
     * Shows currentFolderPath, but only when the path setting is on and the path is not empty.
     */
    private TextView path;

    /**
     * MyAdapter holds this same list instance. reloadModel must clear and refill it rather than
     * assign a new list, or the adapter would keep showing the old items.
     */
    private List<PSDocumentInfoBean> documentInfoBeanList;
    /**
     * Holds beans taken from documentInfoBeanList, in the order they were selected. Membership is
     * checked with contains, and setToMode empties the list on every mode switch.
     */
    private List<PSDocumentInfoBean> selectedDocumentInfoBeanList;
    /**
     * Holds the choices in the order the sort dialog lists them. The index the dialog returns is
     * mapped back through this list to a sort id.
     */
    private List<PSDocumentSort> documentSortByList;
    /**
     * A null value means the root level, as isRootFolder checks. Its directoryId names the parent
     * folder, and 0 there means the parent is the root.
     */
    private PSDocument currentFolder;
    /**
     * Copied from PSFolderInfoBean on each reloadModel. The view-mode title appends it in
     * parentheses only when it is above zero.
     */
    private int currentFolderElementCount = 0;
    private int currentFolderElementSize = 0;
    /**
     * Starts empty, so the path view stays hidden until a reload supplies a path.
     */
    private String currentFolderPath = "";
    /**
     * Read by the menu builder, the tap handler, updatePresentState and the adapter's binding.
     * Change it only through setToMode so that the selection and menu are reset along with it.
     */
    private PSMainViewControllerMode editMode;
    private PSMainViewControllerViewMode viewMode;

    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private RecyclerView.LayoutManager mLinearManager;
    private RecyclerView.LayoutManager mGridManager;

    /**
     * Registered with LocalBroadcastManager in onCreate for the page-processing-completed action,
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");

        }
    };

    /**
     * The order of steps matters here. Views and the adapter must exist before reloadModel and
     * updatePresentState run, because both write into them. cleanup starts background work only
     * after the UI is ready to show progress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.a(this);

        setContentView(R.layout.activity_main);

        //region setup main form
        //region init data mode, collection
        Intent intent = getIntent();
        // If the intent has no "current_folder" extra this stays null, and the activity opens at
        // the root level.
        currentFolder = intent.getParcelableExtra("current_folder");
        editMode = PSMainViewControllerMode.PSMainViewControllerModeView;
        viewMode = PSMainViewControllerViewMode.PSMainViewControllerViewModeList;
        documentInfoBeanList = new ArrayList<>();
        selectedDocumentInfoBeanList = new ArrayList<PSDocumentInfoBean>();

        documentSortByList = new ArrayList<PSDocumentSort>();
        // These six entries are the full list of sort choices shown to the user, in this order.
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC));
        //endregion

        //region connect data panel
        mainPanel = findViewById(R.id.data_panel);
        infoText = findViewById(R.id.guideTextView);
        //endregion

        //region main toolbar
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home button does three jobs, chosen in onOptionsItemSelected: it leaves edit mode,
        // opens the drawer at the root, or goes up one folder elsewhere.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setClickable(true);
        // Tapping the toolbar is handled in onClick. In view mode inside a folder it opens the
        // rename dialog for that folder.
        toolbar.setOnClickListener(this);

        path = findViewById(R.id.path);

        //region add tool bar bottom for default state
        toolbarBottom = findViewById(R.id.toolbar_bottom);
        btnProVersion = findViewById(R.id.btn_pro);
        btnGallery = findViewById(R.id.btn_gallery);
        btnCamera = findViewById(R.id.btn_camera);
        btnProVersion.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        //endregion

        //region tool bar bottom for edit state
        toolbarBottomEdit = findViewById(R.id.toolbar_bottom_edit);
        btnShare = findViewById(R.id.btn_share);
        btnDelete = findViewById(R.id.btn_delete);
        btnMoveItem = findViewById(R.id.btn_move_item);
        btnMerge = findViewById(R.id.btn_merge);
        btnMore = findViewById(R.id.btn_more);
        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnMoveItem.setOnClickListener(this);
        btnMerge.setOnClickListener(this);
        btnMore.setOnClickListener(this);

        // Anchored to btnMore so the popup opens next to that button when onClick shows it.
        popupMore = new PopupMenu(this, btnMore);
        popupMore.getMenuInflater().inflate(R.menu.menu_main_popup_more, popupMore.getMenu());

        btnRename = popupMore.getMenu().findItem(R.id.nav_rename);
        btnPdfSettings = popupMore.getMenu().findItem(R.id.nav_pdf_settings);
        btnPrint = popupMore.getMenu().findItem(R.id.nav_print);
        btnSaveToGallery = popupMore.getMenu().findItem(R.id.nav_save_gallery);
        btnSaveToStorage = popupMore.getMenu().findItem(R.id.nav_save_to_storage);
        btnSendEmail = popupMore.getMenu().findItem(R.id.nav_send_email);

        // Popup items are routed into onOptionsItemSelected, so the popup, the drawer and the
        // action bar all share one dispatcher keyed by item id.
        popupMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
           @Override
           public boolean onMenuItemClick(MenuItem item) {
               return onOptionsItemSelected(item);
           }
        });
        //endregion
        //endregion
        //endregion

        //region recycle view
        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLinearManager = new LinearLayoutManager(this);

        // A three-column grid manager is built here, but the list manager is the one installed
        // below.
        mGridManager = new GridLayoutManager(this, 3);

        mRecyclerView.setLayoutManager(mLinearManager);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // A tap goes to recycleViewOnItemClick. A long press in view mode first switches to edit
        // mode, which clears the selection, and then replays the tap, so the pressed item ends up
        // as the only one selected. A long press in edit mode does nothing.
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        recycleViewOnItemClick(view, position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        if (editMode != PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                            setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                            // select item
                            recycleViewOnItemClick(view, position);
                        }
                    }
                })
        );
        //endregion

        //region load recycle view data
        try {

            // The adapter is set before the model is loaded, so that onStart's refresh finds it
            // even if this load fails; it holds the list that the load fills. The menu does not
            // exist yet at this point, so no search filter applies.
            mAdapter = new MyAdapter(documentInfoBeanList);
            mRecyclerView.setAdapter(mAdapter);
            reloadModel();

            // slide in animation
            showDataPanelAnimation(R.anim.slide_in_right);
        } catch (PSException ex) {
            PSGlobal.PSExceptionDialog(this, ex);
        }
        //endregion

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(AutoProcessDocumentController.AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED));

        // The ad banner shows only for the non-pro version.
        if (!PSSettings.sharedInstance().isProVersion()) {
            showAds();
        } else {
            // pro version should hide add banner
            hideAds();
        }

        // Runs after the first load so the title count and guide text match the loaded list.
        updatePresentState(false);
        // Starts the one-time patch step and then the reprocessing of pages whose processing did
        // not finish.
        cleanup();

        // The rating prompt is offered only when the settings' bugCount is zero.
        if (PSSettings.sharedInstance().bugCount == 0) {
            AppRater.app_launched(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive this
        // activity.
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads from the database every time the activity becomes visible again, for example
        // after DocumentActivity, settings or the pro screen closes.
        refresh();
    }

    /**
     * Builds a different menu for each mode. setToMode calls invalidateOptionsMenu, which makes
     * the framework call this again after a mode switch.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
            getMenuInflater().inflate(R.menu.menu_main, menu);

            final MenuItem searchItem = menu.findItem(R.id.action_search);
            // Search is offered only at the root level. onBackPressed and folder taps invalidate
            // the menu so this is recomputed at each level.
            boolean shouldShowSearchMenu = isRootFolder();
            searchItem.setVisible(shouldShowSearchMenu);
            if (shouldShowSearchMenu) {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                searchView.setOnQueryTextListener(this);

                // While the search field is expanded, every other action bar item is hidden;
                // collapsing the field restores them.
                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        setItemsVisibility(menu, searchItem, false);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        setItemsVisibility(menu, searchItem, true);
                        return true;
                    }
                });
            }

            // region set menu select to select / edit
            MenuItem selectEdit = menu.findItem(R.id.nav_select);
            // Joins the two localized words with " / " to build the title of the single menu entry
            // that enters edit mode.
            String menuTitle = String.format("%s / %s", PSGlobal.PSLocalizedString(R.string.EDIT), PSGlobal.PSLocalizedString(R.string.SHARE));
            selectEdit.setTitle(menuTitle);

            // endregion

        } else if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {

            // Both menus are inflated each time, and visibility alone decides which of the two
            // entries appears.
            getMenuInflater().inflate(R.menu.menu_select_all, menu);
            getMenuInflater().inflate(R.menu.menu_deselect_all, menu);

            // Stored so the visibility checks below can be applied to these items directly.
            mSelectAllMenuItem = menu.findItem(R.id.action_select_all);
            mDeselectAllMenuItem = menu.findItem(R.id.action_deselect_all);

            mSelectAllMenuItem.setVisible(shouldShowSelectAll());
            mDeselectAllMenuItem.setVisible(shouldShowDeselectAll());

        }

        return true;
    }

    //region select all menu item
    private MenuItem mSelectAllMenuItem;

    /**
     * Compares only the sizes of the two lists. With 2 of 5 items selected it returns true; with 5
     * of 5 it returns false. With an empty folder, 0 equals 0, so it also returns false. If either
     * list is null the result stays false.
     */
    private boolean shouldShowSelectAll() {
        boolean result = false;

        if (documentInfoBeanList != null && selectedDocumentInfoBeanList != null) {
            if (selectedDocumentInfoBeanList.size() != documentInfoBeanList.size()) {
                // current selected document is not all document
                // show menu select all
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns true as soon as one item is selected. With nothing selected, or with either list
     * null, it returns false.
     */
    private boolean shouldShowDeselectAll() {

        boolean result = false;

        if (documentInfoBeanList != null && selectedDocumentInfoBeanList != null) {
            if (selectedDocumentInfoBeanList.size() != 0) {
                // there is at least one document selected
                // show menu dselect all
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    private MenuItem mDeselectAllMenuItem;
    //endregion

    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
        }
    }

    /**
     * Handles ids from the action bar, the navigation drawer and the popup menu alike. An unknown
     * id falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button is checked first: it leaves edit mode, opens the drawer at the root, or
        // navigates to the parent folder through onBackPressed.
        if (id == android.R.id.home) {
            if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView,  true);
            } else if (isRootFolder()) {
                updateNavHeader();
                mDrawerLayout.openDrawer(GravityCompat.START);
            } else {
                onBackPressed();
            }
            return true;
        }

        if (id == R.id.nav_default_email) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.nav_tutorial) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.nav_love_this_app) {
            Intent intent = new Intent(this, LoveThisAppActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.nav_contact) {
            Intent intent = new Intent(this, ContactActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.nav_credit) {
            Intent intent = new Intent(this, CopyrightsActivity.class);
            startActivity(intent);
            return true;
        }

        // Deselect-all keeps edit mode. It clears the selection, redraws every row so checkboxes
        // untick, rebuilds the menu so select-all reappears, and recomputes the title and button
        // states.
        if (id == R.id.action_deselect_all) {
            // clear document selection
            selectedDocumentInfoBeanList.clear();
            // reload recycle view
            reloadRecyclerView();
            // relogin menu
            invalidateOptionsMenu();
            // update state
            updatePresentState(false);
            return true;
        }

        if (id == R.id.nav_select) {
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
            return true;
        }

        if (id == R.id.nav_rename) {
            // Takes the first selected item. updatePresentState makes this entry visible only when
            // exactly one item is selected.
            renameDocument(selectedDocumentInfoBeanList.get(0).document);
            return true;
        }

        if (id == R.id.nav_pdf_settings) {
            pdfSettingsClicked();
            return true;
        }

        if (id == R.id.nav_import) {
            // Passing null as the source makes scanClicked choose the import pick mode.
            scanClicked(null);
            return true;
        }

        if (id == R.id.nav_send_email) {
            sendEmailClicked();
            return true;
        }

        if (id == R.id.nav_sort) {
            sortClicked(null);
            return true;
        }

        if (id == R.id.nav_new_folder) {
            newFolderClicked();
            return true;
        }

        if (id == R.id.nav_print) {
            printClicked();
            return true;
        }

        if (id == R.id.nav_save_gallery) {
            saveToGalleryClicked();
            return true;
        }

        if (id == R.id.nav_save_to_storage) {
            saveToStorageClicked();
            return true;
        }

        // region select all
        if (id == R.id.action_select_all) {
            // add all document
            selectedDocumentInfoBeanList.clear();
            selectedDocumentInfoBeanList.addAll(documentInfoBeanList);
            // reload recycle view
            reloadRecyclerView();
            // relogin menu
            invalidateOptionsMenu();
            // update state
            updatePresentState(false);
            return true;
        }
        // endregion

        return super.onOptionsItemSelected(item);
    }

    //region handle activity intent result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handled request code ends in view mode. setToMode does nothing when the screen is
        // already in view mode, so these calls are cheap to repeat.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PDF_SETTINGS) {
            // always back to mode view not edit anymore
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        } else if (requestCode == REQUEST_MOVE_ITEM) {

            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen destination folder under the "selected_document"
                // extra.
                PSDocument targetFolder = data.getParcelableExtra("selected_document");
                doMoveDocument(targetFolder);
            }
            // Runs after the move task has only been started, so view mode is restored before the
            // task reports back.
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);

        } else if (requestCode == REQUEST_PRO_VERSION) {

            // Both conditions are required: an OK result and the settings confirming the pro
            // version.
            if (resultCode == Activity.RESULT_OK &&
                    PSSettings.sharedInstance().isProVersion()) {
                // update banner view when become Pro version
                hideAds();
            }

            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        }
    }
    //endregion

    // region handle back button pressed
    @Override
    public void onBackPressed() {

        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            //region back button in edit mode => back to view mode
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            //endregion
         } else {
            // Rebuilds the menu so the search item's root-only visibility is re-evaluated after
            // the level changes.
            invalidateOptionsMenu();
            // handle drawer open state
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                //region close drawer if open
                mDrawerLayout.closeDrawers();
                //endregion
            } else if (isRootFolder()) {
                // region handle normal operation back
                super.onBackPressed();
                //endregion
            } else {
                //region switch to parent directory
                int parentDirId = currentFolder.directoryId;
                // A directoryId of 0 means the parent is the root, which the activity represents
                // as a null currentFolder.
                if (parentDirId == 0) {
                    currentFolder = null;
                } else {

                    try {
                        // If this lookup throws, the exception is only printed and currentFolder
                        // keeps its old value, so the same folder is shown again.
                        currentFolder = DBService.sharedInstance().selectPSDocument(parentDirId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                refresh();
                // slide right to left animation
                showDataPanelAnimation(android.R.anim.slide_in_left);
                //endregion
            }

         }
    }
    //endregion

    @Override
    public void onClick(View v) {

        // A toolbar tap renames only a real folder while in view mode; at the root there is
        // nothing to rename.
        if (v == toolbar) {
            if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView &&
                    currentFolder!=null) {
                renameDocument(currentFolder);
            }
        } else if (v == btnProVersion) {
            proVersionClicked();
        } else if (v == btnCamera || v == btnGallery) {
            // The camera and gallery buttons share one handler, and scanClicked tells them apart
            // by the source view.
            scanClicked(v);
        } else if (v == btnShare) {
            shareClicked();
        } else if (v == btnDelete) {
            deleteClicked(v);
        } else if (v == btnMoveItem) {
            moveClicked(v);
        } else if (v == btnMerge) {
            mergeClicked(v);
        } else if (v == btnMore) {
                popupMore.show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try {
            reloadModel();
            reloadRecyclerView();
        } catch (PSException ex) {
            PSGlobal.PSExceptionDialog(this, ex);
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        try {
            reloadModel();
            reloadRecyclerView();
        } catch (PSException ex) {
            PSGlobal.PSExceptionDialog(this, ex);
        }

        return false;
    }

    /**
     * Recomputes everything that depends on the loaded list, the mode and the selection. It must
     * run after any of these change, or the title, toolbars and action states stay out of date.
     */
    private void updatePresentState(boolean animated) {
        //region update information text
        boolean showInfoText = (documentInfoBeanList.size() == 0) ? true : false;
        infoText.setVisibility(showInfoText ? View.VISIBLE : View.INVISIBLE);
        if (isRootFolder()) {
            infoText.setText(PSGlobal.PSLocalizedString(R.string.NEW_DOCUMENT_GUIDE));
        } else{
            infoText.setText(PSGlobal.PSLocalizedString(R.string.FOLDER_IS_EMPTY));
        }
        //endregion

        //region update title
        ActionBar ab = getSupportActionBar();
        if (this.editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
            if (isRootFolder()) {

                // show nav button
                ab.setHomeAsUpIndicator(R.drawable.ic_menu);
                // For example, a root level with 4 items is titled with the root name followed by
                // "(4)"; with 0 items only the name is shown.
                if (currentFolderElementCount > 0 ) {
                    ab.setTitle(String.format("%s (%d)",
                            PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE),
                            currentFolderElementCount));
                } else {
                    ab.setTitle(String.format("%s",
                            PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));
                }
            } else {
                // hide nav button
                ab.setHomeAsUpIndicator(null);
                if (currentFolderElementCount > 0 ) {
                    ab.setTitle(String.format("%s (%d)",
                            currentFolder.documentTitle,
                            currentFolderElementCount));
                } else {
                    ab.setTitle(String.format("%s",
                            currentFolder.documentTitle));
                }

            }
        } else {
            // use for back button
            ab.setHomeAsUpIndicator(null);
            // In edit mode the title is the selection size, for example "3" followed by the
            // localized word for selected.
            ab.setTitle("" + selectedDocumentInfoBeanList.size() + " " + PSGlobal.PSLocalizedString(R.string.SELECTED));
        }
        //endregion

        // region update current folder / path
        boolean showPath = PSSettings.sharedInstance().showPath() && !currentFolderPath.isEmpty();
        this.path.setVisibility( showPath ? View.VISIBLE : View.GONE);
        this.path.setText(currentFolderPath);
        // endregion

        //region update state for tool bar bottom
        this.toolbarBottom.setVisibility(this.editMode == PSMainViewControllerMode.PSMainViewControllerModeView ? View.VISIBLE : View.GONE);
        this.toolbarBottomEdit.setVisibility(this.editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit ? View.VISIBLE : View.GONE);

        // A folder contributes its folderElementCount, not 1. One document plus a folder holding 4
        // documents gives 5, and isDocumentAll becomes false.
        boolean isDocumentAll = true;

        int selectedDocumentCount = 0;
        for (PSDocumentInfoBean documentInfo : selectedDocumentInfoBeanList) {
            if (documentInfo.document.isDirectory) {
                selectedDocumentCount += documentInfo.folderElementCount;
                isDocumentAll = false;
            } else {
                selectedDocumentCount += 1;
            }
        }

        //region button and menu enable state based on how many documents are selected
        boolean canSendEmail = selectedDocumentCount > 0;
        boolean canShare = canSendEmail;
        boolean canDelete = selectedDocumentInfoBeanList.size() > 0;
        boolean canMove = selectedDocumentInfoBeanList.size() > 0;
        // Merging needs at least two selected items and no folders among them.
        boolean canMerge = selectedDocumentInfoBeanList.size() > 1 && isDocumentAll ;
        boolean canMore = selectedDocumentInfoBeanList.size() > 0;
        boolean canRename = selectedDocumentInfoBeanList.size() == 1;
        // PDF settings apply only to exactly one selected item, and it must be a document.
        boolean canPdfSettings = selectedDocumentInfoBeanList.size() == 1 && isDocumentAll;
        boolean canPrint = selectedDocumentCount > 0;
        boolean canSaveToGallery = selectedDocumentCount > 0;
        boolean canSaveToStorage = selectedDocumentCount > 0;

        UIUtil.setEnabled(this.btnShare, canShare);
        UIUtil.setEnabled(this.btnDelete, canDelete);
        UIUtil.setEnabled(this.btnMoveItem, canMove);
        UIUtil.setEnabled(this.btnMerge, canMerge);
        UIUtil.setEnabled(this.btnMore, canMore);


        this.btnRename.setVisible(canRename);
        this.btnPdfSettings.setVisible(canPdfSettings);

        this.btnPrint.setVisible(canPrint);
        this.btnSaveToGallery.setVisible(canSaveToGallery);
        this.btnSaveToStorage.setVisible(canSaveToStorage);

        this.btnSendEmail.setVisible(canSendEmail);
        // endregion

        //endregion

        if (PSSettings.sharedInstance().isProVersion()) {
        }
    }

    private TextView textViewCopyRight;
    private TextView textViewVersion;
    /**
     * The header views are looked up on every call, just before the drawer opens.
     */
    private void updateNavHeader() {
        textViewVersion = findViewById(R.id.textViewVersion);
        textViewCopyRight = findViewById(R.id.textViewCopyRight);

        try {
            textViewVersion.setText("");
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textViewVersion.setText(PSGlobal.PSLocalizedString(R.string.VERSION_INFO) + " " + versionName);

            textViewCopyRight.setText(PSGlobal.PSLocalizedString(R.string.COPY_RIGHTH_INFO) + " " + PSGlobal.PSLocalizedString(R.string.NAL_AUTHOR_NAME));
        } catch (Exception ex) {

        }
    }

    /**
     * Plays the given animation resource on the whole data panel. Callers pass a slide-in from the
     * right when going into a folder and from the left when going up.
     */
    private void showDataPanelAnimation(int animationType ) {

        Animation rollAnim = AnimationUtils.loadAnimation(this,
                animationType);
        mainPanel.startAnimation(rollAnim);
    }

    private boolean isRootFolder() {
        return currentFolder == null;
    }

    /**
     * Tries the localized base name, then the base name with " 2", " 3" and so on, until no folder
     * in the loaded list matches it. For example, if "New Folder" and "New Folder 2" both exist,
     * the result is "New Folder 3".
     */
    private String defaultNewFolderName() {
        // init default name
        String newName = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER);
        // ensure no dupplicated name
        if (isFileNameDuplicated(newName, true)) {
            int i = 2;
            while (true) {
                newName = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER) + " " + i++;
                if (!isFileNameDuplicated(newName, true)) {
                    break;
                }
            }
        }
       return newName;
    }

    /**
     * Uses the same numbering scheme, but compares only against documents, and fetches the base
     * name from StringUtil again on each attempt.
     */
    private String defaultNewDocumentName() {
        // init default name
        String newName = StringUtil.defaultNewDocumentName();
        // ensure no dupplicated name
        if (isFileNameDuplicated(newName, false)) {
            int i = 2;
            while (true) {
                newName = StringUtil.defaultNewDocumentName() + " " + i++;
                if (!isFileNameDuplicated(newName, false)) {
                    break;
                }
            }
        }
        return newName;
    }

    /**
     * Only checks the items currently in documentInfoBeanList. Titles are compared without regard
     * to case, and only against items of the requested kind, so a folder and a document may share
     * a name.
     */
    private boolean isFileNameDuplicated(String newName, boolean isFolder) {
        boolean duplicated = false;
        // compare only against items of the same kind (folder or document)
        for (PSDocumentInfoBean documentInfoBean : documentInfoBeanList) {
            if (isFolder) {
                if (documentInfoBean.document.isDirectory &&
                        documentInfoBean.document.documentTitle.equalsIgnoreCase(newName)) {
                    duplicated = true;
                    break;
                }
            } else {
                if (!documentInfoBean.document.isDirectory &&
                        documentInfoBean.document.documentTitle.equalsIgnoreCase(newName)) {
                    duplicated = true;
                    break;
                }
            }
        }

        return duplicated;
    }

    /**
     * The progress display is shown before the task starts, and each listener branch dismisses it.
     */
    private void doMoveDocument(PSDocument targetFolder) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));

        //region move task
        PSMoveItemTask moveDocumentTask = new PSMoveItemTask(selectedDocumentList(), targetFolder,
                new PSMoveItemTask.PSMoveItemTaskListenner() {
                    @Override
                    public void onSucceed() {
                        dismissProgress();

                        try {

                            // The list is reloaded before the selection is cleared. On failure
                            // only the error dialog is shown; onActivityResult has already
                            // switched back to view mode.
                            reloadModel();
                            reloadRecyclerView();

                            // clear document selection
                            selectedDocumentInfoBeanList.clear();
                            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                            // the picker's result already left edit mode, so setToMode did not
                            // refresh the title, guide text and path
                            updatePresentState(true);
                            // remind user
                            PSGlobal.PSToast(MainActivity.this, PSGlobal.PSLocalizedString(R.string.ITEMS_HAS_BEEN_MOVED));

                        } catch (PSException exception) {
                            PSGlobal.PSExceptionDialog(MainActivity.this, exception);
                        }
                    }

                    @Override
                    public void onFailed(PSException exception) {

                        dismissProgress();
                        PSGlobal.PSExceptionDialog(MainActivity.this, exception);

                    }
                });
        //endregion

        moveDocumentTask.go();
    }

    //region event listenner
    public void recycleViewOnItemClick(View view, int position) {

        PSDocumentInfoBean selectDocumentInfoBean = mAdapter.getItem(position);

        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
            //region open folder or document
            if (selectDocumentInfoBean.document.isDirectory) {
                // Entering a folder only changes currentFolder; refresh then loads that folder's
                // items, and the menu rebuild hides search below the root.
                currentFolder = selectDocumentInfoBean.document;

                refresh();

                invalidateOptionsMenu();

                // slide in animation
                showDataPanelAnimation(R.anim.slide_in_right);

            } else {
                // A tap on a document opens it without any automatic page pick.
                startDocumentActivityIntent( selectDocumentInfoBean.document, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeNone);
            }
            //endregion
        } else {
            //region toggle selection stats
            boolean isSelected = selectedDocumentInfoBeanList.contains(selectDocumentInfoBean);
            // A tap toggles the item in or out of the selection, and only that one row is redrawn.
            if (isSelected) {
                selectedDocumentInfoBeanList.remove(selectDocumentInfoBean);
            } else {
                selectedDocumentInfoBeanList.add(selectDocumentInfoBean);
            }

            mAdapter.notifyItemChanged(position);

            // relogin menu
            invalidateOptionsMenu();
            //endregion
        }

        // Runs after both branches so the title, counts and action states follow the tap.
        updatePresentState(true);
    }
    //endregion

    private void startDocumentActivityIntent(
            PSDocument document,
            DocumentActivity.PSDocumentPickerControllerMode pickMode) {

        Intent intent = new Intent(this, DocumentActivity.class);
        // Sends the pick mode, the document and the current search text; the text is empty when
        // the search field is collapsed.
        intent.putExtra("picker_mode", pickMode);
        intent.putExtra("document", document);
        intent.putExtra("search_string", getSearchString());
        startActivityForResult(intent, REQUEST_ADD_DOCUMENT_PAGE );

    }

    /**
     * Keeps the selection order. It returns an ArrayList because moveClicked needs one for
     * putParcelableArrayListExtra.
     */
    private ArrayList<PSDocument> selectedDocumentList() {
        ArrayList<PSDocument> selectedDocumentList = new ArrayList<>();
        for (PSDocumentInfoBean documentInfoBean : selectedDocumentInfoBeanList) {
            selectedDocumentList.add(documentInfoBean.document);
        }

        return selectedDocumentList;
    }



    /**
     * Does nothing when the mode is unchanged, so callers may call it without checking. Every real
     * switch empties the selection and redraws all rows so checkboxes appear or disappear.
     */
    private void setToMode(PSMainViewControllerMode mode, boolean animated) {
        if (editMode != mode) {
            // relogin menu
            invalidateOptionsMenu();
            //region switch mode
            editMode = mode;
            selectedDocumentInfoBeanList.clear();
            mAdapter.notifyDataSetChanged();
            //endregion
            updatePresentState(animated);
        }
    }

    //region design menu common function
    private void sortClicked(View view) {

        // The dialog's initial choice is the index of the stored sort; if none of the listed sorts
        // matches, it falls back to 0.
        PSGlobal.PSDocumentSortBy currentOrderBy = PSSettings.sharedInstance().documentSortBy;
        //region choose sort order
        // build choice list of sort titles
        List<String> sortTitleList = new ArrayList<>();
        int initialSelection = 0;
        for (int i = 0; i < this.documentSortByList.size(); i++) {

            PSDocumentSort documentsSort = this.documentSortByList.get(i);
            sortTitleList.add(documentsSort.title);
            if (documentsSort.documentSortByID == currentOrderBy) {
                initialSelection = i;
            }
        }
        String[] sortTitles = sortTitleList.toArray(new String[sortTitleList.size()]);

        autoDismissChoiceDialog(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_TITLE), sortTitles, initialSelection, android.R.string.cancel,
                new PSChoiceDialogListener() {
                    @Override
                    public void onPositive(int selectedIndex) {
                        // The choice is saved before reloading. While a search is active, though,
                        // reloadModel still sorts by name ascending.
                        PSSettings.sharedInstance().documentSortBy = documentSortByList.get(selectedIndex).documentSortByID;
                        PSSettings.sharedInstance().save();
                        try {
                            reloadModel();
                            reloadRecyclerView();
                        } catch (PSException ex) {
                            PSGlobal.PSExceptionDialog(MainActivity.this, ex);
                        }
                    }

                    @Override
                    public void onNegative() {

                    }
                });
        //endregion

    }
    //endregion

    private void doDelete() {
        // notify process started
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));

        //region async delete
        //region async delete task
        PSDeleteDocumentTask task = new PSDeleteDocumentTask(selectedDocumentList(), new PSDeleteDocumentTask.PSDeleteDocumentTaskListenner() {
            @Override
            public void onSucceed() {
                // notify process completed
                dismissProgress();

                try {

                    // update model
                    reloadModel();
                    reloadRecyclerView();

                    // clear document selection
                    selectedDocumentInfoBeanList.clear();
                    // return back to normally state
                    setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);

                } catch (PSException exception) {
                    PSGlobal.PSExceptionDialog(MainActivity.this, exception);
                }
            }

            @Override
            public void onFailed(PSException exception) {

                // notify process completed
                dismissProgress();
                PSGlobal.PSExceptionDialog(MainActivity.this, exception);
            }
        });

        //endregion

        //region execute it
        task.go();
        //endregion
        //endregion

    }

    /**
     * The task receives the whole selection together with a target taken from it.
     */
    private void doMerge() {
        // notify process started
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_MERGE));

        //region async merge
        // convert selection document infor list
        List<PSDocument> selectedDocumentList = selectedDocumentList();
        // The first selected bean is the target. After taps this is the first item tapped; after
        // select-all it is the first item in list order.
        PSDocumentInfoBean mergeToDocumentInfoBean = selectedDocumentInfoBeanList.get(0);
        PSDocument mergeToDocument = mergeToDocumentInfoBean.document;
        //region async merge task
        PSMergeDocumentTask mergeOperation = new PSMergeDocumentTask(selectedDocumentList, mergeToDocument, new PSMergeDocumentTask.PSMergeDocumentTaskListenner() {
            @Override
            public void onSucceed() {

                // notify process completed
                dismissProgress();

                try {

                    // update model
                    reloadModel();
                    reloadRecyclerView();

                    // clear document selection
                    selectedDocumentInfoBeanList.clear();
                    // return back to normally state
                    setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);

                } catch (PSException exception) {
                    PSGlobal.PSExceptionDialog(MainActivity.this, exception);
                }
            }

            @Override
            public void onFailed(PSException exception) {

                // notify process completed
                dismissProgress();

                PSGlobal.PSExceptionDialog(MainActivity.this, exception);
            }
        });

        //endregion

        //region execute it
        mergeOperation.go();
        //endregion
        //endregion

    }

    /**
     * The confirmation message names the document when one item is selected and uses a generic
     * wording otherwise. The button is disabled when nothing is selected.
     */
    private void deleteClicked(View view) {

        List<PSDocument> selectedDocumentList = selectedDocumentList();

        //region confirm delete
        String msg;
        if (selectedDocumentList.size() == 1) {
            PSDocument docToDelete = selectedDocumentList.get(0);
            msg = String.format(PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_DELETE_DOCUMENT), docToDelete.documentTitle);
        } else {
            msg = String.format(PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_DELETE_DOCUMENTS));
        }

        // Nothing is deleted until the positive button is pressed; cancelling leaves the selection
        // and the mode unchanged.
        confirmDialog(android.R.drawable.ic_dialog_alert,
                PSGlobal.PSLocalizedString(R.string.DELETE),
                msg,
                R.string.DELETE,
                android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        // do real delete here when OK button clicked
                        doDelete();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
        //endregion
    }

    private void newFolderClicked() {
        // The default name is computed once, before the dialog opens, and is used both to prefill
        // the field and as the fallback.
        String defaultName = defaultNewFolderName();
        //region input box
        new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.NEW_FOLDER))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, defaultName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                        // Surrounding spaces are trimmed first.
                        String title = input.toString().trim();
                        // fall back to default name if name is empty or dupplicated

                        boolean duplicated = isFileNameDuplicated(title, true);
                        // Blank input, or a title matching an existing folder regardless of case
                        // such as "receipts" when "Receipts" exists, falls back to the default
                        // name.
                        String newName = (title.length() > 0 && !duplicated) ? title : defaultName;
                        try {

                            // create new folder
                            PSPersistenceService.sharedInstance().persistNewFolder(newName, currentFolder);
                            // Reloads after the new folder is persisted under currentFolder, which
                            // is null at the root.
                            refresh();



                        } catch (PSException e) {
                            PSGlobal.PSExceptionDialog(MainActivity.this, e);
                        }

                    }
                }).show();
        //endregion

    }

    /**
     * Hands the rename dialog to the base-class overload and persists the result. Cancel and error
     * are both ignored.
     */
    private void renameDocument(PSDocument document) {
        renameDocument(document, new PSBaseListener() {
            @Override
            public void onSuccess(Object object) {
                try {

                    // The result object is cast to String and used as the new title.
                    String title = (String) object;

                    // The title is set on the passed object before the database update. When that
                    // object is currentFolder, the title bar shows the new name after refresh.
                    document.documentTitle = title;
                    DBService.sharedInstance().updatePSDocument(document);

                    refresh();

                    // From the popup this leaves edit mode. From a toolbar tap the screen is
                    // already in view mode, so the call changes nothing.
                    setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);

                } catch (PSException ex) {
                    PSGlobal.PSExceptionDialog(MainActivity.this, ex);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(PSException error) {

            }
        });
    }

    private void pdfSettingsClicked() {
        //region start core pdf setting activity
        PSDocument document = this.selectedDocumentInfoBeanList.get(0).document;
        Intent intent = new Intent(this, PdfSettingsActivity.class);
        intent.putExtra("document", document);

        startActivityForResult(intent, REQUEST_PDF_SETTINGS);
        //endregion
    }

    /**
     * Opens the folder picker with the selected items. The move itself runs in onActivityResult
     * once the picker returns OK.
     */
    private void moveClicked(View view) {
        //region move all selected document to different folder
        ArrayList<PSDocument> sourceDocuments = selectedDocumentList();
        //region start picker activity
        Intent intent = new Intent(this, DocumentPickerActivity.class);
        intent.putParcelableArrayListExtra("source_documents", sourceDocuments);
        intent.putExtra("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        startActivityForResult(intent, REQUEST_MOVE_ITEM);
        //endregion

        //endregion
    }

    private void mergeClicked(View view) {

        // The list is built but not used by the confirmation; doMerge builds its own list when the
        // user confirms.
        List<PSDocument> selectedDocumentList = selectedDocumentList();

        //region confirm Merge
        String msg = PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_MERGE_DOCUMENTS);
        confirmDialog(android.R.drawable.ic_dialog_info,
                PSGlobal.PSLocalizedString(R.string.MERGE),
                msg,
                R.string.MERGE,
                android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        // do real merge here when OK button clicked
                        doMerge();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
        //endregion

    }

    public void proVersionClicked() {
        Intent intent = new Intent(this, ProversionActivity.class);
        startActivityForResult(intent, REQUEST_PRO_VERSION);
    }

    //region open camera
    public void scanClicked(View source) {

        //region create new document here and start DocumentActivity
        try {

            // create new document
            PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument(
                    defaultNewDocumentName(),
                    currentFolder);
            // Camera is the default mode. The gallery button switches to photo library, and a null
            // source, used by the import entry, switches to import.
            DocumentActivity.PSDocumentPickerControllerMode pickMode = DocumentActivity.PSDocumentPickerControllerMode
                    .PSDocumentPickerControllerModeAutoPickFromCamera;
            if (source == btnGallery) {
                pickMode = DocumentActivity.PSDocumentPickerControllerMode
                        .PSDocumentPickerControllerModeAutoPickFromPhotoLibrary;
            } else if (source == null) {
                pickMode = DocumentActivity.PSDocumentPickerControllerMode
                        .PSDocumentPickerControllerModeAutoPickFromImport;
            }

            startDocumentActivityIntent(document, pickMode);

        } catch (PSException e) {
            PSGlobal.PSExceptionDialog(this, e);
        }
        //endregion

    }
    //endregion

    //region shareClicked Function
    private void collectDocuments(PSDocument document, List<PSDocument> docList) throws PSException {
        if (!document.isDirectory) {
            docList.add(document);
        } else {
            List<PSDocument> docs = DBService.sharedInstance().selectAllDocumentInDirectory(document);
            for (PSDocument doc : docs) {
                collectDocuments(doc, docList);
            }
        }
    }

    /**
     * Flattens the selection into documents only, keeping the selection order at the top level.
     */
    private List<PSDocument> filterDocumentInfoBeanList(List<PSDocumentInfoBean> sourceList) throws PSException {
        //region expand folders into their documents
        List<PSDocument> docList = new ArrayList<>();
        for (PSDocumentInfoBean documentInfoBean : sourceList) {
            collectDocuments(documentInfoBean.document, docList);
        }
        return docList;
    }
    //endregion

    @Override
    protected PSShareObject createShareObject() throws PSException {

        PSShareObject shareObject = new PSShareObject();

        List<PSDocument> filterDocumentList = filterDocumentInfoBeanList(selectedDocumentInfoBeanList);
        ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<PSShareDocumentBean>();

        for (PSDocument document : filterDocumentList) {
            PSShareDocumentBean shareBean = new PSShareDocumentBean();
            shareBean.document = document;
            shareBean.pageList = DBService.sharedInstance().selectAllPageInDocument(document.documentID);

            // region remove all unprocessed page
            for (int i = shareBean.pageList.size() - 1; i >= 0; i--) {
                PSPage page = shareBean.pageList.get(i);
                if (!page.isProcessCompleted) {
                    shareBean.pageList.remove(page);
                }
            }
            // Do not add document if it's pageCount is zero
            if (shareBean.pageList.size() != 0) {
                shareDocumentBeanList.add(shareBean);
            }
            // endregion
        }

        shareObject.shareDocumentBeanList = shareDocumentBeanList;
        return  shareObject;
    }

    /**
     * Returns an empty string unless the search item exists in the toolbar menu and its view is
     * expanded. The edit-mode menu has no search item, so the result there is always empty.
     */
    private String getSearchString() {
        String searchString = "";
        MenuItem searchMenuItem = this.toolbar.getMenu().findItem(R.id.action_search);
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (!searchView.isIconified()) {
                searchString = searchView.getQuery().toString();
            }
        }
        return searchString;
    }

    /**
     * Builds the list for the current level. A non-empty search forces name-ascending order, and
     * the two flags passed to PSFolderInfoBean.parse are set from the search and path settings.
     */
    private void reloadModel() throws PSException {

        //region filter document list by search text box
        // get current search string
        String searchString = getSearchString();
        boolean isSearchPresent = !searchString.isEmpty();
        boolean shouldFilterDir = !isSearchPresent; // when search present do not showfolder in recycle view
        boolean shouldShowPath = PSSettings.sharedInstance().showPath();
        PSGlobal.PSDocumentSortBy documentSortBy = PSSettings.sharedInstance().documentSortBy;

        // search results are always sorted by name
        if (isSearchPresent) {
            documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
        }

        // Queries all documents with the sort and search text; narrowing to currentFolder happens
        // in PSFolderInfoBean.parse.
        List<PSDocumentInfoBean> newDocumentList = DBService.sharedInstance()
                .selectAllDocumentWithFirstPageOrderBy(documentSortBy, searchString);

        // convert list of all document to list of information document for select and display
        PSFolderInfoBean folderInfo = PSFolderInfoBean.parse(currentFolder,
                newDocumentList,
                shouldShowPath,
                shouldFilterDir,
                true);

        // These values feed the title count and the path line in updatePresentState.
        currentFolderElementCount = folderInfo.folderElementCount;
        currentFolderElementSize = folderInfo.folderElementSize;
        currentFolderPath = folderInfo.folderPath;

        // replace new elemente list
        documentInfoBeanList.clear();
        // The list is cleared only after the query and parse succeed, so a thrown PSException
        // leaves the previous items in place.
        documentInfoBeanList.addAll(folderInfo.documentInfoBeanList);
        //endregion
    }

    /**
     * Redraws every row; callers must refill the list or change the selection before calling it.
     */
    private void reloadRecyclerView() {

        //region reload recycle view
        mAdapter.notifyDataSetChanged();
        //endregion

    }

    /**
     * Drawer items go through the same dispatcher as the menus, so each id is handled in one
     * place.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        return onOptionsItemSelected(menuItem);
                    }
                });
    }

    /**
     * Runs the three steps in the order they depend on each other: load the list, redraw it, then
     * update the title and buttons. A failure shows a dialog and skips the remaining steps.
     */
    private void refresh() {
        try {

            reloadModel();
            reloadRecyclerView();

            updatePresentState(false);

        } catch (PSException ex) {
            PSGlobal.PSExceptionDialog(this, ex);
        }
    }

    /** if patch not run before, run patch task;
     * after patching, reprocess incomplete pages
     */
    private void cleanup() {
        PatchTask patchTask = PatchTask.sharedInstance();
        // If the patch has finished or is already running, reprocessing starts at once without
        // waiting for it.
        if (patchTask.allDone() || patchTask.isRunning())
        {
            processUncompletePage();
            return;
        }

        // The success and failure branches both continue to page reprocessing, so a failed patch
        // does not block it.
        patchTask.setListener(new PatchTask.PatchTaskListener() {
            @Override
            public void onSucceed() {
                dismissProgress();
                processUncompletePage();
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                exception.printStackTrace();
                processUncompletePage();
            }
        });
        showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        patchTask.go();
    }

    private void processUncompletePage(){
        try {
            // find pages whose processing did not complete
            final List<PSPage> inCompleteProcessPage = DBService.sharedInstance().selectAllIncompleteProcessPage();
            if(inCompleteProcessPage.size() > 0){
                // process page
                BatchProcessTask batch = new BatchProcessTask();
                batch.setPages(inCompleteProcessPage);
                batch.setListener(new BatchProcessTask.BatchProcessTaskListener() {
                    @Override
                    public void onProgress(PSPage donePage) {
                        // update progress
                        showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...",
                                inCompleteProcessPage.indexOf(donePage)+1,
                                inCompleteProcessPage.size());

                        // update screen when page completed process so application UI can update data immediately
                        refresh();
                    }

                    @Override
                    public void onSucceed() {
                        // refresh data screen
                        refresh();
                        dismissProgress(300);
                    }

                    @Override
                    public void onFailed(PSException exception) {

                        // The list is refreshed even after a failure, so pages finished before the
                        // error still show.
                        refresh();
                        dismissProgress();
                    }
                });
                // shows progress
                showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", 0, inCompleteProcessPage.size());
                batch.go();
            }
        }catch (Exception ex){
            // Any error here is printed and swallowed, so a failed query does not stop the
            // activity from starting.
            ex.printStackTrace();
        }
    }

    //region custom widget


    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spacing 30 and 3 columns, columns 0, 1 and 2 get left 30, 20, 10 and right
                // 10, 20, 30. Each inner gap is then 10+20 or 20+10, which equals 30, the same as
                // the outer edges.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing; every row gets bottom spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the same example gives left 0, 10, 20 and right 20, 10, 0, so the
                // inner gaps are 30 and the outer edges are 0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Top spacing goes on every row except the first.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * As an inner class, the adapter reads editMode and selectedDocumentInfoBeanList from the
     * activity, and it holds the activity's own item list.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<PSDocumentInfoBean> documentInfoBeanList;

        public MyAdapter(List<PSDocumentInfoBean> documentInfoBeanList) {
            this.documentInfoBeanList = documentInfoBeanList;
        }

        // Provide a reference to the views for each data item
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

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // create a new view

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_document, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Rows are recycled, so every visibility and text below is set on each bind, whichever
            // branch runs.
            PSDocumentInfoBean documentInfoBean = documentInfoBeanList.get(position);
            boolean isFolder = documentInfoBean.document.isDirectory;
            boolean isDocument = !isFolder;

            //region configure folder / document background
            holder.imageViewFolder.setVisibility( isFolder ?  View.VISIBLE : View.INVISIBLE);
            holder.imageViewDocument.setVisibility(isDocument ? View.VISIBLE : View.INVISIBLE);
            //endregion

            //region document view configuration
            if (isDocument) {
                // The thumbnail comes from the first page's thumbnail file. With no first page the
                // image view is hidden, and the row shows neither image.
                if (documentInfoBean.firstPage != null) {
                    Uri uri = Uri.parse("file://" + documentInfoBean.firstPage.absoluteThumbnailImagePath().getAbsolutePath());
                    holder.imageViewDocument.setImageURI(uri);
                } else {
                    holder.imageViewDocument.setVisibility(View.INVISIBLE);
                }

            }
            //endregion

            //region update Title Information
            holder.title.setText(documentInfoBean.document.documentTitle);
            //endregion
            if(editMode == PSMainViewControllerMode.PSMainViewControllerModeView){
                holder.checkbox.setVisibility(View.GONE);
            } else {
                holder.checkbox.setVisibility(View.VISIBLE);
                if(selectedDocumentInfoBeanList.contains(documentInfoBean)){

                    holder.checkbox.setChecked(true);
                }else{
                    holder.checkbox.setChecked(false);
                }
            }

            //region update dateTime information
            PSSettings appSettings = PSSettings.sharedInstance();
            String formatDocumentDateTime ;
            // When the list is sorted by update date the row shows the modified date; any other
            // sort shows the created date.
            if (appSettings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC ||
                    appSettings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
                formatDocumentDateTime = String.format("%s: %s",
                        PSGlobal.PSLocalizedString(R.string.MODIFIED),
                        FormatUtil.formatDateTime(documentInfoBean.document.dateModify));
            } else {
                formatDocumentDateTime = String.format("%s: %s",
                        PSGlobal.PSLocalizedString(R.string.CREATED),
                        FormatUtil.formatDateTime(documentInfoBean.document.dateCreate));
            }

            holder.dateTime.setText(formatDocumentDateTime);
            //endregion

            //region update page information
            if (isDocument) {
                // During a search, the count reads as matching pages over all pages, for example
                // "(2 / 7)" followed by the plural word.
                if (documentInfoBean.searchPageCount > 0) {
                    holder.itemCount.setText(
                            "(" + documentInfoBean.searchPageCount + " / " + documentInfoBean.pageCount + ") " + (
                                    documentInfoBean.pageCount > 1 ? PSGlobal.PSLocalizedString(R.string.NAL_PAGES): PSGlobal.PSLocalizedString(R.string.NAL_PAGE)
                            )
                    );
                } else {
                    holder.itemCount.setText("" + documentInfoBean.pageCount + " " + (
                            documentInfoBean.pageCount > 1 ? PSGlobal.PSLocalizedString(R.string.NAL_PAGES): PSGlobal.PSLocalizedString(R.string.NAL_PAGE)
                    ));
                }
                holder.size.setText(", " + FormatUtil.formatPageSize(documentInfoBean.documentSize));
            } else {
                // Folders show their element count and total size instead of pages; the plural
                // word is used for counts above 1.
                holder.itemCount.setText("" + documentInfoBean.folderElementCount + " " + (documentInfoBean.folderElementCount > 1 ? PSGlobal.PSLocalizedString(R.string.NAL_DOCS) : PSGlobal.PSLocalizedString(R.string.NAL_DOC)));
                holder.size.setText(", " + FormatUtil.formatPageSize(documentInfoBean.folderElementSize));
            }
            //endregion

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return documentInfoBeanList.size();
        }

        /**
         * Positions come from the touch listener and index the same list that getItemCount
         * measures.
         */
        public PSDocumentInfoBean getItem(int position) {
            return this.documentInfoBeanList.get(position);
        }
    }
    //endregion
}
