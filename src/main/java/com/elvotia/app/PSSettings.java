/*
 * Holds the app's user settings as one lazily created, process-wide object whose public fields
 * callers read and change directly, then persist by calling save. Construction runs
 * resetToDefault, load and save in that order, so built-in defaults are overlaid by whatever the
 * private "settings_prefs" store holds and the merged result is written straight back. Most enum
 * settings are stored as int ordinals and rebuilt with values()[...]. Scan resolution and image
 * quality are kept as ordinal text instead, and their getters parse that text on demand with a
 * medium fallback.
 */
package com.elvotia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.theme.PSDarkTheme;
import com.elvotia.app.theme.PSTheme;
import com.elvotia.app.util.FileUtil;

import java.util.Date;
import java.util.Locale;

public class PSSettings {
	public static final String KEY_PS_PRO_VERSION = "KEY_PS_PRO_VERSION";
	public static final String KEY_PS_SETTINGS_SCAN_RESOLUTION = "KEY_PS_SETTINGS_SCAN_RESOLUTION";
	public static final String KEY_PS_SETTINGS_IMAGE_QUALITY = "KEY_PS_SETTINGS_IMAGE_QUALITY";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME";
	public static final String KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT = "KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT";
	public static final String KEY_PS_SETTINGS_DOCUMENT_SORT_BY = "KEY_PS_SETTINGS_DOCUMENT_SORT_BY";
	public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID = "KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_TYPE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_TYPE";
	public static final String KEY_PS_SETTINGS_DEFAULT_COLOR_MODE = "KEY_PS_SETTINGS_DEFAULT_COLOR_MODE";
	public static final String KEY_PS_SETTINGS_EMAIL_TO = "KEY_PS_SETTINGS_EMAIL_TO";
	public static final String KEY_PS_SETTINGS_EMAIL_CC = "KEY_PS_SETTINGS_EMAIL_CC";
	public static final String KEY_PS_SETTINGS_EMAIL_BCC = "KEY_PS_SETTINGS_EMAIL_BCC";
	public static final String KEY_PS_SETTINGS_EMAIL_SUBJECT = "KEY_PS_SETTINGS_EMAIL_SUBJECT";
	public static final String KEY_PS_SETTINGS_SHARE_FILE_TYPE = "KEY_PS_SETTINGS_SHARE_FILE_TYPE";
	public static final String KEY_PS_SETTINGS_SHARE_FILE_SIZE = "KEY_PS_SETTINGS_SHARE_FILE_SIZE";
	public static final String KEY_PS_SETTINGS_OCR_LANGUAGE = "KEY_PS_SETTINGS_OCR_LANGUAGE";
	public static final String KEY_OVERWRITE_EXISTING_FILE = "KEY_OVERWRITE_EXISTING_FILE";
	public static final String KEY_PS_INSTALL_DATE = "KEY_PS_INSTALL_DATE";
	public static final String KEY_IMAGE_PICKER_SORT_BY = "KEY_IMAGE_PICKER_SORT_BY";
	public static final String KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER = "KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER";
	public static final String KEY_BUG_COUNT = "KEY_BUG_COUNT";
	/**
	 * The stored key text is "KEY_BUG1_FIXED", not the constant's own name, so anything reading
	 * the store must go through this constant rather than its name.
	 */
	public static final String KEY_BUG1 = "KEY_BUG1_FIXED";
	public static final String PS_SETTINGS_PREF_NAME = "settings_prefs";

	/**
	 * Created on the first call to sharedInstance and kept for the rest of the process; every
	 * caller shares the same mutable fields.
	 */
	private static PSSettings sharedInstance;

