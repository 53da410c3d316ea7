/*
 * Stores documents, folders and pages, keeping database rows and the files on disk in step.
 * Documents and folders exist only as database rows, with a parent link in directoryId. Each page
 * also gets its own folder under the document folder, named by the time in milliseconds, which
 * holds its thumbnail and result image. A page is saved either in two steps, prepareToPersistPage
 * and then comfirmedToPersistPage or canceledToPersistPage, or in one step by _newPersistPage.
 * Later, persistFinalImage saves the processed image, and the delete and copy methods walk
 * folders, documents and pages to remove or duplicate both rows and files.
 */
package com.elvotia.app;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PSPersistenceService {
	//error code
	final static public String kPersistenceServiceCreateStoragePathError = "Persistence error 100";
	final static public String kPersistenceServiceWriteOriginalImageError = "Persistence error 101";
	final static public String kPersistenceServiceWriteOriginalImageThumbnailError = "Persistence error 102";
	final static public String kPersistenceServiceAddPageToDBError = "Persistence error 103";	

	final static public String kPersistenceServiceAddDocumentToDBError = "Persistence error 110";
	
	private static PSPersistenceService   instance = null;

	/**
	 * Lazily creates the single shared instance; synchronized so two threads calling at once
	 * cannot each build one.
	 */
	public synchronized static PSPersistenceService sharedInstance() {
		if (instance == null) {
			instance = new PSPersistenceService();
		}
		
		return instance;
	}
	
	public PSDocument persistNewFolder(String title, PSDocument rootDocument) throws PSException{
		return persistNewDocumentOrFolder( title,  rootDocument,  true);		
	}

	public PSDocument persistNewDocument(String title, PSDocument rootDocument) throws PSException{
		return persistNewDocumentOrFolder( title,  rootDocument,  false);
	}

	
	/**
	 * Both dates share one Date, so a new item starts with equal create and modify times.
	 * directoryId is set only when a parent is given, and the parent row named by directoryId then
	 * gets its modify date bumped to the same time.
	 */
	public PSDocument persistNewDocumentOrFolder(String title, PSDocument rootDocument, boolean isFolder)  throws PSException{		
		Date currentDate = new Date();
		PSDocument resultDocument = new PSDocument();
		resultDocument.documentTitle = title;
		resultDocument.dateCreate = currentDate;
		resultDocument.dateModify = currentDate;
		resultDocument.isDirectory = isFolder;
		if (rootDocument != null) resultDocument.directoryId = rootDocument.documentID;		

		DBService.sharedInstance().insertPSDocument(resultDocument);
		DBService.sharedInstance().updatePSDocumentDateModify(resultDocument.directoryId, currentDate);

		return resultDocument;		
	}
	
	/**
	 * First half of the two-step save: it creates the page folder and builds the page but writes
	 * no row. The caller must follow with comfirmedToPersistPage or canceledToPersistPage. With
	 * time 12345, the folder is "12345" and originalFileName is "12345.jpg".
	 */
	public PSPage prepareToPersistPage(PSDocument doc) throws PSException{
		Date currentDate = new Date();
		
		long currentTime = currentDate.getTime();
		String uniqueStorageFolderName = ""+currentTime;
		
		//create image folder
		File storagePath = new File(FileUtil.pathForDocumentFolder(), uniqueStorageFolderName);
		storagePath.mkdir();
		
		// path of the kept original images folder
		final File pathForOriginalImageFolder = new File(FileUtil.pathForDocumentFolder(),".original");
		pathForOriginalImageFolder.getAbsolutePath();
		
		// original image file name
		String uniqueImageName = uniqueStorageFolderName + ".jpg";
		
		// get next page index
		int pageIndex = DBService.sharedInstance().selectMaxPageIndexInDocument(doc);
		
		PSPage resultPage = new PSPage();
		resultPage.storagePath = uniqueStorageFolderName;
		resultPage.dateCreate = currentDate;
		resultPage.dateModify = currentDate;
		resultPage.documentID = doc.documentID;
		resultPage.originalFileName = uniqueImageName;
		// Pages are numbered one past the current maximum in the document, from 0 on a new one.
		resultPage.pageIndex = pageIndex+1;
		
		return resultPage;
	}
	
	/**
	 * Second half of the two-step save. The original is decoded with 480 passed as the size and
	 * written as thumbnail.jpg at JPEG quality 70 into the page folder. Only then is the row
	 * inserted, so a failed write leaves no row.
	 */
	public void comfirmedToPersistPage(PSPage page) throws PSException{
		FileOutputStream fileOut = null;
		Bitmap originalThumbnail = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 480);
		
		//write thumbnail
		File storagePath = new File(FileUtil.pathForDocumentFolder(), page.storagePath);					
		try {
			fileOut = new FileOutputStream(new File(storagePath,"thumbnail.jpg"));					
			originalThumbnail.compress(Bitmap.CompressFormat.JPEG, 70, fileOut);
		} catch (Exception e) {
			throw new PSException(e);
		} finally {
			// release resources
			try {
				PSImageUtil.safeRecycledBitmap(originalThumbnail);
				if (fileOut != null)
					fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		DBService.sharedInstance().insertPSPage(page);	
	}
	
	/**
	 * One-step save. It picks a free folder name, builds the page with pathSaveImage as
	 * originalFileName, writes the thumbnail and inserts the row. Any failure, including an
	 * unreadable image, ends in a PSException and no row.
	 */
	public PSPage _newPersistPage(PSDocument doc, String pathSaveImage) throws PSException{
		FileOutputStream fileOut = null;
		Bitmap originalThumbnail = null;
		PSPage resultPage;
		try {
			Date currentDate = new Date();
			
			long currentTime = currentDate.getTime();
			String uniqueStorageFolderName = freeStorageFolderName(currentTime);
			
			//check storage valid
			File storagePath = new File(FileUtil.pathForDocumentFolder(), uniqueStorageFolderName);
			storagePath.mkdir();
				
			int pageIndex = DBService.sharedInstance().selectMaxPageIndexInDocument(doc);
			
			resultPage = new PSPage();
			resultPage.storagePath = uniqueStorageFolderName;
			resultPage.dateCreate = currentDate;
			resultPage.dateModify = currentDate;
			resultPage.documentID = doc.documentID;
			resultPage.originalFileName = pathSaveImage;
			resultPage.pageIndex = pageIndex+1;
			
			originalThumbnail = PSImageUtil.decodeBitmapFile(
					resultPage.absoluteOriginalImagePath().getAbsolutePath(),480);
			// A null bitmap means the image could not be decoded. The PSException thrown here is
			// caught just below and wrapped in a second PSException.
			if (originalThumbnail == null){
				throw new PSException("Unsupported file type");
			}
			//write thumbnail					
			fileOut = new FileOutputStream(new File(storagePath,"thumbnail.jpg"));					
			originalThumbnail.compress(Bitmap.CompressFormat.JPEG, 70, fileOut);
			
			DBService.sharedInstance().insertPSPage(resultPage);
		} catch (Exception e) {
			throw new PSException(e);
		} finally {
			// release resources
			try {
				PSImageUtil.safeRecycledBitmap(originalThumbnail);
				if (fileOut != null)
					fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultPage;	
	}
	
	/**
	 * The page folder's name: the time in milliseconds, or the next millisecond whose folder is
	 * free when another page was made within the same millisecond.
	 */
	private String freeStorageFolderName(long currentTime) {
		// With time 5000 and folders "5000" and "5001" present, the loop stops at 5002 and returns
		// "5002".
		while (new File(FileUtil.pathForDocumentFolder(), ""+currentTime).exists()) {
			currentTime++;
		}
		return ""+currentTime;
	}
	
	/**
	 * Undoes prepareToPersistPage by removing the whole page folder with its files. No row is
	 * touched, which matches a page that was never inserted.
	 */
	public void canceledToPersistPage(PSPage page) throws PSException{
		File pathToDelete = new File(FileUtil.pathForDocumentFolder(), page.storagePath);
		
		// delete image
		try {
			FileUtils.deleteDirectory(pathToDelete);
		} catch (Exception e) {
			throw new PSException(e);
		} 
		
	}
	
	/**
	 * Writes the processed image at the quality from the settings. Its file size and dimensions
	 * are recorded only after the finally block has closed the stream, so length() sees the fully
	 * written file.
	 */
	public boolean persistFinalImage(Bitmap finalImage, PSPage page) throws PSException{
		FileOutputStream out = null;
		int quality = PSSettings.sharedInstance().getImageQualityValue();
		try {
			out = new FileOutputStream(page.absoluteResultImagePath());
			finalImage.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
			throw new PSException(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		page.resultFileSize = page.absoluteResultImagePath().length();
		page.resultImageWidth = finalImage.getWidth();
		page.resultImageHeight = finalImage.getHeight(); 
		page.jpgQuality = quality;		
		
		//create thumbnail
		Bitmap finalThumbnailImage = PSImageUtil.thumbnailImage(finalImage, 480);
		File finalThumbnailImagePath = page.absoluteThumbnailImagePath();
		
		FileOutputStream finalThumbnailImageOut = null;
		try {
			finalThumbnailImageOut = new FileOutputStream(finalThumbnailImagePath);
			finalThumbnailImage.compress(Bitmap.CompressFormat.JPEG, 70, finalThumbnailImageOut);
		} catch (Exception e) {
			throw new PSException(e);
		} finally {
			// release resources
			PSImageUtil.safeRecycledBitmap(finalThumbnailImage);
			try {
				if (finalThumbnailImageOut != null) {
					finalThumbnailImageOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
		PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));
	
		// The flag is set before the update so the saved row records it, and reset if the update
		// fails so the object matches the database. The method still returns true, so callers
		// learn the database outcome from isProcessCompleted.
		page.isProcessCompleted = true;
		boolean updatePageDBSuccess = DBService.sharedInstance().updatePSPage(page);
		if (!updatePageDBSuccess){
			page.isProcessCompleted = false;
		}

		return true;	
	}
	
	/**
	 * Serializes documentProcessInfo to JSON with Gson and writes it to the border info path.
	 * Nothing is written when that path is null. getBytes() uses the platform default charset,
	 * UTF-8 on Android.
	 */
	public void persistDocumentProcessInfo(PSPage page) throws PSException{
		FileOutputStream out = null;
				
		try {
			if (page.absoluteDetectBorderInfoPath() != null){
				Gson gson = new Gson();
				
				String json = gson.toJson(page.documentProcessInfo);
				
				out = new FileOutputStream(page.absoluteDetectBorderInfoPath().getAbsolutePath());
				out.write(json.getBytes());
			}			
		} catch (Exception e) {
			throw new PSException(e);
		} finally {
			if (out != null){
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	/**
	 * Deletes depth-first: for a document, its pages and then its row; for a folder, each child
	 * through this same method and then the folder row. An exception at any step stops the walk
	 * with part of the tree already gone.
	 */
	public boolean deletePSDocument(PSDocument doc) throws PSException{
		DBService dbService = DBService.sharedInstance();
		
		if (!doc.isDirectory){
			List<PSPage> list = dbService.selectAllPageInDocument(doc.documentID);
			
			for (PSPage item : list) {
				deletePSPage(item);
			}
			
			dbService.deletePSDocument(doc);
		}  
		else{
			List<PSDocument> list = dbService.selectAllDocumentInDirectory(doc);
			
			for (PSDocument item : list) {
				deletePSDocument(item);
			}
			
			dbService.deletePSDocument(doc);
		}
		
		return true;
	}
	
	/**
	 * The copy gets the localized prefix and a space before the title, so a prefix P and title
	 * "Notes" give "P Notes", with fresh dates. Pages are copied after the insert, each taking
	 * cloneDocument.documentID.
	 */
	public PSDocument copyPSDocument(PSDocument doc) throws PSException{
		Date currentDate = new Date();

		PSDocument cloneDocument = doc.clone();
		cloneDocument.documentTitle = PSGlobal.PSLocalizedString(R.string.DOCUMENT_COPY_PREFIX) + " " + doc.documentTitle;
		cloneDocument.dateCreate = currentDate;
		cloneDocument.dateModify = currentDate;
		
		DBService.sharedInstance().insertPSDocument(cloneDocument);
		
		List<PSPage> pageList = DBService.sharedInstance().selectAllPageInDocument(doc.documentID);
		
		for (PSPage psPage : pageList) {
			copyPSPage(psPage, cloneDocument);
		}
		
		return cloneDocument;		
	}
	
	/**
	 * Each of the three removals is tried even if an earlier one failed, and the result is true
	 * only when all succeed.
	 */
	public boolean deletePSPage(PSPage page) throws PSException{
		boolean isDeleteFolderSussess = true;
		boolean isDeleteFromTableSussess = true;
		boolean isDeleteOriginalFileSussess = true;

		//delete in folder
		if (!FileUtil.deleteFolder(page.absoluteStoragePath())) {
			PSGlobal.PSLog("error delete page storage path at: " + page.absoluteStoragePath());
			isDeleteFolderSussess = false;
		}
		
		//delete in table
		isDeleteFromTableSussess = DBService.sharedInstance().deletePSPage(page);
		
		//delete image in .original
		if (page.isPrivateKeepOriginalImage()){
			// copyPSPage does not reassign originalFileName, so copies share one file in
			// .original. That file is deleted only when no remaining page names it.
			List<PSPage> pagesUseSameOriginalFilenameList = DBService.sharedInstance().selectPagesByOriginalFilename(page.originalFileName);
			if (pagesUseSameOriginalFilenameList.size() == 0){
				File pathForOriginalImageFolder = new File(FileUtil.pathForDocumentFolder(),".original");
				File originalImageFilePath = new File(pathForOriginalImageFolder, page.originalFileName);
				isDeleteOriginalFileSussess = originalImageFilePath.delete();
			}
		}
		
		PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
		PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));
		
		return isDeleteFolderSussess && isDeleteFromTableSussess && isDeleteOriginalFileSussess;
	}
	
	
	/**
	 * Copies the page folder to a new timestamp folder; a page copied within the same millisecond
	 * as another takes the next free millisecond. The copy is appended after the target
	 * document's current last page.
	 */
	public PSPage copyPSPage(PSPage page, PSDocument document)  throws PSException{
		Date currentDate = new Date();
		
		long currentTime = currentDate.getTime();
		String uniqueStorageFolderName = freeStorageFolderName(currentTime);
		
		//copy file
		File storagePath = new File(FileUtil.pathForDocumentFolder(), uniqueStorageFolderName);
		File souceStoragePath  = page.absoluteStoragePath();
		
		try {
			// The folder is copied before any row is written, so a failed copy leaves no row for
			// the new page.
			FileUtils.copyDirectory(souceStoragePath, storagePath);
		} catch (IOException e) {
			throw new PSException(e);
		}
			
		//insert to table
		DBService dbService = DBService.sharedInstance();
		PSPage clonePage = page.clone();
		clonePage.documentID = document.documentID;
		clonePage.storagePath = uniqueStorageFolderName;
		clonePage.dateCreate = currentDate;
		clonePage.dateModify = currentDate;
		// The index is read again for each copy, so pages copied one after another keep their
		// order. With a target maximum of 2, the copies get 3, then 4.
		clonePage.pageIndex = dbService.selectMaxPageIndexInDocument(document)+1;
		dbService.insertPSPage(clonePage);
				
		return clonePage;		
	}
	

}
