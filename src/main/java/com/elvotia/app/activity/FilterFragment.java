/*
 * Shows a cropped page image, estimates what kind of image it is, applies the chosen enhancement,
 * color mode and user rotation, and saves the result. The host activity must implement
 * FilterFragmentListener and must call setPage(page, bitmap) before the view is created, because
 * onCreateView starts the estimate on cropedImage and the first layout pass reads page. Every
 * filter choice first writes its enhance or color type into page.documentProcessInfo, then filters
 * again from cropedImage, and the newest output is kept in resultImage. On a state save both
 * bitmaps go to backup files and only their paths travel in the Bundle. save() stores the user's
 * choices as defaults and passes page and resultImage to a save task, and the listener gets start
 * and end events for the estimate, each filter and the save.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.filter.PSBaseFilterOperation;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.filter.PSOriginalFilterOperation;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fragment that owns both the cropped source bitmap and the filtered result bitmap, and recycles
 * them when it is destroyed.
 */
public class FilterFragment extends Fragment {
    private FilterFragmentListener mListener;
    public PSPage page;
    /**
     * Source for every filter run; filters never recycle it, so it can be filtered again with
     * other settings.
     */
    private Bitmap cropedImage;
    /**
     * Latest filter output, or null while a filter runs; when set, it is what the view shows and
     * what save() writes.
     */
    public Bitmap resultImage;

    private int originalWidth, originalHeight;
    /**
     * Set only when an estimate succeeds; the Lighten filter reads its whitePoint and blackPoint.
     */
    private PSImageEstimationInfoBean imageEstimationInfoBean;