	/**
	 * Synchronized so that concurrent first calls build only one instance. Construction reads and
	 * writes preferences, so PSApplication.getAppContext() must already return a context when this
	 * is first called.
	 */
	public static synchronized PSSettings sharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new PSSettings();
		}
		return sharedInstance;
	}

	public int bugCount;
	/**
	 * Not set in resetToDefault, so it starts as Java's default false until load reads KEY_BUG1.
	 */
	public boolean bug1Fixed;
	/**
	 * Never persisted: every construction creates a new PSDarkTheme, and neither load nor save
	 * touches this field.
	 */
	public PSTheme defaultTheme;
	public PSGlobal.PSColorType defaultColorMode;
	public String emailSubject;
	public PSGlobal.PSEnhanceType defaultDocumentEnhanceType;
	public PSGlobal.PSShareFileType defaultShareFileType;
	public PSGlobal.PSShareFileSize defaultShareFileSize;
	public PSGlobal.PSDocumentSortBy documentSortBy;
	/**
	 * Decimal text of a PSScanResolutionType ordinal; read it through getScanResolution rather
	 * than parsing it directly.
	 */
	public String scanResolutionType;
	public String imageQuality;
	public String defaultDocumentName;
	public String defaultDocumentNameDate;
	public String defaultDocumentNameTime;
	public boolean enhanceInAutoProcessDocument;
	/**
	 * A plain int id, not an enum ordinal; its first default comes from the device locale's
	 * country.
	 */
	public int defaultPDFpaperSizeID;
	public PSGlobal.PSCameraFlashType defaultCameraFlashType;
	public PSGlobal.PSCameraShotType defaultCameraShotType;
	public PSGlobal.PSCameraTorchType defaultCameraTorchType;
	public PSGlobal.PSCameraType defaultCameraType;
	public String emailTo;
	public String emailCc;
	public String emailBcc;
	public boolean isPro;
	/**
	 * Stays null until a nonzero millisecond time is stored; save writes it only when it is
	 * non-null.
	 */
	public Date installDate;
	public String ocrLanguage;
	public String pathForSaveToStorageFolder;
	public boolean overwriteExistingFile;
	public PSGlobal.PSImagePickerSortBy defaultImagePickerSortBy;

	private PSSettings() {
		// The order matters: load uses each current field as its fallback, so defaults must be set
		// first, and save then writes every key so the store is complete even on first run.
		resetToDefault();
		load();
		save();
	}

	private void resetToDefault() {
		// Kept as text, i.e. the medium constant's ordinal turned into a string, unlike the other
		// enum fields, which are stored as int ordinals.
		scanResolutionType = String.valueOf(PSGlobal.PSScanResolutionType.kScanResolutionTypeMedium.ordinal());
		imageQuality = String.valueOf(PSGlobal.PSImageQuality.kImageQualityMedium.ordinal());
		defaultDocumentName = PSGlobal
				.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME);
		defaultDocumentNameDate = "";
		defaultDocumentNameTime = "";
		documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC;
		enhanceInAutoProcessDocument = true;
		// Computed from Locale.getDefault() only at construction. Once saved, the stored id wins
		// on later loads, so a later locale change does not alter it.
		defaultPDFpaperSizeID = getDefaultPDFpaperSizeIDByLocale();
		defaultCameraFlashType = PSGlobal.PSCameraFlashType.kPSCameraFlashTypeAuto;
		defaultCameraType = PSGlobal.PSCameraType.kPSCameraTypeCustom;
		defaultCameraShotType = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
		defaultCameraTorchType = PSGlobal.PSCameraTorchType.kPSCameraTorchTypeOff;
		defaultDocumentEnhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
		defaultColorMode = PSGlobal.PSColorType.kPSColorTypeColor;
		emailTo = "";
		emailCc = "";
		emailBcc = "";
		emailSubject = "";
		defaultShareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
		defaultShareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
		defaultTheme = new PSDarkTheme();
		// A null here makes save's putString drop the key, so the next load falls back to null
		// again.
		ocrLanguage = null;
		// Resolved from FileUtil at construction; any path already in the store replaces it during
		// load.
		pathForSaveToStorageFolder = FileUtil.pathForSaveToStorage().getAbsolutePath();
		overwriteExistingFile = true;
		defaultImagePickerSortBy = PSGlobal.PSImagePickerSortBy.kPSImagePickerSortByDateModifiedDESC;
		installDate = null;
		isPro = false;
		bugCount = 0;
	}

	// Paper size 35 for US/Canada, 5 elsewhere or on failure
	private int getDefaultPDFpaperSizeIDByLocale() {
		try {
			// Starts at 35, and only the non-US/CA branch lowers it; the empty US/CA block leaves
			// it untouched. For example, country "GB" gives 5 and "CA" gives 35.
			int paperSizeId = 35;
			String country = Locale.getDefault().getCountry();
			PSGlobal.PSLog(country);
			if ("US".equals(country)
					|| "CA".equals(country))
			{
			} else {
				paperSizeId = 5;
			}
			return paperSizeId;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 5;
		}
	}

	private void load() {
		// Same store name and MODE_PRIVATE as save; both must match for values to round-trip.
		SharedPreferences pref = PSApplication.getAppContext().getSharedPreferences(PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
		scanResolutionType = pref.getString(KEY_PS_SETTINGS_SCAN_RESOLUTION,
				scanResolutionType);
		imageQuality = pref.getString(KEY_PS_SETTINGS_IMAGE_QUALITY,
				imageQuality);
		defaultDocumentName = pref.getString(
				KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, defaultDocumentName);
		defaultDocumentNameDate = pref.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, defaultDocumentNameDate);
		defaultDocumentNameTime = pref.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, defaultDocumentNameTime);
		enhanceInAutoProcessDocument = pref.getBoolean(KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, enhanceInAutoProcessDocument);
		// Stored ordinals must stay within values() of the current enum. An out-of-range int
		// throws ArrayIndexOutOfBoundsException here, inside the constructor. Reordering enum
		// constants also maps stored values to different options.
		documentSortBy = PSGlobal.PSDocumentSortBy.values()[pref.getInt(KEY_PS_SETTINGS_DOCUMENT_SORT_BY, documentSortBy.ordinal())];
		defaultPDFpaperSizeID = pref.getInt(KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID, defaultPDFpaperSizeID);		
		defaultDocumentEnhanceType = PSGlobal.PSEnhanceType.values()[pref.getInt(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, defaultDocumentEnhanceType.ordinal())];
		defaultColorMode = PSGlobal.PSColorType.values()[pref.getInt(KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, defaultColorMode.ordinal())];
		defaultCameraFlashType = PSGlobal.PSCameraFlashType.values()[pref.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE, defaultCameraFlashType.ordinal())];
		defaultCameraType = PSGlobal.PSCameraType.values()[pref.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TYPE, defaultCameraType.ordinal())];
		defaultCameraShotType = PSGlobal.PSCameraShotType.values()[pref.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE, defaultCameraShotType.ordinal())];
		defaultCameraTorchType = PSGlobal.PSCameraTorchType.values()[pref.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE, defaultCameraTorchType.ordinal())];
		emailTo = pref.getString(KEY_PS_SETTINGS_EMAIL_TO, emailTo);
		emailCc = pref.getString(KEY_PS_SETTINGS_EMAIL_CC, emailCc);
		emailBcc = pref.getString(KEY_PS_SETTINGS_EMAIL_BCC, emailBcc);
		emailSubject = pref.getString(KEY_PS_SETTINGS_EMAIL_SUBJECT, emailSubject);
		defaultShareFileType = PSGlobal.PSShareFileType.values()[pref.getInt(KEY_PS_SETTINGS_SHARE_FILE_TYPE, defaultShareFileType.ordinal())];
		defaultShareFileSize = PSGlobal.PSShareFileSize.values()[pref.getInt(KEY_PS_SETTINGS_SHARE_FILE_SIZE, defaultShareFileSize.ordinal())];
		ocrLanguage = pref.getString(KEY_PS_SETTINGS_OCR_LANGUAGE, ocrLanguage);
		// Zero is read as never stored, in which case installDate keeps its null default.
		long installDateLong = pref.getLong(KEY_PS_INSTALL_DATE, 0);
		if(installDateLong != 0) {
			installDate = new Date(installDateLong);
		}
		isPro = pref.getBoolean(KEY_PS_PRO_VERSION, isPro);
		pathForSaveToStorageFolder = pref.getString(KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER, pathForSaveToStorageFolder);
		overwriteExistingFile = pref.getBoolean(KEY_OVERWRITE_EXISTING_FILE, overwriteExistingFile);
		defaultImagePickerSortBy = PSGlobal.PSImagePickerSortBy.values()[pref.getInt(KEY_IMAGE_PICKER_SORT_BY, defaultImagePickerSortBy.ordinal())];
		// Falls back to a literal 0 rather than the field; resetToDefault has already set the
		// field to 0, so the result is the same.
		bugCount = pref.getInt(KEY_BUG_COUNT, 0);
		bug1Fixed = pref.getBoolean(KEY_BUG1, bug1Fixed);
	}

	public void save() {
		final SharedPreferences.Editor pref = PSApplication.getAppContext().getSharedPreferences(PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE).edit();
		// Every call writes the full set of keys from the current fields. To update one setting,
		// change its field and save everything.
		pref.putString(KEY_PS_SETTINGS_SCAN_RESOLUTION, scanResolutionType);
		pref.putString(KEY_PS_SETTINGS_IMAGE_QUALITY, imageQuality);
		pref.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, defaultDocumentName);
		pref.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, defaultDocumentNameDate);
		pref.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, defaultDocumentNameTime);
		pref.putInt(KEY_PS_SETTINGS_DOCUMENT_SORT_BY, documentSortBy.ordinal());
		pref.putBoolean(KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, enhanceInAutoProcessDocument);
		pref.putInt(KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID, defaultPDFpaperSizeID);
		pref.putInt(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, defaultDocumentEnhanceType.ordinal());
		pref.putInt(KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, defaultColorMode.ordinal());
		pref.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TYPE, defaultCameraType.ordinal());
		pref.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE, defaultCameraShotType.ordinal());
		pref.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE, defaultCameraTorchType.ordinal());
		pref.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE, defaultCameraFlashType.ordinal());
		pref.putString(KEY_PS_SETTINGS_EMAIL_TO, emailTo);
		pref.putString(KEY_PS_SETTINGS_EMAIL_CC, emailCc);
		pref.putString(KEY_PS_SETTINGS_EMAIL_BCC, emailBcc);
		pref.putString(KEY_PS_SETTINGS_EMAIL_SUBJECT, emailSubject);
		pref.putString(KEY_PS_SETTINGS_OCR_LANGUAGE, ocrLanguage);
		pref.putInt(KEY_PS_SETTINGS_SHARE_FILE_TYPE, defaultShareFileType.ordinal());
		pref.putInt(KEY_PS_SETTINGS_SHARE_FILE_SIZE, defaultShareFileSize.ordinal());
		pref.putString(KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER, pathForSaveToStorageFolder);
		pref.putBoolean(KEY_OVERWRITE_EXISTING_FILE, overwriteExistingFile);
		pref.putInt(KEY_IMAGE_PICKER_SORT_BY, defaultImagePickerSortBy.ordinal());
		// When installDate is null the key is not written, so any date stored earlier stays in the
		// store.
		if(installDate != null) {
			pref.putLong(KEY_PS_INSTALL_DATE, installDate.getTime());
		}
		pref.putBoolean(KEY_PS_PRO_VERSION, isPro);
		pref.putInt(KEY_BUG_COUNT, bugCount);
		pref.putBoolean(KEY_BUG1, bug1Fixed);
		// commit writes synchronously on the calling thread before returning.
		pref.commit();
	}

	public PSGlobal.PSScanResolutionType getScanResolution() {
		PSGlobal.PSScanResolutionType res;
		// Any failure falls back to medium. That covers text that is not a number, null, or an
		// index past the last constant; for example, "abc" gives kScanResolutionTypeMedium.
		try {
			res = PSGlobal.PSScanResolutionType.values()[Integer.parseInt(scanResolutionType)];
		} catch(Exception ex) {
			res = PSGlobal.PSScanResolutionType.kScanResolutionTypeMedium;
		}
		return res;
	}
	
	public PSGlobal.PSImageQuality getImageQuality() {
		PSGlobal.PSImageQuality res;
		// Same parse-with-fallback pattern as getScanResolution, defaulting to
		// kImageQualityMedium.
		try {
			res = PSGlobal.PSImageQuality.values()[Integer.parseInt(imageQuality)];
		} catch(Exception ex) {
			res = PSGlobal.PSImageQuality.kImageQualityMedium;
		}
		return res;
	}

	public int getImageQualityValue()
	{
		// Medium gives 80 and every other constant gives 100. Because of the getter's fallback,
		// unparsable imageQuality text also ends up as 80.
		PSGlobal.PSImageQuality imageQuality = getImageQuality();
		int qualityVal = 100;
		if(imageQuality == PSGlobal.PSImageQuality.kImageQualityMedium) {
			qualityVal = 80;
		}
		return qualityVal;
	}

	public boolean showPath() {
		// Always false, whatever is stored.
		return false;
	}

	public boolean isProVersion() {
		// Returns the field as loaded or as last set by a caller; it reads no preferences itself.
		return isPro;
	}
}
