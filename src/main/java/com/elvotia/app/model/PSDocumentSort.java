/*
 * Pairs a document sort option with a display title made from localized strings. Instances come
 * only from the documentSortFromID factory, which builds a new object on each call. The title
 * joins a field label (create date, name or update date) and a direction label with one space
 * between them.
 */
package com.elvotia.app.model;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;

public class PSDocumentSort {
    public PSGlobal.PSDocumentSortBy documentSortByID;
    public String title;

    /**
     * Private, so callers must go through documentSortFromID and cannot pair an ID with an
     * arbitrary title.
     */
    private PSDocumentSort(PSGlobal.PSDocumentSortBy documentSortByID, String title) {
        this.documentSortByID = documentSortByID;
        this.title = title;
    }

    /**
     * Six sort IDs are mapped here; any other enum value falls to default and returns null, and a
     * null argument makes the switch throw NullPointerException.
     */
    public static PSDocumentSort documentSortFromID(PSGlobal.PSDocumentSortBy documentSortByID) {
        PSDocumentSort documentSortBy = null;
        switch (documentSortByID) {
            case kPSDocumentSortByDateCreateASC:
                // For example, the create-date label followed by a space and the ascending label
                // becomes the title; the descending cases use R.string.DES instead of ASC.
                documentSortBy = new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByDateCreateDESC:
                documentSortBy = new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.DES)));
                break;
            case kPSDocumentSortByNameASC:
                documentSortBy = new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByNameDESC:
                documentSortBy = new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.DES)));
                break;
            case kPSDocumentSortByDateUpdateASC:
                documentSortBy = new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByDateUpdateDESC:
                documentSortBy = new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.DES)));
                break;
            default:
                break;
        }
        return documentSortBy;
    }
}
