/*
 * Shows the pages of one document in a swipeable pager, with one fragment per page. For the
 * current page, the user can edit its note or OCR text in a sliding-up panel, or rename, delete,
 * share, print or reprocess it. The shared state is pageList: it is loaded from the database on
 * first creation or restored from saved state, every action indexes it with the pager's current
 * item, and deletions shrink it. editTextMode records which page field the panel is editing, and
 * editTextDone copies the panel text back into that field and persists it. Closing the panel hides
 * the keyboard and sets exitTextModePending, so the keyboard listener repeats the exit once the
 * keyboard is gone; updatePresentState then refreshes the toolbar title and note/OCR icons.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class ViewPagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * EditTextModeNone means the panel is hidden; the other two values pick the page field that
     * editTextDone writes back to.
     */
    enum EditTextMode {
        EditTextModeNone, EditTextModeNote, EditTextModeOCR
    }

    /**
     * Set by openNote/openOCR and reset to None only by doExitTextMode.
     */
    private EditTextMode editTextMode = EditTextMode.EditTextModeNone;
    /**
     * Set when exitEditTextMode asks the keyboard to hide; the keyboard listener consumes it and
     * runs doExitTextMode again after the keyboard has actually closed.
     */
    private  boolean exitTextModePending = false;

    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * The adapter, the toolbar refresh and every action read this list by pager.getCurrentItem();
     * after a successful delete the page is removed from this same list.
     */
    private ArrayList<PSPage> pageList;
    private PSDocument document;

    private Toolbar toolbar;
    private TextView btnNote;
    private TextView btnOcr;
    private TextView btnShare;
    private TextView btnMore;
    private PopupMenu popupMore;

    private View btnCancel;
    private TextView btnTitle;
    private View btnDone;

    private EditText editText;

    private SlidingUpPanelLayout mLayout;

    /**
     * Kept so the previous "n / total" toast can be cancelled before a new one is shown, which
     * stops toasts from queuing up while swiping.
     */
    private Toast toastPageIndex;

    //constant
    public static final int REQUEST_IMAGE_PROCESSING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_pager);


        Intent intent = getIntent();
        // The starting intent must carry extras with a "document" parcelable; its documentID
        // drives the page query below, and createShareObject shares the object unchanged.
        document = intent.getExtras().getParcelable("document");

        /// toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show the up arrow

        toolbar.setClickable(true);
        // Toolbar taps reach onClick, which opens the rename dialog for the current page.
        toolbar.setOnClickListener(this);
        ///////////////////////////////////////////////////////////////

        /// bottom buttons

        btnNote = (TextView)findViewById(R.id.btn_note);
        btnOcr = (TextView)findViewById(R.id.btn_ocr);
        btnShare = (TextView)findViewById(R.id.btn_share);
        btnMore = (TextView)findViewById(R.id.btn_more);

        btnNote.setOnClickListener(this);
        btnOcr.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnMore.setOnClickListener(this);

        /// create popup for more item
        popupMore = new PopupMenu(this, btnMore);
        popupMore.getMenuInflater().inflate(R.menu.menu_viewpager_popup_more, popupMore.getMenu());
        popupMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Popup items are routed through the action bar handler, so both menus share one
                // switch.
                return onOptionsItemSelected(item);
            }
        });



        /// create viewpager
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter is only created here; getCount reads pageList, so it must not be attached
        // until the list is filled.
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());


        /// determine index
        int currentPageIndex = intent.getIntExtra("page_index", 0); //default is 0, 1st page

        // On first creation the pages come from the database. After recreation the saved list and
        // index are used instead, so deletes and title changes made in this session survive
        // without a reload.
        if (savedInstanceState == null) {
            try {
                pageList = (ArrayList<PSPage>) DBService.sharedInstance().selectAllPageInDocument(document.documentID);
            } catch (PSException ex) {
                // Without its pages there is nothing to show: the error stays in a toast and the
                // screen closes.
                PSGlobal.PSToast(this, ex.getMessage());
                finish();
                return;
            }
        } else {
            pageList = savedInstanceState.getParcelableArrayList("pageList");
            currentPageIndex = savedInstanceState.getInt("page_index");
        }



        // Attached after pageList is assigned, because getCount dereferences it.
        pager.setAdapter(pagerAdapter);

        pager.setCurrentItem(currentPageIndex);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This runs on every scroll state transition (dragging, settling, idle), so the
                // toast is replaced and the title and icons are refreshed several times per swipe;
                // the last run reflects the page the pager settled on.
                cancelToastPageIndex();
                showToastPageIndex();

                updatePresentState(true);
            }
        });


        /// edit text panel

        btnCancel = findViewById(R.id.btn_cancel);
        btnTitle = (TextView) findViewById(R.id.btn_title);
        btnDone = findViewById(R.id.btn_done);
        editText = (EditText) findViewById(R.id.editText);

        btnCancel.setOnClickListener(this);
        btnDone.setOnClickListener(this);



        /// sliding layout
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The panel starts hidden and cannot be dragged by touch; it opens only through
        // openNote/openOCR and closes only through doExitTextMode.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        mLayout.setTouchEnabled(false);

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                PSGlobal.PSToastDebug(ViewPagerActivity.this, "kb " + isOpen);
                // This is the second half of the exit handshake: once the keyboard has closed
                // after an exit request, the flag is cleared and the panel is hidden again with
                // the window mode reset.
                if (!isOpen && exitTextModePending) {
                    exitTextModePending = false;

                    doExitTextMode();
                }
            }
        });

        /// show toast pageIndex at the first time
        cancelToastPageIndex();
        // The page change listener does not cover the initial position, so the first toast and
        // toolbar state are shown here.
        showToastPageIndex();

        updatePresentState(false);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The index and list stored here are read back by onCreate's restore branch.
        outState.putInt("page_index", pager.getCurrentItem());
        outState.putParcelableArrayList("pageList", pageList);
        super.onSaveInstanceState(outState);
    }

    ///// on back pressed
    @Override
    public void onBackPressed() {

        // While the note/OCR panel is open, Back saves the text exactly as Done does instead of
        // leaving the screen; any other panel state falls through to the normal behaviour.
        if (mLayout != null &&
                (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            editTextDone();
        } else {
            super.onBackPressed();
        }
    }



    //////// on click
    @Override
    public void onClick(View v)
    {
        // The click is dispatched by identity against the view fields stored in onCreate.
        if (v == toolbar) {
            changePageTitleClicked();
        } else if (v == btnNote) {
            noteClicked();
        } else if (v == btnOcr) {
            ocrClicked();
        } else if (v == btnShare) {
            shareClicked();
        } else if (v == btnMore) {
            popupMore.show();
        } else if (v == btnCancel) {
            editTextCancel();
        } else if (v == btnDone) {
            editTextDone();
        }
    }

    ///////////////////
    public void scanClicked(View source) {

    }

    private void deleteClicked() {
        String msg = PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_DELETE_PAGE);
        // doDelete runs only on the positive button; cancelling does nothing.
        confirmDialog(android.R.drawable.ic_dialog_alert, PSGlobal.PSLocalizedString(R.string.DELETE), msg, R.string.DELETE, android.R.string.cancel, new PSDialogListener() {
            @Override
            public void onPositive() {
                doDelete();
            }

            @Override
            public void onNegative() {

            }
        });
    }


    ////////// do delete

    private void doDelete() {
        final List<PSPage> selectedPageList = new ArrayList<PSPage>();
        // The page object is captured before the asynchronous task, so onSucceed removes exactly
        // that object even if the user swipes meanwhile.
        final PSPage page = pageList.get(pager.getCurrentItem());
        selectedPageList.add(page);
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));
        PSDeletePageTask task = new PSDeletePageTask(selectedPageList, new PSDeletePageTask.PSDeletePageTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();

                pageList.remove(page);
                // Deleting the only remaining page leaves the screen through onBackPressed.
                if (pageList.size() == 0) {
                    onBackPressed();
                } else {
                    int switchToPageIndex = pager.getCurrentItem();
                    // The index stays unless it now points past the end. Example: with 3 pages and
                    // index 2 showing, the size drops to 2, 2 > 1, so index 1 is shown. At index 0
                    // it stays 0, which now shows the old second page.
                    if (switchToPageIndex > pageList.size() - 1) {
                        switchToPageIndex--;
                    }
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every fragment,
                    // so the deleted page's fragment disappears.
                    pager.getAdapter().notifyDataSetChanged();
                    pager.setCurrentItem(switchToPageIndex);

                    updatePresentState(false);
                }
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(ViewPagerActivity.this, exception);
            }
        });

        task.go();
    }


    private void changePageTitleClicked() {
        final PSPage page = pageList.get(pager.getCurrentItem());
        changePageTitle(page, new PSBaseListener() {
            @Override
            public void onSuccess(Object result) {
                try {
                    // The result is taken as the new title string. The page is changed in place,
                    // so pageList and the saved state see it, and it is then persisted.
                    page.title = (String) result;
                    DBService.sharedInstance().updatePSPage(page);

                    updatePresentState(false);
                } catch (PSException ex) {
                    PSGlobal.PSExceptionDialog(ViewPagerActivity.this, ex);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(PSException ex) {

            }
        });
    }



    ////////////////////////  Note clicked
    private void noteClicked() {
        final PSPage page = pageList.get(pager.getCurrentItem());
        // The panel heading is set here; openNote does not set it itself.
        btnTitle.setText(PSGlobal.PSLocalizedString(R.string.NOTE));
        openNote(page.note);
    }

    //////////////// Open Note
    private void openNote(String text) {
        /// reload content

        editTextMode = EditTextMode.EditTextModeNote;
        editText.setText(text);

        // An empty note gets focus and the keyboard so the user can start typing; an existing note
        // opens unfocused so it can be read without the keyboard covering it.
        if (StringUtil.isEmpty(text)) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            editText.clearFocus();
        }

        // ADJUST_RESIZE keeps the panel above the keyboard while editing; doExitTextMode switches
        // back to ADJUST_NOTHING.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    ////////////// OCR clicked

    private void ocrClicked() {
        final PSPage page = pageList.get(pager.getCurrentItem());
        final List<PSPage> pages = new ArrayList<>();
        pages.add(page);

        // Existing OCR text opens straight away; otherwise OCR runs first, asking for a language
        // only when none is saved.
        if (page.isOcrDone()) {
            openOCR(page.ocr);
        } else {
            if (StringUtil.isEmpty(PSSettings.sharedInstance().ocrLanguage)) {
                choiceDialog(PSGlobal.PSLocalizedString(R.string.SETTINGS_OCR_LANGUAGE),
                        getResources().getStringArray(R.array.latinlangtitle),
                        3,
                        android.R.string.ok,
                        new PSChoiceDialogListener() {
                            @Override
                            public void onPositive(int index) {
                                // The title and code arrays are looked up by the same index, so
                                // they must stay parallel in order and length.
                                String[] latinlangcode = getResources().getStringArray(R.array.latinlangcode);
                                PSSettings.sharedInstance().ocrLanguage = latinlangcode[index];
                                // Saved before OCR starts, so later OCR clicks skip this dialog.
                                PSSettings.sharedInstance().save();
                                performOCR(pages);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
            } else {
                performOCR(pages);
            }
        }
    }

    private void performOCR(final List<PSPage> pages) {
        doOCR(pages, new PSBaseListener() {
            @Override
            public void onSuccess(Object result) {
                // The text is read from the same page object that was passed in, so it relies on
                // doOCR having stored the result in that page's ocr field.
                openOCR(pages.get(0).ocr);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(PSException ex) {
                // Errors only show a toast, and cancelling leaves the panel closed; in both cases
                // the mode is unchanged.
                PSGlobal.PSToast(ViewPagerActivity.this, ex.getMessage());
            }
        });
    }

    ///////// Open OCR
    private void openOCR(String text) {
        /// reload content

        editTextMode = EditTextMode.EditTextModeOCR;

        btnTitle.setText(PSGlobal.PSLocalizedString(R.string.OCR));
        editText.setText(text);
        // Unlike notes, OCR text always opens unfocused, without the keyboard.
        editText.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }


    ///////////////// EDITTEXT LISTENER

    private void editTextDone() {
        PSPage page = pageList.get(pager.getCurrentItem());

        String text = editText.getText().toString().trim();

        if (editTextMode == EditTextMode.EditTextModeNote) {

            String oldNote = page.note;
            // Writes only when the text changed. The text is never null, so a null stored value
            // always counts as changed and is replaced.
            if (!text.equals(oldNote)) {

                // save the changed note
                try {
                    page.note = text;
                    DBService.sharedInstance().updatePSPage(page);

                } catch (PSException ex) {
                    // On a database failure the page keeps its old note and the panel stays open.
                    page.note = oldNote;
                    PSGlobal.PSExceptionDialog(this, ex);
                    return;
                }
            }
        } else if (editTextMode == EditTextMode.EditTextModeOCR) {
            String oldOcr = page.ocr;
            if (!text.equals(oldOcr)) {

                // save the changed OCR text
                try {
                    page.ocr = text;
                    DBService.sharedInstance().updatePSPage(page);

                } catch (PSException ex) {
                    page.ocr = oldOcr;
                    PSGlobal.PSExceptionDialog(this, ex);
                    return;
                }
            }
        }

        // Done and Cancel both end here; Cancel discards edits simply because only this method
        // copies the panel text into the page.
        exitEditTextMode();
    }

    private void editTextCancel() {
        exitEditTextMode();
    }

    private void exitEditTextMode() {
        // The keyboard hide and the pending flag apply only when some view holds focus. The exit
        // still runs immediately in every case, and the listener repeats it once the keyboard
        // closes.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Exit again once the keyboard is hidden
            exitTextModePending = true;
        }

        doExitTextMode();


    }



    private void doExitTextMode() {
        // Hides the panel, restores the window mode and clears the mode, then refreshes the icons
        // because the note or OCR may now be present.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        editTextMode = EditTextMode.EditTextModeNone;


        updatePresentState(false);
    }

    /**
     * Builds a fresh ViewPagerFragment for each position from pageList on demand.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every fragment, which is needed
            // after a delete and after image processing; the cost is rebuilding the visible pages.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {

            ViewPagerFragment fragment = new ViewPagerFragment();
            fragment.setPage(pageList.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            return pageList.size();
        }

    }

    //////////////////////////////// options for the ACTION BAR
    ///
    //// create
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_pager, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    //// handle selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.nav_edit: {
                PSPage page = pageList.get(pager.getCurrentItem());
                // Reprocessing needs the original image; without it only an info dialog appears.
                if (page.isOriginalImageExist()) {
                    // This local list shadows the field; only the current page is sent to
                    // ImageProcessingActivity.
                    ArrayList<PSPage> pageList = new ArrayList<>();
                    pageList.add(page);
                    Intent intent = new Intent(this, ImageProcessingActivity.class);
                    intent.putParcelableArrayListExtra("pageList", pageList);
                    startActivityForResult(intent, REQUEST_IMAGE_PROCESSING);
                } else {
                    messageDialog(android.R.drawable.ic_dialog_info,
                            null,
                            PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND),
                            android.R.string.ok,
                            null);
                }

                break;
            }

            case R.id.nav_page_title: {
                changePageTitleClicked();
                break;
            }
            case R.id.nav_send_email: {
                sendEmailClicked();
                break;
            }

            case R.id.nav_save_gallery: {
                saveToGalleryClicked();
                break;
            }
            case R.id.nav_print: {
                printClicked();
                break;
            }

            case R.id.nav_save_to_storage: {
                saveToStorageClicked();
                break;
            }

            case R.id.nav_delete: {
                deleteClicked();
                break;
            }

            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }

        // Returns true for every id, including unknown ones, so the event always counts as
        // handled.
        return true;
    }





    ////////////// handle activity result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_PROCESSING) {
            if (resultCode == RESULT_OK) {
                // On an OK result the fragments are rebuilt to show the processed image; the page
                // objects in pageList are not reloaded here.
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    ////////////// update present state
    private void updatePresentState(boolean animated) {
        ActionBar ab = getSupportActionBar();

        // Reads the current page, so pageList must not be empty; the delete path leaves the screen
        // before that can happen.
        PSPage page = pageList.get(pager.getCurrentItem());
        if (StringUtil.isEmpty(page.title)) {
            ab.setTitle(PSGlobal.PSLocalizedString(android.R.string.untitled));
        } else {
            ab.setTitle(page.title);
        }

        Drawable noteIcon, ocrIcon;
        if (page.isNoteDone()) {
            noteIcon = PSGlobal.DRAWABLE_NOTE_DONE;
        } else {
            noteIcon = PSGlobal.DRAWABLE_NOTE;
        }

        if (page.isOcrDone()) {
            ocrIcon = PSGlobal.DRAWABLE_OCR_DONE;
        } else {
            ocrIcon = PSGlobal.DRAWABLE_OCR;
        }

        // setCompoundDrawables draws nothing unless bounds are set, so each icon is given its
        // intrinsic size before being placed in the top slot above the label.
        int h =  noteIcon.getIntrinsicHeight();
        int w =  noteIcon.getIntrinsicWidth();

        noteIcon.setBounds( 0, 0, w, h );
        btnNote.setCompoundDrawables( null, noteIcon, null, null );

        h =  ocrIcon.getIntrinsicHeight();
        w =  ocrIcon.getIntrinsicWidth();

        ocrIcon.setBounds( 0, 0, w, h );
        btnOcr.setCompoundDrawables( null, ocrIcon, null, null );
    }



    private void cancelToastPageIndex() {
        if (toastPageIndex != null) {
            toastPageIndex.cancel();
        }
    }

    private void showToastPageIndex() {
        // The index is shown 1-based, so index 0 of 5 pages reads "1 / 5"; the total is the
        // adapter count, which equals pageList.size().
        toastPageIndex = Toast.makeText(this, String.format("%d / %d", pager.getCurrentItem()+1, pagerAdapter.getCount()), Toast.LENGTH_SHORT);
        toastPageIndex.show();
    }

    @Override
    protected PSShareObject createShareObject() throws PSException {
        // The whole document is shared, but with a page list holding only the current page.
        PSShareObject shareObject = new PSShareObject();

        ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<>();
        PSShareDocumentBean shareBean = new PSShareDocumentBean();
        shareBean.document = document;
        List<PSPage> pageList = new ArrayList<>();
        // this.pageList is the field; the local pageList declared above shadows it.
        pageList.add(this.pageList.get(pager.getCurrentItem()));
        shareBean.pageList = pageList;

        shareDocumentBeanList.add(shareBean);

        shareObject.shareDocumentBeanList = shareDocumentBeanList;

        return shareObject;
    }
}
