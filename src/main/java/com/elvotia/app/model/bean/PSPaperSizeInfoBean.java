/*
 * Pairs a paper size with the group it belongs to.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.PSPaperSizeGroup;

public class PSPaperSizeInfoBean {
    public PSPaperSizeGroup paperSizeGroup;
    public PSPaperSize paperSize;
}
