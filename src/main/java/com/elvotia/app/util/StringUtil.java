package com.elvotia.app.util;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;

import java.util.Date;

public class StringUtil {
	
	public static String trimString(String string) {
		// A null string throws here.
		return string.trim();
	}

	public static boolean isEmpty(String string) {
		return (string == null || string.trim().length() == 0);
	}
		
	
	// New document name:
	// name: prefix default document name
	// document date: prefix default document date
	// document time: prefix default document time 
	public static String defaultNewDocumentName(){
		
		return defaultNewDocumentName(new Date());
		
	}
	public static String defaultNewDocumentName(Date date){
		
		PSSettings settings = PSSettings.sharedInstance();
		String docname = settings.defaultDocumentName;
		if(isEmpty(docname)){
			docname = PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME);
		}

		// Default name format, date only, time only, datetime, no datetime 
		String pattern = settings.defaultDocumentNameDate + " " +  settings.defaultDocumentNameTime;
		// if date and time format are not empty
		if(isEmpty(pattern) == false){
			// The settings are used as a SimpleDateFormat pattern, so an invalid one throws.
			docname = docname + " " +  FormatUtil.formatDateTime(date, pattern);
		}		

		return docname;
		
	}
	
}
