/*
 * Turns dates, times, floats, byte counts and paper sizes into display strings, and parses floats
 * back. The relative date methods pick a form by checking today, then yesterday, then an earlier
 * calendar year, and otherwise fall back to a month-day form, each by comparing calendar fields in
 * the default time zone. The formatters are static and made once, and formatFloat reconfigures the
 * shared DecimalFormat on each call, so its last settings carry over to parseFloat.
 */
package com.elvotia.app.util;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.model.PSPaperSize;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatUtil {

	/**
	 * These patterns are built without a Locale, so month names follow the default locale when the
	 * class loads.
	 */
	static DateFormat dateTimeFormatter = null;
	static DateFormat dateTimeShortFormatter = null;
	static DateFormat dateFormatter = null;
	static DateFormat dateShortFormatter = null;
	static DateFormat timeFormatter = null;
	/**
	 * Default-locale DecimalFormat whose fraction digits and rounding mode are reset by every
	 * formatFloat call.
	 */
	static DecimalFormat decimalFormatter = null;
	
	static {
		
		dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd, HH:mm");
		dateTimeShortFormatter = new SimpleDateFormat("MMM-dd, HH:mm");
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		dateShortFormatter = new SimpleDateFormat("MMM-dd");
		timeFormatter = new SimpleDateFormat("HH:mm");
		decimalFormatter = new DecimalFormat();
		
	}
	
	
	public static String formatDateTime(Date date){
		
		if(isToday(date.getTime())){
			String dateStr = PSGlobal.PSLocalizedString(R.string.TODAY) + ", " + formatTime(date);
			return dateStr; 
		}
		else if(isYesterday(date.getTime())){
			String dateStr = PSGlobal.PSLocalizedString(R.string.YESTERDAY) + ", " + formatTime(date);
			return dateStr;
		}
		else if(isYearPass(date.getTime())){
			return dateTimeFormatter.format(date);
		}else{
			// Dates in a later year also land here, because isYearPass only reports an earlier
			// year.
			return dateTimeShortFormatter.format(date);	
		}
		
	}
	
	public static String formatDate(Date date){
		
		if(isToday(date.getTime())){
			String dateStr = PSGlobal.PSLocalizedString(R.string.TODAY);
			return dateStr;
		}
		else if(isYesterday(date.getTime())){
			String dateStr = PSGlobal.PSLocalizedString(R.string.YESTERDAY);
			return dateStr;
		}
		else if(isYearPass(date.getTime())){
			return dateFormatter.format(date);
		}else{
			return dateShortFormatter.format(date);	
		}
		
	}
	
	public static String formatTime(Date date){
		
		return timeFormatter.format(date);
		
	}
	
	/**
	 * formatDateTime using the given date format pattern
	 * @param date
	 * @param formatString
	 * @return
	 */
	public static String formatDateTime(Date date, String formatString){
		
		// A fresh formatter per call, so the shared static formatters are left untouched;
		// formatString takes SimpleDateFormat pattern letters.
		DateFormat dateTimeFormatter = new SimpleDateFormat(formatString);
		return dateTimeFormatter.format(date);
				
	}
	
	public static String formatFloat(float value, int flactionDigits, RoundingMode roundingMode){
		FormatUtil.decimalFormatter.setMaximumFractionDigits(flactionDigits);
		FormatUtil.decimalFormatter.setRoundingMode(roundingMode);
	    return decimalFormatter.format(value);
	}

	public static float parseFloat(String strFloat){
		
		float parseFloat = 0;
		if(decimalFormatter == null){
			decimalFormatter = new DecimalFormat();	
		}
		
		try{			
			// DecimalFormat.parse throws on null or unreadable input; any failure is logged and 0
			// is returned.
			parseFloat = decimalFormatter.parse(strFloat).floatValue();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return parseFloat;
		
	}
	

	String formatPaperSizeDesc(PSPaperSize paperSize){
				
		String paperSizeDesc = "";
		//Metric
		if("mm".equals(paperSize.unitDisplay)){
			// Uses 72 points and 25.4 mm per inch, so 595 pt gives 595 × 25.4 / 72 ≈ 209.9, shown
			// as "210mm".
			paperSizeDesc = FormatUtil.formatFloat(paperSize.widthInPoint * 25.4f / 72, 0, RoundingMode.HALF_UP) + "mm x " + FormatUtil.formatFloat(paperSize.heightInPoint * 25.4f / 72, 0, RoundingMode.HALF_UP) + "mm";
		}
		//Imperical: inch
		else if("in".equals(paperSize.unitDisplay)){
			// For example, 612 pt / 72 = 8.5, shown with at most two decimals as "8.5in".
			paperSizeDesc = FormatUtil.formatFloat(paperSize.widthInPoint / 72f, 2, RoundingMode.HALF_UP) + "in x " + FormatUtil.formatFloat(paperSize.heightInPoint / 72f, 2, RoundingMode.HALF_UP) + "in";
		}
		else{
			//Imperical: point
			paperSizeDesc = paperSize.widthInPoint + "pt x " + paperSize.heightInPoint + "pt";
		}
		
		return paperSizeDesc;
	}
	

	public static String formatPageSize(long sizeInbytes){
		
		String sizeStr = "";
		// 1 << 20 is 1048576 and 1 << 10 is 1024; CEILING rounds up, so 1536 bytes gives 1.5 and
		// shows "2 KB", while 1572864 bytes shows "1.5 MB".
		if(sizeInbytes >= (1 << 20)){
			float size = sizeInbytes / (float)(1 << 20);
			sizeStr = formatFloat(size, 2, RoundingMode.CEILING) + " MB";	
		}
		else if(sizeInbytes >= (1 << 10)){
			float size = sizeInbytes / (float)(1 << 10);
			sizeStr = formatFloat(size, 0, RoundingMode.CEILING) + " KB";
		}
		else{
			// Counts of 0 and 1 take the singular "Byte".
			sizeStr = formatFloat(sizeInbytes, 2, RoundingMode.CEILING) + (sizeInbytes <= 1 ? " Byte" : " Bytes");
		}
		
		return sizeStr;
		
	}
	
	
    public static boolean isToday(long date) {
        Calendar now = Calendar.getInstance();
        Calendar cdate = Calendar.getInstance();
        cdate.setTimeInMillis(date);
        return now.get(Calendar.YEAR) == cdate.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == cdate.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) == cdate.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isYesterday(long date) {
        Calendar now = Calendar.getInstance();
        Calendar cdate = Calendar.getInstance();
        cdate.setTimeInMillis(date);
        // Calendar.add rolls over month and year, so on the first of a month the last day of the
        // previous month is compared.
        now.add(Calendar.DATE,-1);
        return now.get(Calendar.YEAR) == cdate.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == cdate.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) == cdate.get(Calendar.DAY_OF_MONTH);
    }
    public static boolean isYearPass(long date) {
        Calendar now = Calendar.getInstance();
        Calendar cdate = Calendar.getInstance();
        cdate.setTimeInMillis(date);
        // Only the year field is compared, so a date in a later year returns false.
        return now.get(Calendar.YEAR) > cdate.get(Calendar.YEAR);
    }
    
}
