package com.elvotia.app.util;

import android.net.Uri;
import android.os.Environment;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSShareDocumentBean;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	/************************************************************************************************
	 * 		
	 *  *********************** Folder Structure *******************************************
	 *  
	 *  <external storage>/<app display name>/
	 *              .original/  // to store all original images
	 *              share/  // to store shared files temporary
	 *                       <folder name>/ // created for each share action
	 *                            output files
	 *                    
	 *              .backup_crop.jpg // for recovery last crop image process
	 *              .backup_result.jpg // for recovery last export image process
	 */

	
	// init intance object
	public static File appStorageDir = null;
	public static File originalImageDir = null;
	public static File shareDir = null;
	public static File nomedia = null;
	public static File backup_crop_file = null;
	public static File backup_result_file = null;
	public static File saveToStorageDir = null;
	public static File temp_compress_jpeg_file = null;
	
	static{

		// Paths are fixed once when the class loads, so a later mount or unmount of external
		// storage does not move them.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			
			appStorageDir = new File(Environment.getExternalStorageDirectory(), PSGlobal.PS_APP_DISPLAY_NAME);
			originalImageDir = new File(appStorageDir, ".original");
			shareDir = new File(appStorageDir, "share");
			nomedia = new File(appStorageDir, ".nomedia");
			saveToStorageDir = new File(Environment.getExternalStorageDirectory(), PSGlobal.PS_APP_DISPLAY_NAME + "_PDF");
			
		}else{
			
			// Without mounted external storage the root and the save-to-storage folder live under
			// the app files folder and the share folder under the cache folder; nomedia stays null.
			appStorageDir = new File(PSApplication.getAppContext().getFilesDir(), PSGlobal.PS_APP_DISPLAY_NAME);
			originalImageDir = new File(appStorageDir, ".original");
			shareDir = new File(PSApplication.getAppContext().getCacheDir(), ".original");
			saveToStorageDir = new File(PSApplication.getAppContext().getFilesDir(), PSGlobal.PS_APP_DISPLAY_NAME + "_PDF");
			
		}
		
		// The backup and temp JPEG files sit directly in the root folder in both storage cases.
		backup_crop_file = new File(appStorageDir, ".backup_crop.jpg");
		backup_result_file = new File(appStorageDir, ".backup_result.jpg");
		temp_compress_jpeg_file = new File(appStorageDir, ".compress_jpeg.jpg");
	}
	
	
	
	//#region Public Operation Methods

	public static void prepareFileStorage(){
		
		// Each folder is made only when missing; mkdirs also builds missing parents, and its
		// result is not checked.
		if(appStorageDir.exists() == false){
			appStorageDir.mkdirs();
		}
		if(originalImageDir.exists() == false){
			originalImageDir.mkdirs();
		}
		if(shareDir.exists() == false){
			shareDir.mkdirs();
		}
		// The .nomedia marker is only created on external storage, where nomedia is set; a failed
		// create is logged and skipped.
		if(nomedia != null && nomedia.exists() == false && shareDir.exists()){
			try {
				nomedia.createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if(saveToStorageDir != null && saveToStorageDir.exists() == false){
			saveToStorageDir.mkdirs();
		}
		
	}

	/**
	 * Children are deleted before the root; a failure on one folder is logged and the next delete
	 * still runs.
	 */
	public static void cleanupFileStorage(){
		
		// delete share folder
		if(shareDir.exists()){
			try {
				FileUtils.deleteDirectory(shareDir);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// delete .original folder
		if(originalImageDir.exists()){
			try {
				FileUtils.deleteDirectory(originalImageDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			// delete root storage folder
		if(appStorageDir.exists()){
			try {
				FileUtils.deleteDirectory(appStorageDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces each of : \ / * ? | < > with an underscore, e.g. "a/b:c" becomes "a_b_c"; a null
	 * name throws.
	 */
	public static String _sanitizeFileNameString(String fileName){
		
		return fileName.replaceAll("[:\\\\/*?|<>]", "_");
		
	}
	//#endregion
	
	

	//#region *** Path for root document folder	
	/// Full path for application document folder: external storage + app display name,
	/// or the app files folder + app display name when external storage is not mounted
	public static File pathForDocumentFolder(){

		return appStorageDir;

	}
	/// Full path for database file. Same with  /* see pathForDocumentFolder()  */ folder
	public static File pathForDatabase(){
		
		return pathForDocumentFolder();

	}	
	
	/// Full path for Root Share folder
	public static File pathForRootShareFolder(){

		return shareDir;
		
	}
	
	/// Full path for backup crop file
	public static File pathForBackupCropFile(){
		
		return backup_crop_file;
		
	}
	/// Full path for backup result file
	public static File pathForBackupResultFile(){
		
		return backup_result_file;
		
	}
	
	/// Full path for PDF saved to storage
	public static File pathForSaveToStorage(){
		return saveToStorageDir;
	}
	
	/**
	 * Single fixed file, so two compressions running at once would share it.
	 */
	public static File pathForTempCompressJPGFile(){
		
		return temp_compress_jpeg_file;
		
	}
	
	//#endregion

	
	//#region Create/Delete Folder
	
	public static File createTempShareFolder(String shareFolderName){
		
		// Create Folder in Shared Folder 
		File tempShareFolder = new File(pathForRootShareFolder(), shareFolderName);
		// The mkdirs result is not checked, so the returned folder may not exist.
		tempShareFolder.mkdirs();

		return tempShareFolder;
		
	}
	

	/**
	 * Removes every entry of the share root older than minuteToExpired whole minutes, except
	 * folderForSure; a null folderForSure excludes nothing.
	 */
	public static void deleteExpiredShareFolder(int minuteToExpired, File folderForSure) throws PSException{
        
        // Get Folder List
		File[] shareFolders = FileUtil.pathForRootShareFolder().listFiles();
		
		Date nowDate = new Date();
		
		// listFiles returns null when the share root is missing or unreadable: nothing to delete.
		if (shareFolders == null) {
			return;
		}
		for(File fileOrFolder : shareFolders){
			
			// Exclude verify folder
			if(folderForSure == null || fileOrFolder.getAbsolutePath().equals(folderForSure.getAbsolutePath()) == false){
				
				// Age uses last-modified time, so a folder written to recently is kept even if it
				// was created long ago.
				long diff = nowDate.getTime() - fileOrFolder.lastModified();
				
				// Delete only expired
				long diffMinute = diff / 1000 / 60;
				// Integer minutes, so with 10 an entry aged 10 min 59 s survives and one aged 11
				// min is removed.
				if(diffMinute > minuteToExpired){
					
					// Folder Delete need to delete folder content
					if(fileOrFolder.isDirectory()){
						FileUtil.deleteFolder(fileOrFolder);
					}
					else{
						fileOrFolder.delete();
					}
				}

			}

		}
		
	}

	
	/**
	 * Wraps any failure in PSException; the true result is returned only on success.
	 */
	public static boolean deleteFolder(File folder) throws PSException{
		
		try{
			
			FileUtils.deleteDirectory(folder);
			
		}catch(Exception ex){
			
			throw new PSException(ex);
		}
		
		return true;
		
	}
	//#endregion

	
	public static String safeUniqueFileNameWithPrefix(String prefix, String extention){
		// Generate unique file name
		String guid = UUID.randomUUID().toString();
		// A random UUID keeps names distinct even when prefix and extension repeat.
		String uniqueFileName = prefix + "_" + guid + "." + extention;
		return _sanitizeFileNameString(uniqueFileName);
		
	}
	
	public static String safeDatetimeFileNameWithPrefix(String prefix, String extention){
		
		// Generate file name from current date and time
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy_HHmmss", Locale.ENGLISH);
        // Second resolution only, so two calls in the same second with the same prefix give the
        // same name.
        String fileDate = dateFormat.format(new Date());
		String uniqueFileName = prefix + "_" + fileDate + "." + extention;
		return _sanitizeFileNameString(uniqueFileName);
		
	}
		

	/**
	 * Names are compared case-insensitively, so "Report" and "report" count as duplicates; the
	 * second gets a "_2" suffix.
	 */
	public static void createUniqueDocumentOutputFileNameWithOutExtention(List<PSShareDocumentBean> shareDocumentBeanList) {
		
		List<String> checkDupFileNameList = new ArrayList<String>();
		for(int i = 0; i < shareDocumentBeanList.size(); i++){
			
			PSShareDocumentBean shareBean = shareDocumentBeanList.get(i);
			String documentName = shareBean.document.documentTitle;
			// Null or blank titles fall back to "Document", so several untitled documents become
			// Document, Document_2, Document_3.
			if(documentName == null || documentName.trim().length() == 0){
				documentName = "Document";
			}
			// Sanitize File Name String
			documentName = FileUtil._sanitizeFileNameString(documentName);
			
			if(checkDupFileNameList.contains(documentName.toLowerCase())){
				 
				int startIncreaseFileName = 2;
				String newFileName;
				
				// Counts up from 2 until a free name is found; it ends because the list is finite.
				while(true){
					newFileName = FileUtil._sanitizeFileNameString(documentName + "_" + startIncreaseFileName);
					startIncreaseFileName++;
					if(checkDupFileNameList.contains(newFileName.toLowerCase()) == false){
						documentName = newFileName;
						break;
					}
				}
				
			}

			
			shareBean.outputFileNameWithOutExtention = documentName;
			PSGlobal.PSLog("FileName:" + documentName);
			// The lower-case name is stored so later documents are checked against every name
			// given out so far.
			checkDupFileNameList.add(documentName.toLowerCase());
			
		}
		
	}

	public static ArrayList<Uri> toUriList(List<File> fileList){
		
		ArrayList<Uri> urlList = new ArrayList<Uri>();
		for(File file : fileList){
			urlList.add(Uri.fromFile(file));
		}
		
		return urlList;
		
	}


	/**
	 * A null document maps to 0.
	 */
	public static int getDirectoryId(PSDocument dir) {
		int directoryId = 0;
		if(dir != null){
			directoryId = dir.documentID;
		}
		return directoryId;
	}

	/**
	 * Prefix test up to a path separator, so "/a/b/c" counts as a subfolder of "/a/b" and "/a/bc"
	 * does not; the same path also counts.
	 */
	public static boolean isSubfolder(File parent, File child){
		return child.getAbsolutePath().equals(parent.getAbsolutePath())
				|| child.getAbsolutePath().startsWith(parent.getAbsolutePath() + File.separator);
	}

}
