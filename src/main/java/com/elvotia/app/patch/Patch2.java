/*
 * Reconciles every stored page with its image files. A completed page without a result image goes
 * back to unfinished if its original remains, or is deleted if not. An unfinished page without an
 * original is deleted.
 */
package com.elvotia.app.patch;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.List;

public class Patch2 extends APatch {
    @Override
    public void main() throws PSException {
        try {
            DBService dbService = DBService.sharedInstance();
            List<PSPage> pageList = dbService.selectAllPages();

            if (pageList.size() > 0) {
                for (int i = 0; i < pageList.size(); i++) {
                    PSPage page = pageList.get(i);


                    File original = page.absoluteOriginalImagePath();
                    File result = page.absoluteResultImagePath();
                    // An empty file counts as missing, so a zero-byte original or result is
                    // treated as absent.
                    boolean originalExist = original.exists() && original.length() > 0;
                    boolean resultExist = result.exists() && result.length() > 0;

                    // A completed page that has a result, and an unfinished page that has an
                    // original, are left unchanged.
                    if (page.isProcessCompleted) {
                        //Process is completed but no result, reprocess or delete
                        if (!resultExist) {
                            if (originalExist) {
                                //Re-process
                                page.isProcessCompleted = false;
                                // Saves the cleared flag, marking the page unfinished in the
                                // database.
                                DBService.sharedInstance().updatePSPage(page);
                            } else {
                                //Delete
                                PSPersistenceService.sharedInstance().deletePSPage(page);
                            }
                        }
                    } else {
                        //Process is not completed, but original must exist
                        if (!originalExist) {
                            //Delete
                            PSPersistenceService.sharedInstance().deletePSPage(page);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Non-PSException failures are wrapped so callers handle one exception type.
            if (ex instanceof PSException)
                throw (PSException) ex;
            else
                throw new PSException(ex);
        }
    }
}
