/*
 * Runs a two-step wizard over the pages passed in the intent. For each page the crop step comes
 * first, then the filter step, each shown in the same fragment container with its matching button
 * bar. The activity sends its buttons to the current fragment and gets their progress through the
 * two listener interfaces. It shows and dismisses a progress indicator around each long operation.
 * At most one of cropFragment and filterFragment is set at a time, and showStep derives the title
 * and the visible bar from which one it is. A failed crop, filter or save shows an error dialog
 * and keeps the user on the same step.
 */
package com.elvotia.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;

/**
 * Processes the pages of "pageList" one after another: each page is cropped in a CropFragment,
 * then filtered and saved in a FilterFragment. After the last page the result is RESULT_OK.
 */
public class ImageProcessingActivity extends BaseActivity implements View.OnClickListener,
        CropFragment.CropFragmentListener, FilterFragment.FilterFragmentListener {

    /**
     * Read from the intent on every creation, including after a restore, because it is not saved
     * in the instance state.
     */
    private ArrayList<PSPage> pageList;
    /**
     * Zero-based index of the current page; it is saved in onSaveInstanceState and read back on
     * restore.
     */
    private int pageIndex;

    /**
     * onClick dereferences the fragment that its button belongs to. This relies on showStep making
     * only the current step's bar visible.
     */
    private CropFragment cropFragment;
    private FilterFragment filterFragment;

    private View cropBar;
    private View filterBar;
    private TextView btnSelectMode;
    private TextView btnColorMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_processing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cropBar = findViewById(R.id.crop_bar);
        filterBar = findViewById(R.id.filter_bar);
        btnSelectMode = (TextView) findViewById(R.id.btn_select_mode);
        btnColorMode = (TextView) findViewById(R.id.btn_color_mode);
        int[] buttons = {R.id.btn_rotate_left, R.id.btn_rotate_right, R.id.btn_select_mode, R.id.btn_next,
                R.id.btn_original, R.id.btn_lighten, R.id.btn_document1, R.id.btn_document2,
                R.id.btn_color_mode, R.id.btn_rotate, R.id.btn_save};
        // Buttons from both bars share this listener, and onClick tells them apart by view id.
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        pageList = getIntent().getParcelableArrayListExtra("pageList");
        if (savedInstanceState == null) {
            showCropStep(0);
        } else {
            // The fragment manager restores the fragment of the current step with its own page.
            pageIndex = savedInstanceState.getInt("pageIndex");
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof CropFragment) {
                cropFragment = (CropFragment) fragment;
            } else {
                filterFragment = (FilterFragment) fragment;
            }
            showStep();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex", pageIndex);
    }

    /**
     * The page is given to the fragment before its view is created, as CropFragment requires.
     */
    private void showCropStep(int index) {
        pageIndex = index;
        cropFragment = new CropFragment();
        cropFragment.setPage(pageList.get(index));
        filterFragment = null;
        // commit() applies the replace later on the main thread, so showStep reads the fields set
        // above rather than the container's contents.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, cropFragment).commit();
        showStep();
    }

    /**
     * FilterFragment recycles the crop when it is destroyed, so the bitmap is handed over here and
     * not kept.
     */
    private void showFilterStep(Bitmap cropImage) {
        filterFragment = new FilterFragment();
        // cropFragment.page is read before the field is cleared on the next line, so the filter
        // step gets the page that the crop step worked on.
        filterFragment.setPage(cropFragment.page, cropImage);
        cropFragment = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, filterFragment).commit();
        showStep();
    }

    private void showStep() {
        // The title is one-based, e.g. pageIndex 0 with 3 pages passes 1 and 3 to the
        // PROCESSING_PAGE_TITLE format.
        getSupportActionBar().setTitle(getString(R.string.PROCESSING_PAGE_TITLE, pageIndex + 1, pageList.size()));
        cropBar.setVisibility(cropFragment != null ? View.VISIBLE : View.GONE);
        filterBar.setVisibility(filterFragment != null ? View.VISIBLE : View.GONE);
    }

    private void showProcessing() {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rotate_left:
                cropFragment.pageAdjustView.rotateLeft(true);
                break;
            case R.id.btn_rotate_right:
                cropFragment.pageAdjustView.rotateRight(true);
                break;
            case R.id.btn_select_mode:
                cropFragment.pageAdjustView.toggleSelectMode(true);
                break;
            case R.id.btn_next:
                // startCrop reads the frame and rotation from the page, which only saveChange writes.
                cropFragment.saveChange();
                cropFragment.startCrop();
                break;
            case R.id.btn_original:
                filterFragment.originalImage(true);
                break;
            case R.id.btn_lighten:
                filterFragment.lightenFilter(true);
                break;
            case R.id.btn_document1:
                filterFragment.enhanceDocumentLevel1Filter(true);
                break;
            case R.id.btn_document2:
                filterFragment.enhanceDocumentLevel2Filter(true);
                break;
            case R.id.btn_color_mode:
                // Toggles the mode: a gray-scale page switches back to colour, and any other
                // colour type switches to gray scale.
                if (filterFragment.getColorType() == PSGlobal.PSColorType.kPSColorTypeGrayScale) {
                    filterFragment.colorModeFilter(true);
                } else {
                    filterFragment.grayScaleModeFilter(true);
                }
                break;
            case R.id.btn_rotate:
                filterFragment.rotateRight(true);
                break;
            case R.id.btn_save:
                filterFragment.save();
                break;
        }
    }

    ///---------------------------------
    /// CROP
    ///---------------------------------

    @Override
    public void onCropViewCreated() {
        // The border is detected after the first layout; onBorderDeteced ends the wait.
        showProcessing();
    }

    @Override
    public void onBorderDeteced() {
        dismissProgress();
        // Refreshes the select-mode label once detection has set the initial mode.
        onAdjustPageViewDidChangedSelectMode();
    }

    /**
     * The button names the mode a tap switches to.
     */
    @Override
    public void onAdjustPageViewDidChangedSelectMode() {
        // cropFragment is null during the filter step, and the label then falls back to the
        // fit-to-image text.
        boolean fitToImage = cropFragment != null && cropFragment.pageAdjustView.selectMode()
                == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage;
        btnSelectMode.setText(fitToImage ? R.string.PROCESSING_ADJUSTABLE : R.string.PROCESSING_FIT_TO_IMAGE);
    }

    @Override
    public void onCropStart() {
        showProcessing();
    }

    @Override
    public void onCropSuccess(Bitmap cropImage) {
        dismissProgress();
        // The crop goes straight to the filter step, which replaces the crop fragment and clears
        // its field.
        showFilterStep(cropImage);
    }

    @Override
    public void onCropFail(PSException ex) {
        dismissProgress();
        PSGlobal.PSExceptionDialog(this, ex);
    }

    ///---------------------------------
    /// FILTER
    ///---------------------------------

    @Override
    public void onFilterFragmentViewCreated() {
        updateColorModeButton();
    }

    @Override
    public void onFilterFragmentStartEstimate() {
        showProcessing();
    }

    @Override
    public void onFilterFragmentEndEstimate(PSException exception) {
        dismissProgress();
        // A null exception means the estimate succeeded, so only the progress indicator is
        // dismissed.
        if (exception != null) {
            PSGlobal.PSExceptionDialog(this, exception);
        }
    }

    @Override
    public void onFilterFragmentStartFilter() {
        showProcessing();
    }

    @Override
    public void onFilterFragmentEndFilter(PSException exception) {
        dismissProgress();
        // The label is refreshed even after a failure, since the filter may already have changed
        // the colour type.
        updateColorModeButton();
        if (exception != null) {
            PSGlobal.PSExceptionDialog(this, exception);
        }
    }

    @Override
    public void onFilterFragmentStartSave() {
        showProcessing();
    }

    @Override
    public void onFilterFragmentEndSave(PSPage result, PSException exception) {
        dismissProgress();
        if (exception != null) {
            PSGlobal.PSExceptionDialog(this, exception);
        } else if (pageIndex + 1 < pageList.size()) {
            showCropStep(pageIndex + 1);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The button names the colour mode a tap switches to.
     */
    private void updateColorModeButton() {
        // filterFragment is null during the crop step, and the label then falls back to the gray
        // text.
        boolean gray = filterFragment != null && filterFragment.getColorType() == PSGlobal.PSColorType.kPSColorTypeGrayScale;
        btnColorMode.setText(gray ? R.string.PROCESSING_COLOR : R.string.PROCESSING_GRAY);
    }
}
