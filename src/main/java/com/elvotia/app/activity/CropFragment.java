/*
 * Loads a page's original image, shows a downscaled copy in an inner ImageView subclass, and lets
 * the user drag a four-corner frame over it to choose a crop region or switch to a mode that uses
 * the whole image. Handles live in view pixels, while _pointA to _pointD and the page's process
 * info hold original-image pixels; _imageScale and ImageViewUtil convert between the two. If the
 * page has no stored border, PSDetectPageBorderTask runs first and its result is loaded into the
 * view. save() writes mode, normalized rotation and corners into page.documentProcessInfo, and
 * startCrop passes the page and full-size bitmap to PSTransformPageTask, reporting results to the
 * host activity.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.MathUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.PSUnitUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CropFragment extends Fragment {
    /**
     * Pixel sizes for borders, handles, hit radii and magnifier strokes. All are converted from dp
     * in onCreateView and stay zero until then; PageAdjustView reads several of them in its
     * constructor, so the view must be built after they are set.
     */
    private float IMAGE_VIEW_BORDER;
    private float BORDER_LINE_WIDTH;
    /**
     * Radius of the circle drawn at each corner handle in adjustable mode.
     */
    private float CORNNER_WIDTH;
    /**
     * Half of this value is the tap radius within which tappedLayerAtPoint picks a corner handle
     * directly.
     */
    private float CORNNER_DRAG_WIDTH;

    private float CORNNER_LINE_WIDTH;
    /**
     * Half the side of the square drawn at each edge midpoint handle.
     */
    private float RESIZE_BORDER_WIDTH;

    /**
     * Tap radius around edge midpoints, and the maximum distance from an edge segment, for a touch
     * to grab that edge.
     */
    private float DISTANCE_BORDER;
    /**
     * A dragged edge snaps to a detected line when its estimated midpoint comes within this
     * distance of the line's segment.
     */
    private float DISTANCE_SNAP;

    /**
     * Magnifier ring stroke; the crosshair stroke below is also added to the offset that places
     * the magnifier away from the finger.
     */
    private float MANIFING_BORDER_STROKE_WIDTH;
    private float MANIFING_CENTER_STROKE_WIDTH;

    /**
     * Set in onAttach and cleared in onDetach; every host callback is guarded by a null check
     * because detection and crop tasks can finish after the fragment is detached.
     */
    private ImageProcessingActivity mActivity;

    /**
     * Full-resolution decode, made only when the field is null, so it survives view re-creation.
     * It is shared with the detection and crop tasks and is recycled after a crop that returns a
     * different bitmap.
     */
    private Bitmap originalImage;
    /**
     * Result of PSImageUtil.resizeImage with 800 by 800 bounds, shown in the image view. onDestroy
     * treats it as possibly the same object as originalImage and only recycles it when it is not.
     */
    private Bitmap displayImage;

    // drawing cache used as the magnifier source
    private Bitmap bitmap;

    /**
     * Recreated on every onCreateView; saveChange forwards to it and is a no-op returning false
     * while it is null.
     */
    public PageAdjustView pageAdjustView;

    /**
     * Page being edited; restored from the "cropEditingPage" bundle entry when the fragment is
     * re-created.
     */
    public PSPage page;

    public CropFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the crop screen: restores the page, sizes the dp-based constants, decodes the
     * original image once, adds the adjust view and defers its setup until the first layout pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved page was written after saveChange, so it already carries the user's last mode,
        // rotation and corners.
        if (savedInstanceState != null) {
            page = savedInstanceState.getParcelable("cropEditingPage");
        }
        Context ctx = PSApplication.getAppContext();
        // These conversions must run before PageAdjustView is constructed below, since its Paints
        // copy the stroke widths at construction time.
        IMAGE_VIEW_BORDER = PSUnitUtil.convertDpToPixel(5.0f, ctx);
        BORDER_LINE_WIDTH = PSUnitUtil.convertDpToPixel(1.0f, ctx);
        CORNNER_WIDTH =  PSUnitUtil.convertDpToPixel(10.0f, ctx);
        CORNNER_DRAG_WIDTH = PSUnitUtil.convertDpToPixel(60.0f, ctx);

        CORNNER_LINE_WIDTH = PSUnitUtil.convertDpToPixel(0.0f, ctx);
        RESIZE_BORDER_WIDTH = PSUnitUtil.convertDpToPixel(9f, ctx);

        DISTANCE_BORDER = PSUnitUtil.convertDpToPixel(20f, ctx);
        DISTANCE_SNAP = PSUnitUtil.convertDpToPixel(3.5f, ctx);

        MANIFING_BORDER_STROKE_WIDTH = PSUnitUtil.convertDpToPixel(5.0f, ctx);
        MANIFING_CENTER_STROKE_WIDTH = PSUnitUtil.convertDpToPixel(2.0f, ctx);
        if (originalImage == null) {
            // The decode cap passed to decodeBitmapFile is 100000 unless the scan resolution
            // setting is medium, in which case it is 4096.
            int maxSize = 100000;
            if (PSSettings.sharedInstance().getScanResolution() == PSGlobal.PSScanResolutionType.kScanResolutionTypeMedium) {
                maxSize = 4096;
            }

            // Decoding requires page to be non-null here, either set through setPage or restored
            // above. A null bitmap is turned into a PSException so both failure kinds show the
            // same dialog and leave originalImage null, which setPage later handles.
            try {
                originalImage = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), maxSize);
                if (originalImage == null) {
                    throw new PSException(PSGlobal.PSLocalizedString(R.string.IMAGE_LOADING_FAILED));
                }
            } catch (PSException ex) {
                PSGlobal.PSExceptionDialog(getActivity(), ex);
            }
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_crop, container, false);

        final FrameLayout layout = (FrameLayout)view.findViewById(R.id.container);
        // mActivity is already set here because onAttach runs before onCreateView.
        pageAdjustView = new PageAdjustView(mActivity, null);
        pageAdjustView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        layout.addView(pageAdjustView);

        // setPage needs measured sizes: transformPoint maps through the image view's current
        // matrix and rotateTo reads getWidth and getHeight, so setup waits for the first global
        // layout.
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // A PSException from loading stored detection info is shown as a dialog rather
                    // than propagated out of the layout callback.
                    pageAdjustView.setPage();
                } catch (PSException ex) {
                    PSGlobal.PSExceptionDialog(mActivity, ex);
                }
                ViewTreeObserver obs = layout.getViewTreeObserver();
                // Removing the listener makes setPage run once per created view; later layouts
                // would otherwise reset the handles and restart detection.
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        if (mActivity != null) {
            mActivity.onCropViewCreated();
        }
        return view;
    }

    /**
     * saveChange runs first so the parcelled page holds the current edits, not the values from
     * when editing began.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveChange();
        outState.putParcelable("cropEditingPage", page);
        super.onSaveInstanceState(outState);
    }


    /**
     * Releases the bitmaps this fragment owns before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // The display copy is recycled only when it is a separate object, so the original is never
        // recycled through this reference.
        if (displayImage != null && displayImage != originalImage) {
            PSImageUtil.safeRecycledBitmap(displayImage);
            displayImage = null;
        }

        // The original bitmap is recycled only when process info exists and fit-to-image mode is
        // off; in every other case the reference is left as it is.
        if (page.documentProcessInfo != null && !page.documentProcessInfo.fixToFitImage) {
            if (originalImage != null) {
                PSImageUtil.safeRecycledBitmap(originalImage);
                originalImage = null;
            }
        }

        // Drawing-cache capture used as the magnifier source; it is only cleared here.
        if (bitmap != null) {
            PSImageUtil.safeRecycledBitmap(bitmap);
            bitmap = null;
        }
        // Requests a collection after dropping the bitmap references; the runtime may ignore it.
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof ImageProcessingActivity) {
            mActivity = (ImageProcessingActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must ImageProcessingActivity");
        }
    }

    /**
     * Clearing the reference makes late task callbacks skip the host calls instead of reaching a
     * detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }


    /**
     * Must be called before the view is created, because onCreateView decodes from page without a
     * null check.
     */
    public void setPage(PSPage page) {
        this.page = page;
    }

    /**
     * Returns false when no view exists yet, otherwise the result of save(), which is false only
     * when the page has no process info.
     */
    public boolean saveChange() {
        if (pageAdjustView != null) {
            return pageAdjustView.save();
        }
        return false;
    }

    /**
     * Does not call saveChange itself; the task receives page as it stands together with the
     * full-resolution bitmap.
     */
    public void startCrop() {
        if (mActivity != null) {
            mActivity.onCropStart();
        }
        PSTransformPageTask task = new PSTransformPageTask(page, originalImage, new PSTransformPageTask.PSTransformPageTaskListenner() {
            @Override
            public void onSucceed(Bitmap cropImage) {
                // If the task produced a new bitmap the original is no longer needed and is
                // recycled; if it returned the same object, that bitmap is now the crop result and
                // is kept.
                if (originalImage != cropImage) {
                    PSImageUtil.safeRecycledBitmap(originalImage);
                    originalImage = null; // free pointer
                }

                if (mActivity != null) {
                    mActivity.onCropSuccess(cropImage);
                }
            }

            @Override
            public void onFailed(PSException ex) {
                if (mActivity != null) {
                    mActivity.onCropFail(ex);
                }
            }
        });
        task.go();
    }


    /**
     * Mutable holder for one handle position. Handles are told apart by object identity, and their
     * position may be mutated in place or replaced with a new PSPoint during drags.
     */
    private class PSLayer {
        public PSPoint position;

        public PSLayer(PSPoint position) {
            this.position = position;
        }
    }


    /**
     * Image view that shows displayImage and draws the crop frame, corner and edge handles and a
     * magnifier on top. All handle positions are in this view's local, unrotated coordinates.
     */
    public class PageAdjustView extends ImageView {
        /**
         * Handle being dragged; null between gestures. onDraw shows the magnifier only while it is
         * one of the four corner layers.
         */
        PSLayer _activeCornerLayer;
        /**
         * Ratio of display size to original size along the original's longer side; multiplying an
         * original-image point by it gives a point in displayImage.
         */
        float _imageScale;

        /**
         * onDraw draws the frame only when true, so nothing is drawn until border info is known.
         */
        boolean _isAlreadyDetectPageBorder;

        /**
         * Frame corners in original-image pixels, read from the stored rect as top-left,
         * top-right, bottom-left and bottom-right. saveLayerPoint replaces them after each
         * gesture, and save and setSelectMode read them.
         */
        PSPoint _pointA;
        PSPoint _pointB;
        PSPoint _pointC;
        PSPoint _pointD;
        /**
         * View coordinates of ACTION_DOWN; edge drags measure the finger's travel from this point.
         */
        PSPoint _touchBeginPoint;

        /**
         * Copy of the picked handle's position taken when the touch begins.
         */
        PSPoint _touchLayerPoint;
        Path path = new Path();

        private Paint currentDraw, currentFill, magnifingBorderPaint, magnifingCenterPaint;

        /**
         * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw uses it to capture the
         * drawing cache for the magnifier.
         */
        private boolean zooming = false;
        Context ctx = PSApplication.getAppContext();

        /**
         * Magnifier circle radius; its center sits about this far from the finger, plus stroke and
         * a fixed margin.
         */
        float magnifyingRadius = PSUnitUtil.convertDpToPixel(80, ctx);

        /**
         * Total length of each arm of the magnifier's crosshair.
         */
        float magnifyCenterWidth = PSUnitUtil.convertDpToPixel(20, ctx);

        /**
         * Offset from the finger to the corner at touch start, kept so the corner moves with the
         * finger without jumping onto it. Example: corner (100,200), touch (110,195) gives delta
         * (-10,5); at finger (150,250) the corner goes to (140,255).
         */
        float deltaX = 0.0f;
        float deltaY = 0.0f;

        /**
         * Three-coefficient line equations, filled by MathUtil, for the four frame edges as they
         * were at the start of an edge drag; touchesMoved slides the dragged edge's corners along
         * the neighbouring edges using these.
         */
        float[] topLineCartesian = new float[3];
        float[] bottomLineCartesian = new float[3];
        float[] leftLineCartesian = new float[3];
        float[] rightLineCartesian = new float[3];


        /**
         * Copies of the four corners taken at the start of an edge drag; the new estimated corners
         * are these plus the finger's travel.
         */
        PSPoint oldTopLeft = new PSPoint();
        PSPoint oldTopRight = new PSPoint();
        PSPoint oldBottomLeft = new PSPoint();
        PSPoint oldBottomRight = new PSPoint();

        /**
         * Corner layers classified by position at the start of an edge drag. touchesMoved replaces
         * their position objects, which moves the matching cornerLayer because these reference the
         * same layers.
         */
        PSLayer topLeft = null;
        PSLayer topRight = null;
        PSLayer bottomLeft = null;
        PSLayer bottomRight = null;

        /**
         * Adjustable mode lets the user drag handles; fit-to-image mode ignores touches and frames
         * the whole image.
         */
        PSGlobal.PSPageAdjustViewSelectMode _selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;

        /**
         * Corner handles in view coordinates. They are first set from a rect's top-left,
         * top-right, bottom-left and bottom-right, but after drags their geometric role is
         * recomputed by sorting rather than taken from the letter.
         */
        PSLayer cornerLayerA;
        PSLayer cornerLayerB;
        PSLayer cornerLayerC;
        PSLayer cornerLayerD;

        PSLayer rectLayer;

        /**
         * Edge-midpoint handles, recomputed from the corners after every move.
         */
        PSLayer leftSideLayer;
        PSLayer topSideLayer;
        PSLayer rightSideLayer;
        PSLayer bottomSideLayer;


        /**
         * Rotation applied to the whole view, in degrees, not kept within a range: repeated
         * rotations can go negative or past 360, and save() normalizes it.
         */
        float _transformRotateDegree;
        /**
         * View scale applied with the rotation so a quarter-turned image still fits.
         */
        float _transformScale;


        /**
         * Magnifier drawing state; touchPos follows the latest touch event and places the circle.
         */
        private BitmapShader shader;
        private PointF touchPos;
        private Matrix matrix;
        private Paint paint;

        /**
         * Builds paints from the fragment's pixel constants, allocates all handle layers at the
         * origin and installs the touch handler.
         */
        public PageAdjustView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setBackgroundColor(Color.rgb(0, 0, 0));
            _transformRotateDegree = 0.0f;
            _transformScale = 1.0f;
            currentDraw = new Paint();
            currentDraw.setDither(true);
            currentDraw.setColor(0xFF00CC00);
            currentDraw.setStyle(Paint.Style.STROKE);
            currentDraw.setStrokeJoin(Paint.Join.ROUND);
            currentDraw.setStrokeCap(Paint.Cap.ROUND);
            currentDraw.setStrokeWidth(BORDER_LINE_WIDTH);
            currentDraw.setAntiAlias(true);

            currentFill = new Paint();
            currentFill.setDither(true);
            currentFill.setColor(0x7700CC00);
            currentFill.setStyle(Paint.Style.FILL);

            magnifingBorderPaint = new Paint();
            magnifingBorderPaint.setDither(true);
            magnifingBorderPaint.setColor(Color.LTGRAY);
            magnifingBorderPaint.setStyle(Paint.Style.STROKE);
            magnifingBorderPaint.setStrokeWidth(MANIFING_BORDER_STROKE_WIDTH);
            magnifingBorderPaint.setAntiAlias(true);

            magnifingCenterPaint = new Paint();
            magnifingCenterPaint.setDither(true);
            magnifingCenterPaint.setColor(0x8800CC00);
            magnifingCenterPaint.setStyle(Paint.Style.STROKE);
            magnifingCenterPaint.setStrokeJoin(Paint.Join.ROUND);
            magnifingCenterPaint.setStrokeCap(Paint.Cap.ROUND);
            magnifingCenterPaint.setStrokeWidth(MANIFING_CENTER_STROKE_WIDTH);
            magnifingCenterPaint.setAntiAlias(true);


            cornerLayerA = new PSLayer(new PSPoint());
            cornerLayerB = new PSLayer(new PSPoint());
            cornerLayerC = new PSLayer(new PSPoint());
            cornerLayerD = new PSLayer(new PSPoint());

            rectLayer = new PSLayer(new PSPoint());

            leftSideLayer = new PSLayer(new PSPoint());
            topSideLayer = new PSLayer(new PSPoint());
            rightSideLayer = new PSLayer(new PSPoint());
            bottomSideLayer = new PSLayer(new PSPoint());
            touchPos = new PointF(0f, 0f);
            matrix = new Matrix();
            paint = new Paint();
            // Only requests a redraw; no frame is drawn until border info marks
            // _isAlreadyDetectPageBorder.
            updatePresentState(false);


            this.setOnTouchListener(new OnTouchListener() {

                // Compares the raw getAction value, so secondary-pointer events match none of the
                // branches and are reported as unhandled.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;

                    // Stored for every event so the magnifier follows the finger even when the
                    // handle itself does not move with it.
                    touchPos.x = event.getX();
                    touchPos.y = event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The redraw is requested before touchesBegan so the next onDraw sees
                        // zooming set and can capture the magnifier source.
                        zooming = true;
                        invalidate();

                        touchesBegan(event);

                        handled = true;

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        zooming = true;
                        touchesMoved(event);
                        handled = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Clearing zooming and redrawing removes the magnifier; touchesEnded then
                        // stores the new corners.
                        zooming = false;
                        invalidate();
                        touchesEnded(event);

                        handled = true;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        zooming = false;
                        invalidate();
                        touchesCancelled(event);
                        handled = true;
                    }

                    return handled;
                }
            });
        }

        /**
         * Shortest distance from point to the segment p1-p2. c1 is the projection of point onto
         * the segment direction, c2 the squared length. Example with p1 (0,0), p2 (10,0): point
         * (4,3) gives c1 40, c2 100, b 0.4, foot (4,0), distance 3; point (-2,0) gives c1 -20, so
         * the distance to p1, 2; point (12,0) gives c1 120 ≥ 100, so the distance to p2, 2. If p1
         * equals p2, c1 and c2 are 0 and the first branch returns the distance to p1.
         */
        private float distanceToLineSegment(PSPoint point, PSPoint p1, PSPoint p2) {
            PSPoint v = new PSPoint(p2.x - p1.x, p2.y - p1.y);
            PSPoint w = new PSPoint(point.x - p1.x, point.y - p1.y);
            float c1 = dotProduct(w, v);
            float c2 = dotProduct(v, v);
            float d;
            if (c1 <= 0) {
                d = distance(point, p1);
            } else if (c2 <= c1) {
                d = distance(point, p2);
            } else {
                float b = c1 / c2;
                PSPoint Pb = new PSPoint(p1.x + b * v.x, p1.y + b * v.y);
                d = distance(point, Pb);
            }

            return d;
        }

        /**
         * Euclidean distance between two points.
         */
        private float distance(PSPoint p1, PSPoint p2) {
            return (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
        }

        private float dotProduct(PSPoint p1, PSPoint p2) {
            return p1.x * p2.x + p1.y * p2.y;
        }

        /**
         * The animated flag is not used; postInvalidate may be called off the UI thread, unlike
         * invalidate.
         */
        private void updatePresentState(boolean animated) {
            postInvalidate();
        }

        /**
         * Maps an original-image point to view coordinates: scale into displayImage pixels,
         * truncate to int, then map through the image view's matrix. Example: with _imageScale
         * 0.2, (1000,1500) becomes (200,300) in the display bitmap before the view mapping.
         */
        private PSPoint transformPoint(PSPoint point) {
            float x = point.x * _imageScale;
            float y = point.y * _imageScale;

            float[] c = ImageViewUtil.getViewCoordinate(PageAdjustView.this, (int)x, (int)y);
            return new PSPoint(c[0], c[1]);
        }

        private PSRect transformPSRect(PSRect srcRect) {
            PSRect result = new PSRect();
            result.topLeft = transformPoint(srcRect.topLeft);
            result.topRight = transformPoint(srcRect.topRight);
            result.bottomLeft = transformPoint(srcRect.bottomLeft);
            result.bottomRight = transformPoint(srcRect.bottomRight);
            return result;
        }

        /**
         * Inverse of transformPoint: view to display-bitmap coordinates, truncated to int, then
         * divided by _imageScale. Because of truncation on both sides, a round trip can shift a
         * point by up to about one display pixel scaled up by 1/_imageScale.
         */
        private PSPoint inverseTransformPoint(PSPoint point) {
            float[] c = ImageViewUtil.getBitmapCoordinate(PageAdjustView.this, (int)point.x, (int)point.y);
            PSPoint pointInImage = new PSPoint(c[0], c[1]);
            pointInImage.x /= _imageScale;
            pointInImage.y /= _imageScale;
            return pointInImage;
        }

        private PSRect inverseTransformPSRect(PSRect srcRect) {
            PSRect result = new PSRect();
            result.topLeft = inverseTransformPoint(srcRect.topLeft);
            result.topRight = inverseTransformPoint(srcRect.topRight);
            result.bottomLeft = inverseTransformPoint(srcRect.bottomLeft);
            result.bottomRight = inverseTransformPoint(srcRect.bottomRight);
            return result;
        }


        /**
         * Writes corners in place into the existing corner layer positions and sets each edge
         * handle to the midpoint of its two corners; for example top-left (0,0) and bottom-left
         * (0,100) give a left handle at (0,50). The animate flag is not used.
         */
        private void updateLayerPositionByRect(PSRect rect, boolean animate) {
            // update point layer position
            cornerLayerA.position.x = rect.topLeft.x;
            cornerLayerA.position.y = rect.topLeft.y;

            cornerLayerB.position.x = rect.topRight.x;
            cornerLayerB.position.y = rect.topRight.y;

            cornerLayerC.position.x = rect.bottomLeft.x;
            cornerLayerC.position.y = rect.bottomLeft.y;

            cornerLayerD.position.x = rect.bottomRight.x;
            cornerLayerD.position.y = rect.bottomRight.y;

            // update side layer position

            leftSideLayer.position.x = (rect.topLeft.x + rect.bottomLeft.x) / 2.0f;
            leftSideLayer.position.y = (rect.topLeft.y + rect.bottomLeft.y) / 2.0f;


            topSideLayer.position.x = (rect.topLeft.x + rect.topRight.x) / 2.0f;
            topSideLayer.position.y = (rect.topLeft.y + rect.topRight.y) / 2.0f;


            rightSideLayer.position.x = (rect.topRight.x + rect.bottomRight.x) / 2.0f;
            rightSideLayer.position.y = (rect.topRight.y + rect.bottomRight.y) / 2.0f;


            bottomSideLayer.position.x = (rect.bottomLeft.x + rect.bottomRight.x) / 2.0f;
            bottomSideLayer.position.y = (rect.bottomLeft.y + rect.bottomRight.y) / 2.0f;
        }


        /**
         * Takes a rect in original-image pixels, places the handles at its view position, redraws
         * and tells the host the mode changed.
         */
        private void showUserAdjustableRect(PSRect userSelectRect, boolean animate) {
            PSRect transformUserSelectRect = transformPSRect(userSelectRect);
            updateLayerPositionByRect(transformUserSelectRect, animate);
            updatePresentState(true);
            if (mActivity != null) {
                mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }


        /**
         * Frames the whole original image. It does not redraw by itself; setSelectMode follows it
         * with updatePresentState.
         */
        private void showFixToFitImage(boolean animate) {
            int originalWidth = originalImage.getWidth();
            int originalHeight = originalImage.getHeight();
            PSRect fitToImageRect = PSRect.rectFromPoint(new PSPoint(0.0f, 0.0f),
                    new PSPoint(originalWidth, 0.0f),
                    new PSPoint(originalWidth, originalHeight),
                    new PSPoint(0.0f, originalHeight));

            PSRect transformFixToFitImageRect = transformPSRect(fitToImageRect);
            updateLayerPositionByRect(transformFixToFitImageRect, animate);
            if (mActivity != null) {
                mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }


        /**
         * Rotates and scales the whole view. For any angle not a multiple of 180 the image's
         * on-screen width and height swap roles, so a scale is chosen to fit it. Example: view
         * 1000x1600 with the image shown at 1000x750; 1000*1000/750 ≈ 1333 ≤ 1600, so scale =
         * 1000/750 ≈ 1.33 and the turned image covers 1000 by about 1333. Rotation and scale are
         * view properties, so the canvas and the touch coordinates stay in local space and handle
         * positions need no change.
         */
        public void rotateTo(float degree, boolean animate) {
            float previousRotateDegree = _transformRotateDegree;
            float rotateTo = degree;
            float previousScale = _transformScale;
            float scaleTo;

            if (Math.abs(degree % 180) != 0) {

                float[] topLeftPoint = ImageViewUtil.getViewCoordinate(PageAdjustView.this, 0.0f, 0.0f);
                float[] bottomRightPoint = ImageViewUtil.getViewCoordinate(PageAdjustView.this, displayImage.getWidth(), displayImage.getHeight());
                PSPoint pointTopLeft = new PSPoint(topLeftPoint[0], topLeftPoint[1]);
                PSPoint pointBottomRight = new PSPoint(bottomRightPoint[0], bottomRightPoint[1]);

                float imageSizeInImageViewWidth = pointBottomRight.x - pointTopLeft.x;
                float imageSizeInImageViewHeight = pointBottomRight.y - pointTopLeft.y;

                float imageViewSizeWidth = pageAdjustView.getWidth();
                float imageViewSizeHeight =
                        pageAdjustView.getHeight();

                // Height the rotated image would need if scaled so its on-screen height filled the
                // view's width.
                float targetImageViewHeight = imageViewSizeWidth * imageSizeInImageViewWidth / imageSizeInImageViewHeight;

                // If filling the width would overflow the height, the image's on-screen width is
                // fitted to the view height instead.
                if (targetImageViewHeight > imageViewSizeHeight) {
                    scaleTo = imageViewSizeHeight / imageSizeInImageViewWidth;
                } else {
                    scaleTo = imageViewSizeWidth / imageSizeInImageViewHeight;
                }
            } else {
                scaleTo = 1.0f;
            }
            if (animate) {
                final float finalRotation = rotateTo;
                final float finalScale = scaleTo;

                // Input is blocked while the animation runs, and the stored degree and scale only
                // change in the end action, so rotateLeft and rotateRight compute from the
                // previous value until then.
                PSGlobal.PS_DISABLE_USER_INTERACTION(mActivity);

                pageAdjustView.animate()
                        .rotation(rotateTo)
                        .scaleX(scaleTo)
                        .scaleY(scaleTo)
                        .setDuration(0)
                        .setInterpolator(new AccelerateInterpolator())
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                _transformRotateDegree = finalRotation;
                                _transformScale = finalScale;
                                PSGlobal.PS_ENABLE_USER_INTERACTION(mActivity);
                            }
                        })
                        .start();
            } else {
                // Without animation the view and the stored values change at once.
                pageAdjustView.setScaleX(scaleTo);
                pageAdjustView.setScaleY(scaleTo);
                pageAdjustView.setRotation(rotateTo);
                _transformRotateDegree = rotateTo;
                _transformScale = scaleTo;
            }

        }

        /**
         * Loads mode, rotation and user corners from page.documentProcessInfo, which must be
         * non-null. The corner fields receive the stored objects themselves; saveLayerPoint later
         * replaces them with new points, and save writes them back.
         */
        private void loadDetectRectInfo() throws PSException {
            PSDocumentProcessInfo info = page.documentProcessInfo;
            _selectMode = info.fixToFitImage ? PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage : PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
            _transformRotateDegree = info.userRotateDegree;

            _pointA = info.userSelectRect.topLeft;
            _pointB = info.userSelectRect.topRight;
            _pointC = info.userSelectRect.bottomLeft;
            _pointD = info.userSelectRect.bottomRight;
        }

        /**
         * Sets up the view once layout is known: shows the display copy, computes _imageScale,
         * then either loads stored border info or starts detection. Whichever branch runs, the
         * host receives onBorderDeteced at the end, provided the detection task calls one of its
         * listener methods.
         */
        public void setPage() throws PSException {
            // Without a readable image (its error is already shown) there is nothing to detect.
            if (originalImage == null) {
                if (mActivity != null) {
                    mActivity.onBorderDeteced();
                }
                return;
            }
            int originalWidth = originalImage.getWidth();
            int originalHeight = originalImage.getHeight();

            displayImage = PSImageUtil.resizeImage(originalImage, 800,  800);
            int displayWidth = displayImage.getWidth();
            int displayHeight = displayImage.getHeight();
            // Example: a 4000x3000 original shown as 800x600 gives 800/4000 = 0.2; a 3000x4000
            // original shown as 600x800 uses heights, 800/4000 = 0.2. A square original uses the
            // height ratio.
            _imageScale = (originalWidth > originalHeight) ? (float)displayWidth / (float)originalWidth : (float)displayHeight / (float)originalHeight;
            setImageBitmap(displayImage);
            // Process info in memory means the border is already known; otherwise the page is
            // asked whether stored detection results exist.
            if (page.documentProcessInfo != null) {
                _isAlreadyDetectPageBorder = true;
            }
            else {
                _isAlreadyDetectPageBorder = page.isAlreadyDetectBorder();
            }
            if (_isAlreadyDetectPageBorder) {
                if (page.documentProcessInfo == null) {
                    // Reads the stored border info into page.documentProcessInfo so
                    // loadDetectRectInfo can use it.
                    page.readDetectPageBorderInfo();
                }

                loadDetectRectInfo();
                rotateTo(_transformRotateDegree, false);
                // The select mode is applied on a later pass of this thread's looper, after
                // rotateTo has set the view transform, with animation off.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                            setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, false);
                        } else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                            setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect, false);
                        }
                    }
                }, 0);

                if (mActivity != null) {
                    mActivity.onBorderDeteced();
                }
            }
            else {
                // Handles are placed on the full image while detection runs, though the frame is
                // not drawn until detection succeeds.
                showFixToFitImage(false);
                PSDetectPageBorderTask detectPageBorderOperation = new PSDetectPageBorderTask(page, originalImage, new PSDetectPageBorderTask.PSDetectPageBorderOperationListenner() {
                    @Override
                    public void onSucceed(PSDocumentProcessInfo processInfo) {
                        _isAlreadyDetectPageBorder = true;

                        try {
                            // The result is read from page.documentProcessInfo, not from the
                            // processInfo argument, and the new mode is applied with animation.
                            loadDetectRectInfo();
                            rotateTo(_transformRotateDegree, false);

                            if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                                setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, true);
                            } else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                                setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect, true);
                            }
                        } catch (PSException ex) {
                            PSGlobal.PSExceptionDialog(mActivity, ex);
                        }

                        if (mActivity != null) {
                            mActivity.onBorderDeteced();
                        }
                    }

                    @Override
                    public void onFailed(PSException exception) {
                        // On failure the detected flag stays false, so no frame is drawn, but the
                        // host is still told detection has ended.
                        if (mActivity != null) {
                            mActivity.onBorderDeteced();
                        }
                    }
                });
                detectPageBorderOperation.go();
            }
        }

        /**
         * The sum is cast to int, dropping any fraction, and is not wrapped; 270 becomes 360 and
         * save() reduces it to 0.
         */
        public void rotateRight(boolean animate) {
            float newRotation = (int)(_transformRotateDegree + 90.0f);
            rotateTo(newRotation, animate);
        }

        public void rotateLeft(boolean animate) {
            float newRotation = (int)(_transformRotateDegree - 90.0f);
            rotateTo(newRotation, animate);
        }

        /**
         * Stores the mode and repositions handles: the full image for fit mode, the saved user
         * corners for adjustable mode.
         */
        private void setSelectMode(PSGlobal.PSPageAdjustViewSelectMode selectMode, boolean animate) {
            _selectMode = selectMode;
            if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                showFixToFitImage(animate);
                updatePresentState(false);

            } else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                showUserAdjustableRect(PSRect.rectFromPoint(_pointA, _pointB, _pointC, _pointD), animate);
                updatePresentState(false);
            }
        }


        /**
         * Switching to adjustable mode starts from the auto-detected rect, not the last user
         * corners, and saveLayerPoint then copies those handle positions into _pointA to _pointD.
         * Switching to fit mode leaves the user corners as they are, so toggling twice does not
         * restore them.
         */
        public void toggleSelectMode(boolean animate) {
            if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                _selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
                showUserAdjustableRect(page.documentProcessInfo.autoDetectRect, animate);
                saveLayerPoint();
            }
            else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, animate);
            }
        }


        public PSGlobal.PSPageAdjustViewSelectMode selectMode() {
            return _selectMode;
        }

        /**
         * Writes the view state into page.documentProcessInfo. Returns true whenever process info
         * exists, even if corners were not written.
         */
        public boolean save() {

            PSDocumentProcessInfo info = page.documentProcessInfo;
            Boolean result = false;
            if (info != null) {
                info.fixToFitImage = (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage);


                // The cast binds before the modulo, so the fraction is dropped first. Examples:
                // -90 gives -90 then 270; 450 gives 90; 359.7 gives 359.
                float saveRotateDegree = (int) _transformRotateDegree % 360;
                if (saveRotateDegree < 0) {
                    saveRotateDegree = 360 + saveRotateDegree;
                }
                info.userRotateDegree = saveRotateDegree;
                // Corners are written only in adjustable mode and only when all four are set; the
                // stored corner fields are replaced with the objects of a new rect built by
                // PSRect.rectFromPoint rather than mutated.
                if (info.fixToFitImage == false) {
                        if (_pointA != null && _pointB != null && _pointC != null && _pointD != null) {
                        PSRect newUserSelectRect = PSRect.rectFromPoint(_pointA, _pointB, _pointC, _pointD);
                        info.userSelectRect.topLeft = newUserSelectRect.topLeft;
                        info.userSelectRect.topRight = newUserSelectRect.topRight;
                        info.userSelectRect.bottomLeft = newUserSelectRect.bottomLeft;
                        info.userSelectRect.bottomRight = newUserSelectRect.bottomRight;
                        }
                    }
                    result = true;
            }

            return result;

        }

        /**
         * Calculate euclidean distance between two points in 2d
         */
        private float distancePoint(PSPoint point1, PSPoint point2) {
            return (float)Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));

        }

        /**
         * Picks the handle a touch grabs, in priority order: an edge midpoint within
         * DISTANCE_BORDER, a corner within half of CORNNER_DRAG_WIDTH, an edge segment within
         * DISTANCE_BORDER, and otherwise the nearest corner. It never returns null, so any touch
         * in adjustable mode grabs some handle.
         */
        private PSLayer tappedLayerAtPoint(PSPoint point) {
            List<PSLayer> sortedByYArray = new ArrayList<>();
            sortedByYArray.add(cornerLayerA);
            sortedByYArray.add(cornerLayerB);
            sortedByYArray.add(cornerLayerC);
            sortedByYArray.add(cornerLayerD);
            // Sorts corners by y; the comparator truncates the difference to int, so corners less
            // than a pixel apart compare equal and keep their A, B, C, D insertion order because
            // Collections.sort is stable.
            Collections.sort(sortedByYArray, new Comparator<PSLayer>() {
                @Override
                public int compare(PSLayer cornerLayer1, PSLayer cornerLayer2) {
                    return (int) (cornerLayer1.position.y - cornerLayer2.position.y);
                }
            });

            PSLayer s1 = sortedByYArray.get(0);
            PSLayer s2 = sortedByYArray.get(1);
            PSLayer s3 = sortedByYArray.get(2);
            PSLayer s4 = sortedByYArray.get(3);

            // These locals shadow the fields of the same names; touchesBegan fills the fields with
            // the same classification.
            PSLayer topLeft, topRight, bottomLeft, bottomRight;

            // The two highest corners form the top edge and the two lowest the bottom edge, each
            // split into left and right by x.
            if (s1.position.x < s2.position.x) {
                topLeft = s1;
                topRight = s2;
            }
            else {
                topLeft = s2;
                topRight = s1;
            }

            if (s3.position.x < s4.position.x) {
                bottomLeft = s3;
                bottomRight = s4;
            }
            else {
                bottomLeft = s4;
                bottomRight = s3;
            }

            PSLayer resultLayer;
            // Midpoints are checked before corners, so a touch within DISTANCE_BORDER of a
            // midpoint moves the whole edge even if it is also near a corner.
            if (distancePoint(point, leftSideLayer.position) <= DISTANCE_BORDER) {
                resultLayer = leftSideLayer;
            }
            else if (distancePoint(point, topSideLayer.position) <= DISTANCE_BORDER) {
                resultLayer = topSideLayer;
            }
            else if (distancePoint(point, rightSideLayer.position) <= DISTANCE_BORDER) {
                resultLayer = rightSideLayer;
            }
            else if (distancePoint(point, bottomSideLayer.position) <= DISTANCE_BORDER) {
                resultLayer = bottomSideLayer;
            }
            else if (distancePoint(point, bottomRight.position)  <= CORNNER_DRAG_WIDTH / 2.0f) {
                resultLayer = bottomRight;
            }
            else if (distancePoint(point, bottomLeft.position) <= CORNNER_DRAG_WIDTH / 2.0f) {
                resultLayer = bottomLeft;
            }
            else if (distancePoint(point, topRight.position) <= CORNNER_DRAG_WIDTH  / 2.0f) {
                resultLayer = topRight;
            }
            else if (distancePoint(point, topLeft.position) <= CORNNER_DRAG_WIDTH  / 2.0f) {
                resultLayer = topLeft;
            }
            else if (distanceToLineSegment(point, topLeft.position, bottomLeft.position) <= DISTANCE_BORDER) {
                resultLayer = leftSideLayer;
            }
            else if (distanceToLineSegment(point, topLeft.position, topRight.position) <= DISTANCE_BORDER) {
                resultLayer = topSideLayer;
            }
            else if (distanceToLineSegment(point, bottomLeft.position, bottomRight.position) <= DISTANCE_BORDER) {
                resultLayer = bottomSideLayer;
            }
            else if (distanceToLineSegment(point, topRight.position, bottomRight.position) <= DISTANCE_BORDER) {
                resultLayer = rightSideLayer;
            }
            else {
                // Distances are truncated to int, so ties within a pixel resolve in the order
                // bottom-right, bottom-left, top-right, top-left.
                int distanceBottomRight = (int) distancePoint(point, bottomRight.position);
                int distanceBottomLeft = (int) distancePoint(point, bottomLeft.position);
                int distanceTopRight = (int) distancePoint(point, topRight.position);
                int distanceTopLeft = (int) distancePoint(point, topLeft.position);
                int min = Math.min(Math.min(Math.min(distanceBottomRight, distanceBottomLeft), distanceTopRight), distanceTopLeft);
                if (min == distanceBottomRight) {
                    resultLayer = bottomRight;
                }
                else if (min == distanceBottomLeft) {
                    resultLayer = bottomLeft;
                }
                else if (min == distanceTopRight) {
                    resultLayer = topRight;
                }
                else {
                    resultLayer = topLeft;
                }
            }

            return resultLayer;
        }

        /**
         * Ignored in fit mode. Picks the handle under the finger and records the finger-to-handle
         * offset; for an edge handle it also classifies the corners and records their positions
         * and the four edge equations from this moment for touchesMoved.
         */
        private void touchesBegan(MotionEvent event) {
            if (_selectMode != PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                _touchBeginPoint = new PSPoint(event.getX(), event.getY());

                _activeCornerLayer = tappedLayerAtPoint(_touchBeginPoint);
                _touchLayerPoint = _activeCornerLayer.position.clone();


                if (_activeCornerLayer != null) {
                    deltaX = _activeCornerLayer.position.x - _touchBeginPoint.x;
                    deltaY = _activeCornerLayer.position.y - _touchBeginPoint.y;
                    if (_activeCornerLayer == cornerLayerA || _activeCornerLayer == cornerLayerB || _activeCornerLayer == cornerLayerC || _activeCornerLayer == cornerLayerD) {
                        PSPoint position = _activeCornerLayer.position;
                    }
                    else {

                        // Same top/bottom then left/right classification as tappedLayerAtPoint,
                        // stored in fields so touchesMoved can replace those layers' positions.
                        List<PSLayer> sortedByYArray = new ArrayList<>();
                        sortedByYArray.add(cornerLayerA);
                        sortedByYArray.add(cornerLayerB);
                        sortedByYArray.add(cornerLayerC);
                        sortedByYArray.add(cornerLayerD);
                        Collections.sort(sortedByYArray, new Comparator<PSLayer>() {
                            @Override
                            public int compare(PSLayer cornerLayer1, PSLayer cornerLayer2) {
                                return (int) (cornerLayer1.position.y - cornerLayer2.position.y);
                            }
                        });

                        PSLayer s1 = sortedByYArray.get(0);
                        PSLayer s2 = sortedByYArray.get(1);
                        PSLayer s3 = sortedByYArray.get(2);
                        PSLayer s4 = sortedByYArray.get(3);


                        if (s1.position.x < s2.position.x) {
                            topLeft = s1;
                            topRight = s2;
                        }
                        else {
                            topLeft = s2;
                            topRight = s1;
                        }

                        if (s3.position.x < s4.position.x) {
                            bottomLeft = s3;
                            bottomRight = s4;
                        }
                        else {
                            bottomLeft = s4;
                            bottomRight = s3;
                        }

                        oldTopLeft = topLeft.position.clone();
                        oldTopRight = topRight.position.clone();
                        oldBottomLeft = bottomLeft.position.clone();
                        oldBottomRight = bottomRight.position.clone();

                        // The equations come from positions at touch start and are not updated
                        // during the drag, so both corners of the dragged edge slide along the
                        // neighbouring edges as they were when the gesture began.
                        MathUtil.lineToCartesianLineEquation(topLeft.position, topRight.position, topLineCartesian);
                        MathUtil.lineToCartesianLineEquation(bottomLeft.position, bottomRight.position, bottomLineCartesian);
                        MathUtil.lineToCartesianLineEquation(topLeft.position, bottomLeft.position, leftLineCartesian);
                        MathUtil.lineToCartesianLineEquation(topRight.position, bottomRight.position, rightLineCartesian);
                    }
                }
            }
        }

        /**
         * Applies a drag in adjustable mode. A corner follows the finger plus its starting offset.
         * An edge handle shifts both its corners by the finger's travel along the neighbouring
         * edges, may snap to a detected line, and gets its final corners by intersecting the new
         * edge with those neighbours. Edge midpoints are then recomputed and a redraw is posted.
         */
        private void touchesMoved(MotionEvent event) {
                if (_selectMode != PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                    if (_activeCornerLayer != null) {
                        PSPoint loc = new PSPoint(event.getX(), event.getY());
                        float distanceX = loc.x - _touchBeginPoint.x;
                        float distanceY = loc.y - _touchBeginPoint.y;

                        if (_activeCornerLayer == cornerLayerA || _activeCornerLayer == cornerLayerB || _activeCornerLayer == cornerLayerC || _activeCornerLayer == cornerLayerD) {
                            _activeCornerLayer.position.x = loc.x + deltaX;
                            _activeCornerLayer.position.y = loc.y + deltaY;
                        }
                        else if (_activeCornerLayer == leftSideLayer || _activeCornerLayer == rightSideLayer) {
                            if (_activeCornerLayer == leftSideLayer) {

                                // Horizontal travel moves both left corners; each new y is read
                                // from the top or bottom edge equation so the corners stay on
                                // those edges.
                                float newTopLeftX = oldTopLeft.x + distanceX;
                                float newTopLeftY = MathUtil.cartesianEquationGetY(topLineCartesian, newTopLeftX);

                                float newBottomLeftX = oldBottomLeft.x + distanceX;
                                float newBottomLeftY = MathUtil.cartesianEquationGetY(bottomLineCartesian, newBottomLeftX);

                                PSPoint estimateNewTopLeftPoint = new PSPoint(newTopLeftX, newTopLeftY);
                                PSPoint estimateNewBottomLeftPoint = new PSPoint(newBottomLeftX, newBottomLeftY);

                                PSPoint estimateLeftSidePoint = new PSPoint((estimateNewTopLeftPoint.x + estimateNewBottomLeftPoint.x)/2.0f,(estimateNewTopLeftPoint.y + estimateNewBottomLeftPoint.y)/2.0f);
                                //Find best fit side
                                for(int i = 0;i< page.documentProcessInfo.leftLines.size();i++){
                                    PSLine line = page.documentProcessInfo.leftLines.get(i);
                                    PSPoint scaledLineP1 = transformPoint(line.p1);
                                    PSPoint scaledLineP2 = transformPoint(line.p2);

                                    if(distanceToLineSegment(estimateLeftSidePoint,scaledLineP1,scaledLineP2) <= DISTANCE_SNAP){
                                        estimateNewTopLeftPoint = scaledLineP1;
                                        estimateNewBottomLeftPoint = scaledLineP2;
                                        break;
                                    }
                                }
                                //Adjust other point
                                float[] leftLineCartesian = new float[3];

                                PSPoint cvNewTopLeft = new PSPoint(estimateNewTopLeftPoint.x,estimateNewTopLeftPoint.y);
                                PSPoint cvNewBottomLeft = new PSPoint(estimateNewBottomLeftPoint.x,estimateNewBottomLeftPoint.y);
                                MathUtil.lineToCartesianLineEquation(cvNewTopLeft, cvNewBottomLeft, leftLineCartesian);

                                PSPoint intersectTop = new PSPoint(0,0);
                                PSPoint intersectBottom = new PSPoint(0,0);
                                // If intersectPoint reports no intersection, that corner keeps its
                                // current position for this event.
                                if(MathUtil.intersectPoint(leftLineCartesian,topLineCartesian,intersectTop)){
                                    // Replacing the position object moves the corner layer that
                                    // topLeft refers to, without touching the oldTopLeft copy.
                                    topLeft.position = new PSPoint(intersectTop.x,intersectTop.y);

                                }

                                if(MathUtil.intersectPoint(leftLineCartesian,bottomLineCartesian,intersectBottom)){
                                    bottomLeft.position = new PSPoint(intersectBottom.x,intersectBottom.y);
                                }

                            }
                            else if (_activeCornerLayer == rightSideLayer) {
                                // Mirror of the left-edge case, using detected right lines.
                                float newTopRightX = oldTopRight.x + distanceX;
                                float newTopRightY = MathUtil.cartesianEquationGetY(topLineCartesian, newTopRightX);

                                float newBottomRightX = oldBottomRight.x + distanceX;
                                float newBottomRightY = MathUtil.cartesianEquationGetY(bottomLineCartesian, newBottomRightX);

                                PSPoint estimateNewTopRightPoint = new PSPoint(newTopRightX, newTopRightY);
                                PSPoint estimateNewBottomRightPoint = new PSPoint(newBottomRightX, newBottomRightY);

                                PSPoint estimateRightSidePoint = new PSPoint((estimateNewTopRightPoint.x + estimateNewBottomRightPoint.x)/2.0f,(estimateNewTopRightPoint.y + estimateNewBottomRightPoint.y)/2.0f);
                                //Find best fit side
                                for(int i = 0;i< page.documentProcessInfo.rightLines.size();i++){
                                    PSLine line = page.documentProcessInfo.rightLines.get(i);
                                    PSPoint scaledLineP1 = transformPoint(line.p1);
                                    PSPoint scaledLineP2 = transformPoint(line.p2);

                                    if(distanceToLineSegment(estimateRightSidePoint,scaledLineP1,scaledLineP2) <= DISTANCE_SNAP){
                                        estimateNewTopRightPoint = scaledLineP1;
                                        estimateNewBottomRightPoint = scaledLineP2;
                                        break;
                                    }
                                }
                                //Adjust other point
                                float[] rightLineCartesian = new float[3];

                                PSPoint cvNewTopRight = new PSPoint(estimateNewTopRightPoint.x,estimateNewTopRightPoint.y);
                                PSPoint cvNewBottomRight = new PSPoint(estimateNewBottomRightPoint.x,estimateNewBottomRightPoint.y);
                                MathUtil.lineToCartesianLineEquation(cvNewTopRight, cvNewBottomRight, rightLineCartesian);

                                PSPoint intersectTop = new PSPoint();
                                PSPoint intersectBottom = new PSPoint();
                                if(MathUtil.intersectPoint(rightLineCartesian,topLineCartesian,intersectTop)){
                                    topRight.position = new PSPoint(intersectTop.x,intersectTop.y);

                                }

                                if(MathUtil.intersectPoint(rightLineCartesian,bottomLineCartesian,intersectBottom)){
                                    bottomRight.position = new PSPoint(intersectBottom.x,intersectBottom.y);
                                }
                            }


                        }
                        else if (_activeCornerLayer == topSideLayer || _activeCornerLayer == bottomSideLayer) {
                            if (_activeCornerLayer == topSideLayer) {
                                // Vertical travel moves both top corners; each new x is read from
                                // the left or right edge equation so the corners stay on those
                                // edges.
                                float newTopLeftY = oldTopLeft.y + distanceY;
                                float newTopLeftX = MathUtil.cartesianEquationGetX(leftLineCartesian,newTopLeftY);

                                float newTopRightY = oldTopRight.y + distanceY;
                                float newTopRightX = MathUtil.cartesianEquationGetX(rightLineCartesian,newTopRightY);

                                PSPoint estimateNewTopLeftPoint = new PSPoint(newTopLeftX, newTopLeftY);
                                PSPoint estimateNewTopRightPoint = new PSPoint(newTopRightX, newTopRightY);

                                PSPoint estimateTopSidePoint = new PSPoint((estimateNewTopLeftPoint.x + estimateNewTopRightPoint.x)/2.0f,(estimateNewTopLeftPoint.y + estimateNewTopRightPoint.y)/2.0f);

                                //Find best fit side
                                for(int i = 0;i< page.documentProcessInfo.topLines.size();i++){
                                    PSLine line = page.documentProcessInfo.topLines.get(i);
                                    PSPoint scaledLineP1 = transformPoint(line.p1);
                                    PSPoint scaledLineP2 = transformPoint(line.p2);

                                    if(distanceToLineSegment(estimateTopSidePoint,scaledLineP1,scaledLineP2) <= DISTANCE_SNAP){
                                        estimateNewTopLeftPoint = scaledLineP1;
                                        estimateNewTopRightPoint = scaledLineP2;
                                        break;
                                    }
                                }
                                //Adjust other point
                                float[] topLineCartesian = new float[3];

                                PSPoint cvNewTopLeft = new PSPoint(estimateNewTopLeftPoint.x,estimateNewTopLeftPoint.y);
                                PSPoint cvNewTopRight = new PSPoint(estimateNewTopRightPoint.x,estimateNewTopRightPoint.y);
                                MathUtil.lineToCartesianLineEquation(cvNewTopLeft, cvNewTopRight, topLineCartesian);

                                PSPoint intersectLeft = new PSPoint();
                                PSPoint intersectRight = new PSPoint();
                                if(MathUtil.intersectPoint(leftLineCartesian,topLineCartesian,intersectLeft)){
                                    topLeft.position = new PSPoint(intersectLeft.x,intersectLeft.y);

                                }

                                if(MathUtil.intersectPoint(rightLineCartesian,topLineCartesian,intersectRight)){
                                    topRight.position = new PSPoint(intersectRight.x,intersectRight.y);
                                }

                            }
                            else if (_activeCornerLayer == bottomSideLayer) {
                                // Mirror of the top-edge case, using the bottom edge corners and
                                // detected bottom lines.
                                float newBottomLeftY = oldBottomLeft.y + distanceY;
                                float newBottomLeftX = MathUtil.cartesianEquationGetX(leftLineCartesian,newBottomLeftY);

                                float newBottomRightY = oldBottomRight.y + distanceY;
                                float newBottomRightX = MathUtil.cartesianEquationGetX(rightLineCartesian,newBottomRightY);

                                PSPoint estimateNewBottomLeftPoint = new PSPoint(newBottomLeftX, newBottomLeftY);
                                PSPoint estimateNewBottomRightPoint = new PSPoint(newBottomRightX, newBottomRightY);

                                PSPoint estimateBottomSidePoint = new PSPoint((estimateNewBottomLeftPoint.x + estimateNewBottomRightPoint.x)/2.0f,(estimateNewBottomLeftPoint.y + estimateNewBottomRightPoint.y)/2.0f);

                                //Find best fit side
                                for(int i = 0;i< page.documentProcessInfo.bottomLines.size();i++){
                                    PSLine line = page.documentProcessInfo.bottomLines.get(i);
                                    PSPoint scaledLineP1 = transformPoint(line.p1);
                                    PSPoint scaledLineP2 = transformPoint(line.p2);

                                    if(distanceToLineSegment(estimateBottomSidePoint,scaledLineP1,scaledLineP2) <= DISTANCE_SNAP){
                                        estimateNewBottomLeftPoint = scaledLineP1;
                                        estimateNewBottomRightPoint = scaledLineP2;
                                        break;
                                    }
                                }
                                //Adjust other point
                                float[] bottomLineCartesian = new float[3];

                                PSPoint cvNewBottomLeft = new PSPoint(estimateNewBottomLeftPoint.x,estimateNewBottomLeftPoint.y);
                                PSPoint cvNewBottomRight = new PSPoint(estimateNewBottomRightPoint.x,estimateNewBottomRightPoint.y);
                                MathUtil.lineToCartesianLineEquation(cvNewBottomLeft, cvNewBottomRight, bottomLineCartesian);

                                PSPoint intersectLeft = new PSPoint();
                                PSPoint intersectRight = new PSPoint();
                                if(MathUtil.intersectPoint(leftLineCartesian,bottomLineCartesian,intersectLeft)){
                                    bottomLeft.position = new PSPoint(intersectLeft.x,intersectLeft.y);

                                }

                                if(MathUtil.intersectPoint(rightLineCartesian,bottomLineCartesian,intersectRight)){
                                    bottomRight.position = new PSPoint(intersectRight.x,intersectRight.y);
                                }
                            }
                        }

                        // Midpoints are recomputed from the rect PSRect.rectFromPoint builds from
                        // the four corners, so edge handles follow any corner or edge drag.
                        PSRect uiRect = PSRect.rectFromPoint(cornerLayerA.position, cornerLayerB.position,
                                cornerLayerC.position, cornerLayerD.position);

                        leftSideLayer.position.x = (uiRect.topLeft.x + uiRect.bottomLeft.x) / 2.0f;
                        leftSideLayer.position.y = (uiRect.topLeft.y + uiRect.bottomLeft.y) / 2.0f;


                        topSideLayer.position.x = (uiRect.topLeft.x +   uiRect.topRight.x) / 2.0f;
                        topSideLayer.position.y = (uiRect.topLeft.y + uiRect.topRight.y) / 2.0f;


                        rightSideLayer.position.x = (uiRect.topRight.x + uiRect.bottomRight.x) / 2.0f;
                        rightSideLayer.position.y = (uiRect.topRight.y + uiRect.bottomRight.y) / 2.0f;


                        bottomSideLayer.position.x = (uiRect.bottomLeft.x + uiRect.bottomRight.x) / 2.0f;
                        bottomSideLayer.position.y = (uiRect.bottomLeft.y + uiRect.bottomRight.y) / 2.0f;

                        postInvalidate();
                    }
                }
        }

        /**
         * Converts the four corner handles from view to original-image coordinates and replaces
         * the stored user corners with the results.
         */
        private void saveLayerPoint() {
            _pointA = inverseTransformPoint(cornerLayerA.position);
            _pointB = inverseTransformPoint(cornerLayerB.position);
            _pointC = inverseTransformPoint(cornerLayerC.position);
            _pointD = inverseTransformPoint(cornerLayerD.position);

        }

        /**
         * Clearing the active handle hides the magnifier; in adjustable mode the dragged corners
         * are then kept in image coordinates.
         */
        private void touchesEnded(MotionEvent event) {
            _activeCornerLayer = null;
            if (_selectMode != PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                saveLayerPoint();
            }
        }

        /**
         * A cancelled gesture keeps where the handles were dragged, the same as a normal release.
         */
        private void touchesCancelled(MotionEvent event) {
            _activeCornerLayer = null;
            if (_selectMode != PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                saveLayerPoint();
            }
        }


        /**
         * On the first draw of a gesture with no cached bitmap, the view's drawing cache becomes
         * the magnifier source and another draw is requested; that pass draws no frame. Otherwise,
         * once border info is known, the frame, the handles in adjustable mode and the magnifier
         * during corner drags are drawn. Since the capture is kept until onDestroy, later gestures
         * reuse it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if(zooming && bitmap == null){
                buildDrawingCache();
                bitmap = getDrawingCache();

                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint = new Paint();
                paint.setShader(shader);

                invalidate();
            }
            else if(_isAlreadyDetectPageBorder) {
                // The path visits A, B, D, C, which traces the quad's outline when the corners
                // keep their initial top-left, top-right, bottom-left, bottom-right roles.
                path.reset();
                path.moveTo(cornerLayerA.position.x, cornerLayerA.position.y);
                path.lineTo(cornerLayerB.position.x, cornerLayerB.position.y);
                path.lineTo(cornerLayerD.position.x, cornerLayerD.position.y);
                path.lineTo(cornerLayerC.position.x, cornerLayerC.position.y);
                path.close();

                canvas.drawPath(path, currentDraw);

                canvas.drawLine(cornerLayerA.position.x, cornerLayerA.position.y, cornerLayerB.position.x, cornerLayerB.position.y, currentDraw);

                canvas.drawLine(cornerLayerB.position.x, cornerLayerB.position.y, cornerLayerD.position.x, cornerLayerD.position.y, currentDraw);
                canvas.drawLine(cornerLayerD.position.x, cornerLayerD.position.y, cornerLayerC.position.x, cornerLayerC.position.y, currentDraw);
                canvas.drawLine(cornerLayerC.position.x, cornerLayerC.position.y, cornerLayerA.position.x, cornerLayerA.position.y, currentDraw);

                // Handles are drawn filled and then outlined, and only in adjustable mode, where
                // they can be dragged.
                if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                    canvas.drawCircle(cornerLayerA.position.x, cornerLayerA.position.y, CORNNER_WIDTH, currentFill);
                    canvas.drawCircle(cornerLayerB.position.x, cornerLayerB.position.y, CORNNER_WIDTH, currentFill);
                    canvas.drawCircle(cornerLayerC.position.x, cornerLayerC.position.y, CORNNER_WIDTH, currentFill);
                    canvas.drawCircle(cornerLayerD.position.x, cornerLayerD.position.y, CORNNER_WIDTH, currentFill);

                    canvas.drawCircle(cornerLayerA.position.x, cornerLayerA.position.y, CORNNER_WIDTH, currentDraw);
                    canvas.drawCircle(cornerLayerB.position.x, cornerLayerB.position.y, CORNNER_WIDTH, currentDraw);
                    canvas.drawCircle(cornerLayerC.position.x, cornerLayerC.position.y, CORNNER_WIDTH, currentDraw);
                    canvas.drawCircle(cornerLayerD.position.x, cornerLayerD.position.y, CORNNER_WIDTH, currentDraw);


                    canvas.drawRect(leftSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            leftSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            leftSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            leftSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentFill);
                    canvas.drawRect(topSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            topSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            topSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            topSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentFill);

                    canvas.drawRect(rightSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            rightSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            rightSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            rightSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentFill);
                    canvas.drawRect(bottomSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            bottomSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            bottomSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            bottomSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentFill);


                    canvas.drawRect(leftSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            leftSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            leftSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            leftSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentDraw);
                    canvas.drawRect(topSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            topSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            topSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            topSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentDraw);

                    canvas.drawRect(rightSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            rightSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            rightSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            rightSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentDraw);
                    canvas.drawRect(bottomSideLayer.position.x  - RESIZE_BORDER_WIDTH,
                            bottomSideLayer.position.y  - RESIZE_BORDER_WIDTH,
                            bottomSideLayer.position.x  + RESIZE_BORDER_WIDTH,
                            bottomSideLayer.position.y  + RESIZE_BORDER_WIDTH, currentDraw);
                }

                //draw magnifying glass circle
                if (_activeCornerLayer == cornerLayerA || _activeCornerLayer == cornerLayerB || _activeCornerLayer == cornerLayerC || _activeCornerLayer == cornerLayerD) {
                    float activeX = _activeCornerLayer.position.x;
                    float activeY = _activeCornerLayer.position.y;

                    float width = getWidth();
                    float height = getHeight();

                    // The magnifier sits diagonally away from the finger toward the view's center.
                    // Example: in a 1080 wide view a touch at x 900 puts its center at 900 minus
                    // this distance, so the finger does not cover it.
                    float distance = magnifyingRadius + MANIFING_CENTER_STROKE_WIDTH + 5.0f;
                    float posX;
                    if(touchPos.x > width/2.0f) {
                        posX = touchPos.x - distance;
                    } else {
                        posX = touchPos.x + distance;
                    }
                    float posY;
                    if(touchPos.y > height/2.0f) {
                        posY = touchPos.y - distance;
                    } else {
                        posY = touchPos.y + distance;
                    }

                    // Scales the captured image 2x about the active corner, then shifts it so the
                    // corner lands at the magnifier center. Example: corner (300,400), center
                    // (500,600); the corner stays at (300,400) under scaling and moves to
                    // (500,600); a point at (310,400) becomes (320,400) and then (520,600), so 10
                    // px appear as 20.
                    matrix.reset();
                    matrix.postScale(2f, 2f, activeX, activeY);
                    matrix.postTranslate(posX - activeX, posY - activeY);
                    paint.getShader().setLocalMatrix(matrix);

                    canvas.drawCircle(posX, posY, magnifyingRadius, paint);
                    canvas.drawCircle(posX, posY, magnifyingRadius, magnifingBorderPaint);

                    //magnifying center sign.
                    canvas.drawLine(posX - magnifyCenterWidth/2.0f,posY, posX + magnifyCenterWidth/2.0f,posY,magnifingCenterPaint);
                    canvas.drawLine(posX, posY - magnifyCenterWidth/2.0f,posX,posY + magnifyCenterWidth/2.0f,magnifingCenterPaint);


                }

            }
        }
    }


    /**
     * Names the same six host callbacks that this file calls on mActivity: border detection
     * finished, crop started, succeeded or failed, view created, and selection mode changed.
     */
    public interface CropFragmentListener {
        void onBorderDeteced();

        void onCropSuccess(Bitmap cropImage);
        void onCropFail(PSException ex);
        void onCropStart();
        void onCropViewCreated();
        void onAdjustPageViewDidChangedSelectMode();
    }

}
