package com.elvotia.app;

import android.content.Context;

import com.elvotia.app.task.PSDetectPageBorderTask;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's image processing, on OpenCV. Images come as the native addresses of the callers' Mats
 * (Mat.getNativeObjAddr()), RGBA as Utils.bitmapToMat gives them; results are written into the
 * callers' destination Mats. PSApplication loads the OpenCV native library at the start.
 */
public class PSOpenCV {

	/** Candidate lines kept per side of the page. */
	private static final int MAX_LINES_PER_SIDE = 10;

	/** A view on a Mat the caller owns: it never frees the native object. */
	private static class CallerMat extends Mat {
		CallerMat(long nativeObjAddr) {
			super(nativeObjAddr);
		}

		@Override
		protected void finalize() {
		}
	}

	/**
	 * Finds the page in an image scaled down by scale (resized / original). The corners and the
	 * candidate lines for each side are returned in original-image pixels; with no page found the
	 * corners are the whole image.
	 */
	public static PSDetectPageBorderTask.TransformDetectBorderInfo detectPageBorder(Context context, long rgbaAddr, int originalWidth, int originalHeight, float scale) {
		Mat rgba = new CallerMat(rgbaAddr);
		Mat gray = new Mat();
		Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
		Mat edges = new Mat();
		Imgproc.Canny(gray, edges, 30, 90);

		// The page is the largest convex quadrilateral outlined by the edges or by the light region
		double imageArea = (double) gray.rows() * gray.cols();
		Mat closedEdges = new Mat();
		Imgproc.dilate(edges, closedEdges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
		Point[] page = largestQuad(closedEdges, Imgproc.RETR_LIST, imageArea, null);
		Mat light = new Mat();
		Imgproc.threshold(gray, light, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
		page = largestQuad(light, Imgproc.RETR_EXTERNAL, imageArea, page);

		PSDetectPageBorderTask.TransformDetectBorderInfo info = new PSDetectPageBorderTask.TransformDetectBorderInfo();
		List<List<Float>> sides = new ArrayList<List<Float>>(); // top, left, bottom, right
		for (int i = 0; i < 4; i++) {
			sides.add(new ArrayList<Float>());
		}
		Point center = new Point(gray.cols() / 2.0, gray.rows() / 2.0);
		if (page == null) {
			info.jAutoDetectRects = new float[]{0, 0, originalWidth, 0, 0, originalHeight, originalWidth, originalHeight};
		} else {
			Point tl = page[0], tr = page[1], br = page[2], bl = page[3];
			info.jAutoDetectRects = new float[8];
			Point[] corners = {tl, tr, bl, br};
			for (int i = 0; i < 4; i++) {
				info.jAutoDetectRects[2 * i] = (float) Math.min(Math.max(corners[i].x / scale, 0), originalWidth);
				info.jAutoDetectRects[2 * i + 1] = (float) Math.min(Math.max(corners[i].y / scale, 0), originalHeight);
			}
			// The page's own sides are the first candidates
			addLine(sides.get(0), tl, tr, scale);
			addLine(sides.get(1), tl, bl, scale);
			addLine(sides.get(2), bl, br, scale);
			addLine(sides.get(3), tr, br, scale);
			center = new Point((tl.x + tr.x + br.x + bl.x) / 4, (tl.y + tr.y + br.y + bl.y) / 4);
		}

		// Then straight edge segments, longest first, each given to the side of the page it lies on
		Mat segments = new Mat();
		Imgproc.HoughLinesP(edges, segments, 1, Math.PI / 180, 40, Math.min(gray.rows(), gray.cols()) / 6.0, 10);
		List<double[]> found = new ArrayList<double[]>();
		for (int i = 0; i < segments.rows(); i++) {
			found.add(segments.get(i, 0));
		}
		Collections.sort(found, new Comparator<double[]>() {
			@Override
			public int compare(double[] a, double[] b) {
				return Double.compare(Math.hypot(b[2] - b[0], b[3] - b[1]), Math.hypot(a[2] - a[0], a[3] - a[1]));
			}
		});
		for (double[] s : found) {
			Point p1 = new Point(s[0], s[1]);
			Point p2 = new Point(s[2], s[3]);
			List<Float> side;
			if (Math.abs(p2.x - p1.x) >= Math.abs(p2.y - p1.y)) {
				side = sides.get((p1.y + p2.y) / 2 < center.y ? 0 : 2);
				if (p1.x > p2.x) {
					Point swap = p1; p1 = p2; p2 = swap;
				}
			} else {
				side = sides.get((p1.x + p2.x) / 2 < center.x ? 1 : 3);
				if (p1.y > p2.y) {
					Point swap = p1; p1 = p2; p2 = swap;
				}
			}
			if (side.size() < 4 * MAX_LINES_PER_SIDE) {
				addLine(side, p1, p2, scale);
			}
		}
		for (Mat mat : new Mat[]{gray, edges, closedEdges, light, segments}) {
			mat.release();
		}
		info.jTopPSLines = toArray(sides.get(0));
		info.jLeftPSLines = toArray(sides.get(1));
		info.jBottomPSLines = toArray(sides.get(2));
		info.jRightPSLines = toArray(sides.get(3));
		return info;
	}

	/**
	 * The largest convex quadrilateral among the contours of a binary image, covering between a
	 * tenth and nearly all of it, if larger than best; corners clockwise from the top left.
	 */
	private static Point[] largestQuad(Mat binary, int mode, double imageArea, Point[] best) {
		double bestArea = best == null ? 0 : Imgproc.contourArea(new MatOfPoint2f(best));
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(binary, contours, new Mat(), mode, Imgproc.CHAIN_APPROX_SIMPLE);
		for (MatOfPoint contour : contours) {
			MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
			MatOfPoint2f approx = new MatOfPoint2f();
			Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
			if (approx.rows() != 4 || !Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
				continue;
			}
			double area = Imgproc.contourArea(approx);
			if (area > bestArea && area >= 0.1 * imageArea && area <= 0.95 * imageArea) {
				bestArea = area;
				best = approx.toArray();
			}
		}
		return best == null ? null : clockwiseFromTopLeft(best);
	}

	private static Point[] clockwiseFromTopLeft(Point[] corners) {
		final double cx = (corners[0].x + corners[1].x + corners[2].x + corners[3].x) / 4;
		final double cy = (corners[0].y + corners[1].y + corners[2].y + corners[3].y) / 4;
		Point[] sorted = corners.clone();
		// With y pointing down, a growing angle turns clockwise on screen
		Arrays.sort(sorted, new Comparator<Point>() {
			@Override
			public int compare(Point a, Point b) {
				return Double.compare(Math.atan2(a.y - cy, a.x - cx), Math.atan2(b.y - cy, b.x - cx));
			}
		});
		int first = 0;
		for (int i = 1; i < 4; i++) {
			if (sorted[i].x + sorted[i].y < sorted[first].x + sorted[first].y) {
				first = i;
			}
		}
		Point[] result = new Point[4];
		for (int i = 0; i < 4; i++) {
			result[i] = sorted[(first + i) % 4];
		}
		return result;
	}

	private static void addLine(List<Float> side, Point p1, Point p2, float scale) {
		side.add((float) (p1.x / scale));
		side.add((float) (p1.y / scale));
		side.add((float) (p2.x / scale));
		side.add((float) (p2.y / scale));
	}

	private static float[] toArray(List<Float> values) {
		float[] array = new float[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}

	/**
	 * Warps the quadrilateral (TL, TR, BL, BR, source pixels) into an upright RGBA rectangle as
	 * wide and tall as its longer opposite sides, scaled down so that no side exceeds maxSize.
	 */
	public static void perspectiveTransformRect(Context context, long srcAddr, long dstAddr, float tlx, float tly, float trx, float try_, float blx, float bly, float brx, float bry, int maxSize) {
		Mat src = new CallerMat(srcAddr);
		Mat dst = new CallerMat(dstAddr);
		double width = Math.max(Math.hypot(trx - tlx, try_ - tly), Math.hypot(brx - blx, bry - bly));
		double height = Math.max(Math.hypot(blx - tlx, bly - tly), Math.hypot(brx - trx, bry - try_));
		double fit = Math.min(1.0, maxSize / Math.max(width, height));
		int w = Math.max(1, (int) Math.round(width * fit));
		int h = Math.max(1, (int) Math.round(height * fit));
		MatOfPoint2f from = new MatOfPoint2f(new Point(tlx, tly), new Point(trx, try_), new Point(brx, bry), new Point(blx, bly));
		MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h));
		Mat transform = Imgproc.getPerspectiveTransform(from, to);
		Imgproc.warpPerspective(src, dst, transform, new Size(w, h), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
	}

	/**
	 * Cleans up a photographed document: the paper's uneven light is divided out, leaving an even
	 * white background, and the tones are stretched; level 2 stretches harder and sharpens the
	 * strokes. colorMode 1 keeps the colours (each channel on its own), 2 gives gray. dst becomes
	 * RGBA at the source's size.
	 */
	public static void enhanceDocument(Context context, long srcAddr, long dstAddr, int level, int colorMode) {
		Mat src = new CallerMat(srcAddr);
		Mat dst = new CallerMat(dstAddr);
		if (colorMode == 2) {
			Mat gray = new Mat();
			Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
			Mat clean = cleanDocumentPlane(gray, level);
			Imgproc.cvtColor(clean, dst, Imgproc.COLOR_GRAY2RGBA);
			gray.release();
			clean.release();
		} else {
			List<Mat> planes = new ArrayList<Mat>();
			Core.split(src, planes);
			for (int i = 0; i < 3; i++) {
				Mat plane = planes.get(i);
				planes.set(i, cleanDocumentPlane(plane, level));
				plane.release();
			}
			Core.merge(planes, dst);
			for (Mat plane : planes) {
				plane.release();
			}
		}
	}

	private static Mat cleanDocumentPlane(Mat plane, int level) {
		// The paper's brightness, estimated at a small size: strokes closed away, then smoothed
		double shrink = Math.min(1.0, 512.0 / Math.max(plane.rows(), plane.cols()));
		Mat background = new Mat();
		Imgproc.resize(plane, background, new Size(), shrink, shrink, Imgproc.INTER_AREA);
		int kernel = Math.max(3, Math.min(background.rows(), background.cols()) / 20) | 1;
		Imgproc.dilate(background, background, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(kernel, kernel)));
		Imgproc.medianBlur(background, background, kernel);
		Imgproc.resize(background, background, plane.size(), 0, 0, Imgproc.INTER_LINEAR);

		Mat flat = new Mat();
		Core.divide(plane, background, flat, 255);
		background.release();
		if (level == 2) {
			Mat blurred = new Mat();
			Imgproc.GaussianBlur(flat, blurred, new Size(0, 0), 2);
			Core.addWeighted(flat, 1.6, blurred, -0.6, 0, flat);
			blurred.release();
		}
		Mat result = level == 2 ? levels(flat, 70, 215) : levels(flat, 15, 250);
		flat.release();
		return result;
	}

	/** The tones from black..white stretched to 0..255. */
	private static Mat levels(Mat plane, int black, int white) {
		Mat result = new Mat();
		double gain = 255.0 / (white - black);
		plane.convertTo(result, -1, gain, -black * gain);
		return result;
	}

	/**
	 * Lightens a photo: the levels from blackPoint..whitePoint stretched to 0..255 in dst, which
	 * is allocated at the source's size and type; gray for colorMode 2. A white point at or below
	 * the black point (a very dark sample) leaves the levels as they are.
	 */
	public static void enhancePhoto(Context context, long srcAddr, long dstAddr, int blackPoint, int whitePoint, int colorMode) {
		Mat src = new CallerMat(srcAddr);
		Mat dst = new CallerMat(dstAddr);
		byte[] table = new byte[256];
		for (int i = 0; i < 256; i++) {
			int value = whitePoint > blackPoint ? (i - blackPoint) * 255 / (whitePoint - blackPoint) : i;
			table[i] = (byte) Math.min(255, Math.max(0, value));
		}
		Mat lut = new Mat(1, 256, CvType.CV_8UC1);
		lut.put(0, 0, table);
		if (colorMode == 2) {
			Mat gray = new Mat();
			Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
			Core.LUT(gray, lut, gray);
			Imgproc.cvtColor(gray, dst, Imgproc.COLOR_GRAY2RGBA);
			gray.release();
		} else {
			List<Mat> planes = new ArrayList<Mat>();
			Core.split(src, planes);
			for (int i = 0; i < 3; i++) {
				Core.LUT(planes.get(i), lut, planes.get(i));
			}
			Core.merge(planes, dst);
			for (Mat plane : planes) {
				plane.release();
			}
		}
		lut.release();
	}
}
