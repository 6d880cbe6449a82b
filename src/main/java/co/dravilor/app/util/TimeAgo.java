/*
 * Turns a Unix time given in seconds into an English "ago" phrase by subtracting it from the
 * current clock and testing units from largest to smallest.
 */
package co.dravilor.app.util;

public class TimeAgo {
	
	public static long SECOND=1000;
	public static long MINUTE=60*SECOND;
	public static long HOUR=60*MINUTE;
	public static long DAY=24*HOUR;
	/**
	 * A month is counted as 30 days and a year as 365 days, so 40 days gives "1 month ago".
	 */
	public static long MONTH=30*DAY;
	public static long YEAR=365*DAY;
	
	public static String fromPhpTime(long phptime){
		
		// Seconds are scaled to milliseconds to match currentTimeMillis.
		long timestamp=phptime*1000;
		
		long currenttime=System.currentTimeMillis();
		
		long diff=currenttime-timestamp;
		
		// Integer division picks the unit: a diff of 90,000,000 ms gives 0 years and 0 months but
		// 1 day, so "yesterday". Under one second, or a future time, falls through to "".
		if(diff/YEAR==1)
			return diff/YEAR+" year ago";
		else if(diff/YEAR>1)
			return diff/YEAR+" years ago";
		else if(diff/MONTH==1)
			return diff/MONTH+" month ago";
		else if(diff/MONTH>1)
			return diff/MONTH+" months ago";
		else if(diff/DAY==1)
			return "yesterday";
		else if(diff/DAY>1)
			return diff/DAY+" days ago";
		else if(diff/HOUR==1)
			return diff/HOUR+" hour ago";
		else if(diff/HOUR>1)
			return diff/HOUR+" hours ago";
		else if(diff/YEAR==1)
			return diff/YEAR+" year ago";
		else if(diff/YEAR>1)
			return diff/YEAR+" years ago";
		else if(diff/MINUTE==1)
			return diff/MINUTE+" minute ago";
		else if(diff/MINUTE>1)
			return diff/MINUTE+" minutes ago";
		else if(diff/SECOND==1)
			return diff/SECOND+" second ago";
		else if(diff/SECOND>1)
			return diff/SECOND+" seconds ago";
		else
			return "";
		
		
		
	}

}
