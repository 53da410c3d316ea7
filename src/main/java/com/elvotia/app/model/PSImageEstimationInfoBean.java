/*
 * Holds an image type together with its black and white point values.
 */
package com.elvotia.app.model;

import com.elvotia.app.PSGlobal;

public class PSImageEstimationInfoBean {
    public PSGlobal.PSImageType imageType;
    public float blackPoint;
    public float whitePoint;
}