    private SubsamplingScaleImageView filterImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    /**
     * Saves the normalized page and writes the live bitmaps to fixed backup files, so onCreateView
     * can decode them again after re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Normalizes the rotation first, so the parceled page holds a value in [0, 360).
        saveChange();

        outState.putParcelable("filterEditingPage", page);

        // A null or recycled bitmap gets no path in the Bundle, so on restore its field stays
        // null.
        if (cropedImage != null && !cropedImage.isRecycled()) {
            File file = FileUtil.pathForBackupCropFile();
            outState.putString("cropedImage", file.getAbsolutePath());
            writeBitmap(cropedImage, file);
        }

        if (resultImage != null && !resultImage.isRecycled()) {
            File file = FileUtil.pathForBackupResultFile();
            outState.putString("resultImage", file.getAbsolutePath());
            writeBitmap(resultImage, file);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100; errors are only printed, and the stream is closed
     * in every case.
     */
    private void writeBitmap(Bitmap bitmap, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes a backup file as ARGB_8888; if the file can't be decoded, BitmapFactory returns null
     * and so does this method.
     */
    private Bitmap readBitmap(String path) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, bmOptions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onDestroy() {
        // Both bitmaps are released here. The backup files are deleted unless the state was saved
        // for a fragment that is re-created (a rotation, say), which reads them back.
        if (resultImage != null && !resultImage.isRecycled()) {
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage = null;
        }
        if (cropedImage != null && !cropedImage.isRecycled()) {
            PSImageUtil.safeRecycledBitmap(cropedImage);
            cropedImage = null;
        }

        File bk = FileUtil.pathForBackupCropFile();
        File rs = FileUtil.pathForBackupResultFile();
        boolean willRestore = isStateSaved() && !getActivity().isFinishing();

        if(bk.exists() && !willRestore) {
            bk.delete();
        }
        if(rs.exists() && !willRestore) {
            rs.delete();
        }

        System.gc();
        super.onDestroy();
    }

    /**
     * After re-creation the page and bitmaps come from the Bundle; on a first start they must have
     * been given earlier through setPage(page, bitmap).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean createNew = true;
        if (savedInstanceState != null) {
            createNew = false;
            page = savedInstanceState.getParcelable("filterEditingPage");

            String cropedImageStr = savedInstanceState.getString("cropedImage");
            if (cropedImageStr != null) {
                cropedImage = readBitmap(cropedImageStr);
            }

            String resultImageStr = savedInstanceState.getString("resultImage");
            if (resultImageStr != null) {
                resultImage = readBitmap(resultImageStr);
            }
        }

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_filter, container, false);
        filterImageView = (SubsamplingScaleImageView) view.findViewById(R.id.filterImageView);

        ViewTreeObserver vto = view.getViewTreeObserver();
        // The view size and a working image view are only ready after the first layout, so the
        // image and rotation are applied here.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                originalWidth = filterImageView.getWidth();
                originalHeight = filterImageView.getHeight();

                if (resultImage != null) {
                    filterImageView.setImage(ImageSource.cachedBitmap(resultImage));
                } else {
                    filterImageView.setImage(ImageSource.cachedBitmap(cropedImage));
                }
                setPage();
                ViewTreeObserver obs = view.getViewTreeObserver();
                // Removed after the first call, so later layout passes don't reset the image or
                // rotation.
                obs.removeGlobalOnLayoutListener(this);

                if (mListener != null) {
                    mListener.onFilterFragmentViewCreated();
                }

            }
        });

        // A fresh start estimates and auto-enhances; a restored fragment keeps its restored result
        // and estimates only to refill imageEstimationInfoBean for a later Lighten choice.
        if (createNew) {
            estimate(true);
        } else {
            estimate(false);
        }
        return view;
    }

    /**
     * Throws if the host doesn't implement FilterFragmentListener, so every listener call later on
     * can rely on that type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FilterFragmentListener) {
            mListener = (FilterFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FilterFragmentListener");
        }
    }

    /**
     * Every listener call is guarded by a null check, so task callbacks that finish after detach
     * are dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Must be called before the view is created; the fragment keeps the bitmap and recycles it in
     * onDestroy.
     */
    public void setPage(PSPage page, Bitmap cropedImage) {
        this.page = page;
        this.cropedImage = cropedImage;
    }

    /**
     * Re-applies the stored rotation to the freshly shown image.
     */
    private void setPage() {

        rotateTo(page.documentProcessInfo.userRotateDegree, false);
    }

    ///---------------------------------
    /// ESTIMATE IMAGE
    ///---------------------------------


    private void estimate(final boolean autoEnhance) {
        // Runs the estimate on cropedImage. With autoEnhance, a page whose enhance type is
        // Undefined gets Lighten for a photo and the default document level from PSSettings for a
        // document (Level1, otherwise Level2). A page with a known type gets that type again. Any
        // other image type leaves the page unfiltered.
        if (mListener != null) {
            mListener.onFilterFragmentStartEstimate();
        }
        PSEstimateImageTask estimateImageTask = new PSEstimateImageTask(cropedImage,
                new PSEstimateImageTask.PSEstimateImageTaskListenner() {
                    @Override
                    public void onSucceed(PSImageEstimationInfoBean imageEstimationInfoBean) {

                        if (mListener != null) {
                            mListener.onFilterFragmentEndEstimate(null);
                        }

                        FilterFragment.this.imageEstimationInfoBean = imageEstimationInfoBean;
                        if (autoEnhance) {
                            if (FilterFragment.this.page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined) {
                                if (FilterFragment.this.imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypePhotoImage) {
                                    lightenFilter(true);
                                } else if (FilterFragment.this.imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypeDocumentImage) {
                                    if (PSSettings.sharedInstance().defaultDocumentEnhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
                                        enhanceDocumentLevel1Filter(true);
                                    } else {
                                        enhanceDocumentLevel2Filter(true);
                                    }
                                }
                            } else {
                                switch (FilterFragment.this.page.documentProcessInfo.enhanceType) {
                                    case kPSEnhanceTypeLighten:
                                        lightenFilter(true);
                                        break;
                                    case kPSEnhanceTypeDocumentLevel1:
                                        enhanceDocumentLevel1Filter(true);
                                        break;
                                    case kPSEnhanceTypeDocumentLevel2:
                                        enhanceDocumentLevel2Filter(true);
                                        break;
                                    default:
                                        originalImage(true);
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(PSException exception) {

                        if (mListener != null) {
                            mListener.onFilterFragmentEndEstimate(exception);
                        }
                    }
                });
        estimateImageTask.go();
    }

    ///---------------------------------
    /// APPLY FILTER
    ///---------------------------------


    private void filterImageBySelectionOption(final boolean animated) {
        // Shows the plain cropped image while the filter runs, then builds the operation that
        // matches the page's enhance type and color type.
        if (mListener != null) {
            mListener.onFilterFragmentStartFilter();
        }
        filterImageView.setImage(ImageSource.cachedBitmap(cropedImage));

        // The old result is recycled unless it is the same object as cropedImage, which must stay
        // usable as the filter source.
        if (resultImage != null && (resultImage != cropedImage)) {
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage = null;
        }
        System.gc();

        // The source is captured here, so the operation works on the bitmap in place at the time
        // of the call.
        final Bitmap imageToStartFilter = cropedImage;
        PSBaseFilterOperation.PSFilterListenner listenner = new PSBaseFilterOperation.PSFilterListenner() {
            @Override
            public void onSucceed(Bitmap resultImage) {

                if (mListener != null) {
                    mListener.onFilterFragmentEndFilter(null);
                }
                filterDone(resultImage, animated);
            }

            @Override
            public void onFailed(PSException exception) {

                if (mListener != null) {
                    mListener.onFilterFragmentEndFilter(exception);
                }
            }
        };

        // A page with no enhance type yet (its estimate failed) gets the original. Lighten needs
        // imageEstimationInfoBean, so it must only run after an estimate has succeeded.
        PSBaseFilterOperation enhanceImageOperation = null;
        if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal
                || page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined) {
            enhanceImageOperation = new PSOriginalFilterOperation(imageToStartFilter,
                    page.documentProcessInfo.colorType,
                    listenner);
        } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
            enhanceImageOperation = new PSLightenFilterOperation(
                    imageToStartFilter,
                    imageEstimationInfoBean.whitePoint,
                    imageEstimationInfoBean.blackPoint,
                    page.documentProcessInfo.colorType,
                    listenner);
        } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
            enhanceImageOperation = new PSEnhanceDocumentOperation(imageToStartFilter,
                    PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1,
                    page.documentProcessInfo.colorType,
                    listenner);
        } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
            enhanceImageOperation = new PSEnhanceDocumentOperation(imageToStartFilter,
                    PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2,
                    page.documentProcessInfo.colorType,
                    listenner);
        }

        enhanceImageOperation.go();
    }

    /**
     * Shows the new output and only then swaps it into resultImage.
     */
    private void filterDone(Bitmap resultImage, boolean animated) {
        filterImageView.setImage(ImageSource.cachedBitmap(resultImage));

        // Recycles any result that is still stored, sparing cropedImage for the same reason as in
        // filterImageBySelectionOption.
        if (this.resultImage != null && (this.resultImage != cropedImage)) {
            PSImageUtil.safeRecycledBitmap(this.resultImage);
            this.resultImage = null;
        }
        System.gc();

        this.resultImage = resultImage;
    }

    ///---------------------------------
    /// FILTER
    ///---------------------------------
    public void originalImage(final boolean animated) {
        // The four enhance setters below work alike: they record the type on the page, and
        // filterImageBySelectionOption reads it back to pick the operation.
        page.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal;
        filterImageBySelectionOption(animated);
    }

    public void lightenFilter(final boolean animated) {
        page.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten;
        filterImageBySelectionOption(animated);
    }

    public void enhanceDocumentLevel1Filter(final boolean animated) {
        page.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1;
        filterImageBySelectionOption(animated);
    }

    public void enhanceDocumentLevel2Filter(final boolean animated) {
        page.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
        filterImageBySelectionOption(animated);
    }

    ///---------------------------------
    /// COLORMODE
    ///---------------------------------
    public void colorModeFilter(final boolean animated) {
        // The color setters keep the enhance type and change only colorType, which every filter
        // operation receives.
        page.documentProcessInfo.colorType = PSGlobal.PSColorType.kPSColorTypeColor;
        filterImageBySelectionOption(animated);
    }

    public void grayScaleModeFilter(final boolean animated) {
        page.documentProcessInfo.colorType = PSGlobal.PSColorType.kPSColorTypeGrayScale;
        filterImageBySelectionOption(animated);
    }

    public PSGlobal.PSEnhanceType getEnhanceType() {
        return page.documentProcessInfo.enhanceType;
    }

    public PSGlobal.PSColorType getColorType() {
        return page.documentProcessInfo.colorType;
    }

    ///---------------------------------
    /// EDIT IMAGE ROTATE
    ///---------------------------------

    public void rotateTo(float degree, boolean animate) {
        // The view takes whole degrees, so a fractional angle is truncated for display but kept as
        // given on the page.
        filterImageView.setOrientation((int)degree);
        page.documentProcessInfo.userRotateDegree = degree;
        page.documentProcessInfo.userRotateDegree = degree;
    }

    public void rotateRight(boolean animate) {
        // Steps clockwise in [0, 360): 270 gives (270 + 90) % 360 = 0.
        float newRotation = (int) (page.documentProcessInfo.userRotateDegree + 90) % 360;
        rotateTo(newRotation, animate);
    }

    public void rotateLeft(boolean animate) {
        // A rotation of 0 or below is treated as 360 before subtracting, so 0 gives 270 rather
        // than -90; 90 gives 0.
        float newRotation = (int) ((page.documentProcessInfo.userRotateDegree <= 0 ? 360 : page.documentProcessInfo.userRotateDegree) - 90) % 360;
        rotateTo(newRotation, animate);
    }

    // Normalizes the stored rotation into the range [0, 360)
    public void saveChange() {
        // Truncates to an int first: -90 gives -90 % 360 = -90, then 270; 450 gives 90.
        float saveRotateDegree = (int)page.documentProcessInfo.userRotateDegree % 360;
        if (saveRotateDegree < 0) {
            saveRotateDegree += 360;
        }
        page.documentProcessInfo.userRotateDegree = saveRotateDegree;
    }

    ///---------------------------------
    /// SAVE CHANGE
    ///---------------------------------
    public void save() {
        // User input stays blocked until the save task reports success or failure, and both
        // callbacks enable it again.
        PSGlobal.PS_DISABLE_USER_INTERACTION(getActivity());

        saveChange();

        // Only the two document levels become the default document enhancement; Lighten and
        // Original leave it as it was. The color mode is always stored.
        if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 || page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
            PSSettings.sharedInstance().defaultDocumentEnhanceType = page.documentProcessInfo.enhanceType;
        }

        PSSettings.sharedInstance().defaultColorMode = page.documentProcessInfo.colorType;
        PSSettings.sharedInstance().save();

        if (mListener != null) {
            mListener.onFilterFragmentStartSave();
        }

        // On success the listener gets the page and a null exception; on failure it gets a null
        // page and the exception.
        PSSaveResultImageTask saveResultImageTask = new PSSaveResultImageTask(page, resultImage,
                new PSSaveResultImageTask.PSSaveResultImageTaskListenner() {
                    @Override
                    public void onSucceed() {
                        PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());

                        if (mListener != null) {
                            mListener.onFilterFragmentEndSave(page, null);
                        }
                    }

                    @Override
                    public void onFailed(PSException exception) {
                        PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());
                        if (mListener != null) {
                            mListener.onFilterFragmentEndSave(null, exception);
                        }
                    }
                });

        saveResultImageTask.go();
    }

    /**
     * Start and end events come in pairs for the estimate, each filter and the save; an end event
     * carries a null exception on success.
     */
    public interface FilterFragmentListener {

        void onFilterFragmentViewCreated();

        void onFilterFragmentStartEstimate();

        void onFilterFragmentEndEstimate(PSException exception);

        void onFilterFragmentStartFilter();

        void onFilterFragmentEndFilter(PSException exception);

        void onFilterFragmentStartSave();

        void onFilterFragmentEndSave(PSPage result, PSException exception);
    }
}
