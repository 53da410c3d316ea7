/*
 * Clears out half-made pages and unused original images. A page whose original is missing and
 * whose processing is unfinished is deleted. Then each file in the hidden .original folder that no
 * page names is removed.
 */
package com.elvotia.app.patch;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Patch1 extends APatch {
    @Override
    public void main() throws PSException {
        try {
            DBService dbService = DBService.sharedInstance();
            File pathForOriginalImageFolder = new File(FileUtil.pathForDocumentFolder(), ".original");
            List<String> originalImageList = Arrays.asList(pathForOriginalImageFolder.list());
            List<PSPage> pageList = dbService.selectAllPages();
            List<String> allUsedOriginalPages = new ArrayList<>();
            if (pageList.size() > 0) {
                for (int i = 0; i < pageList.size(); i++) {
                    PSPage page = pageList.get(i);
                    // Matches by file name only, against a listing taken before the loop.
                    boolean originalImageExist = originalImageList.contains(page.originalFileName);
                    if (!originalImageExist && !page.isProcessCompleted) {
                        PSPersistenceService.sharedInstance().deletePSPage(page);
                    }
                    // Names are recorded even for pages deleted above, whose files are absent from
                    // the folder anyway.
                    if (!allUsedOriginalPages.contains(page.originalFileName)) {
                        allUsedOriginalPages.add(page.originalFileName);
                    }
                }
            }

            //Use to find out that files are not used anymore
            File[] originalImageFiles = pathForOriginalImageFolder.listFiles();
            // Lists the folder a second time, as File objects, so unused files can be deleted.
            for (File f : originalImageFiles) {
                if (!allUsedOriginalPages.contains(f.getName())) {
                    f.delete();
                }
            }
        } catch (Exception ex) {
            // Any failure, including a missing folder making list() return null, reaches the
            // caller as a PSException.
            if (ex instanceof PSException)
                throw (PSException) ex;
            else
                throw new PSException(ex);
        }
    }
}
