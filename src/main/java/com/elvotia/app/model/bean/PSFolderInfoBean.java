/*
 * Builds a view of one folder from a flat list of document beans. The constructor resolves the
 * folder id, then, as requested, builds a slash-separated title path by walking parent ids, sums
 * sizes and file counts through nested subfolders, and trims the list to the folder's direct
 * children. The list passed in is kept by reference and trimmed in place. Subfolder beans in it
 * get their own folder totals written.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class PSFolderInfoBean {
    public int folderElementSize;
    public int folderElementCount;
    public List<PSDocumentInfoBean> documentInfoBeanList;
    public String folderPath;

    public static PSFolderInfoBean parse(PSDocument currentFolder, List<PSDocumentInfoBean> documentInfoBeanList, boolean getPath,
                                          boolean filterDir, boolean getDirInfo)
    {
        return new PSFolderInfoBean(currentFolder, documentInfoBeanList, getPath, filterDir, getDirInfo);
    }

    private PSFolderInfoBean(PSDocument currentFolder, List<PSDocumentInfoBean> documentInfoBeanList, boolean getPath,
                             boolean filterDir, boolean getDirInfo)
    {
        this.documentInfoBeanList = documentInfoBeanList;
        // Every later step keys on this id. The order of path, then totals, then filter matters,
        // because the first two need ancestors and nested entries that filtering removes.
        int directoryId = FileUtil.getDirectoryId(currentFolder);

        //Create Path
        if (getPath)
            this.folderPath = getFolderPath(directoryId);

        //Get Size
        if (getDirInfo)
            getDirectoryInfo(directoryId);

        //Slim down the list by selecting only the doc and folder in the current directory
        if (filterDir)
            filterDir(directoryId);
    }

    //Return a list of the set of parent directory starting from the owner directory
    private void getPath(List<PSDocument> paths, int directoryId)
    {
        // Id 0 ends the walk as the root. An id with no matching bean also ends it, leaving only
        // the ancestors found so far.
        if (directoryId == 0) return;
        for (PSDocumentInfoBean bean : documentInfoBeanList)
        {
            if (bean.document.documentID == directoryId)
            {
                // Inserting at index 0 puts ancestors first, so folder 7 inside folder 3 inside
                // the root yields [3, 7].
                paths.add(0, bean.document);
                getPath(paths, bean.document.directoryId);
                return;
            }
        }
    }

    private String getFolderPath(int directoryId)
    {
        List<PSDocument> paths = new ArrayList<>();
        getPath(paths, directoryId);
        String result = "";
        for (PSDocument doc : paths)
        {
            // With titles A for 3 and B for 7 this gives "/A/B"; an empty list gives an empty
            // string.
            result = result + "/" + doc.documentTitle;
        }
        return result;
    }

    //Get size and file count in a directory, including those in its nested subdirectory
    private void getDirectoryInfo(int directoryId)
    {
        for (PSDocumentInfoBean bean : documentInfoBeanList)
        {
            if (bean.document.directoryId == directoryId) {
                if (bean.document.isDirectory) {
                    // The child's totals are computed into its own fields before being added here,
                    // and they accumulate onto any values those fields already hold.
                    getDirectoryInfo(bean);
                    folderElementSize += bean.folderElementSize;
                    folderElementCount += bean.folderElementCount;
                } else {
                    folderElementSize += bean.documentSize;
                    folderElementCount++;
                }
            }
        }
    }

    //Get size and file count in a directory's subdirectory
    private void getDirectoryInfo(PSDocumentInfoBean dir)
    {
        for (PSDocumentInfoBean bean : documentInfoBeanList) {
            if (bean.document.directoryId == dir.document.documentID) {
                if (bean.document.isDirectory) {
                    getDirectoryInfo(bean);
                    dir.folderElementSize += bean.folderElementSize;
                    dir.folderElementCount += bean.folderElementCount;
                } else {
                    dir.folderElementSize += bean.documentSize;
                    dir.folderElementCount++;
                }
            }
        }
    }

    //Filter the list to only include those in the current directory
    private void filterDir(int directoryId)
    {
        // Walking from the end keeps the indices of entries not yet visited stable when one is
        // removed.
        for (int i = documentInfoBeanList.size()-1; i >= 0; i--)
        {
            PSDocumentInfoBean b = documentInfoBeanList.get(i);
            if (b.document.directoryId != directoryId)
                documentInfoBeanList.remove(b);
        }
    }
}
