package com.elvotia.app.util;

import com.elvotia.app.model.PSPoint;

public class MathUtil {
	
	
	/**
	 * Input is (rho, theta) in radians; output is slope m and intercept c of y = mx + c.
	 */
	public static void polarToCartesianLineEquation(float[] srcPolar, float[] resultCartesian){
		
		double rho = srcPolar[0];
		double theta = srcPolar[1];
		double a = Math.cos(theta);
		double b = Math.sin(theta);
		double x0 = a * rho;
		double y0 = b * rho;

		// two points on the line, 1000 units away from (x0, y0) on each side
        int pt1X = (int)Math.round(x0 + 1000 * (-b));
        int pt1Y = (int)Math.round(y0 + 1000 * (a));
        int pt2X = (int)Math.round(x0 - 1000 * (-b));
        int pt2Y = (int)Math.round(y0 - 1000 * (a));
        

        // 3y = 2x + 5
        // y = 2/3x + 5/3
        // which:
        // m = 2/3
        // c = 5/3
        
        float m = 0;
        float c = 0;
        // Vertical lines cannot be written as y = mx + c, so NaN in m marks them and c holds their
        // x.
        if(pt2X - pt1X == 0){
        	// vertical line: m is NaN and c holds x
        	m = Float.NaN;	
        	c = pt1X;
        }else{
	        m = (float)(pt2Y - pt1Y)/(pt2X - pt1X);
	        c = pt1Y - pt1X * m;
        }
        
        // y = mx + c
        resultCartesian[0] = m;
        resultCartesian[1] = c;
        
	}
	
	// if: 0 = mx - y + c
	// then get x
	// x = (y - c) / m
	public static float cartesianEquationGetX(float[] cartesian, float y){
		
		// For a vertical line every y has the same x, the stored c.
		if(Float.isNaN(cartesian[0])){
			return cartesian[1];// c = pt1X;
		}
		else{
			return (y - cartesian[1])/cartesian[0];
		}
		
	}

	// if: 0 = mx - y + c
	// then get y
	// y = mx + c
	public static float cartesianEquationGetY(float[] cartesian, float x){
		
		if(Float.isNaN(cartesian[0])){
			// A vertical line has no single y for a given x.
			return Float.NaN;
		}
		else{
			float y = cartesian[0]*x + cartesian[1];
			return y;
		}
		
	}
	
	public static void lineToCartesianLineEquation(PSPoint pt1, PSPoint pt2, float[] resultCartesian){
		
        float m = 0;
        float c = 0;
        // Same NaN convention as polarToCartesianLineEquation, so the results work with
        // intersectPoint.
        if(pt2.x - pt1.x == 0){
        	m = Float.NaN;	
        	c = pt1.x;
        }else{
	        m = (pt2.y - pt1.y)/(pt2.x - pt1.x);
	        c = pt1.y - pt1.x * m;
        }
        
        resultCartesian[0] = m;
        resultCartesian[1] = c;

	}
	
	public static boolean intersectPoint(float[] lineEquation1, float[] lineEquation2, PSPoint result){
		
		// line1: 2y = 3x
		// line2: y = -2x + 5
		//
		// (3/2)x = -2x + 5
		//         7x = 10
		//          x = 10/7
		//         y = 30/14
		
		float a1 = lineEquation1[0];
		float a2 = lineEquation2[0];
		float b1 = lineEquation1[1];
		float b2 = lineEquation2[1];
		
		// Two vertical lines are parallel or identical and give no single point.
		if(Float.isNaN(a1) && Float.isNaN(a2)){
			return false;
		}

		if(Float.isNaN(a1)){
			// x
			result.x = b1;
			result.y = a2 * result.x + b2;
			return true;
		}
		else if(Float.isNaN(a2)){
			// x
			result.x = b2;
			result.y = a1 * result.x + b1;
			return true;
		}
		else if(a1 - a2 == 0){
			return false;
		}
		else{
			// From a1 x + b1 = a2 x + b2, x = (b2 - b1) / (a1 - a2).
			result.x = (b2 - b1)/(a1 - a2);
			// use the line with the smaller slope for y
			if(Math.abs(a1) < 1){
				// use a1
				result.y = a1 * result.x + b1;	
			}else{
				// use a2
				result.y = a2 * result.x + b2;
			}
			return true;
		}
		
	}
	
	public static boolean polarIntersect(float[] lineEquation1, float[] lineEquation2, PSPoint result){
		
		// Only the first two slots are used.
		float[] c_lineEquation1 = new float[3];
		float[] c_lineEquation2 = new float[3];
		
		MathUtil.polarToCartesianLineEquation(lineEquation1, c_lineEquation1);
		MathUtil.polarToCartesianLineEquation(lineEquation2, c_lineEquation2);
		
		return MathUtil.intersectPoint(c_lineEquation1, c_lineEquation2, result);
		
	}
	
	public static double round(double r) {
		// Rounds halves away from zero: 2.5 gives 3, -2.5 gives -3.
		return (r > 0.0) ? Math.floor(r + 0.5) : Math.ceil(r - 0.5);
	}
	
	/**
	 * Convert theta in radians to degrees
	 * @param theta
	 * @return
	 */
	public static float radianToDegree(float theta){
		return (float)(180 * theta / Math.PI);		
	}
	
}
