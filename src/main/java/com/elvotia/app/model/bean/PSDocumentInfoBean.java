/*
 * Holds a document with its size, page counts, first page and folder totals. Two beans are equal
 * when their documents share a documentID, which is also the hash, so sets and list removal match
 * beans by document.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

public class PSDocumentInfoBean {

    public PSDocument document;
    public int documentSize;
    public int pageCount;
    public int searchPageCount;
    public PSPage firstPage;
    //Folder Information
    public int folderElementSize;
    public int folderElementCount;

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o)
            return true;
        if (o instanceof PSDocumentInfoBean) {
            PSDocumentInfoBean object = (PSDocumentInfoBean) o;
            if (document.documentID == object.document.documentID)
                result = true;
            else
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return document.documentID;
    }
}
