/*
 * Parses lecture schedule terms and expands them into concrete dates. A term starts with a type
 * letter ('s' for single, 'w' for weekly); a weekly term then has one digit for the rhythm in
 * weeks, followed by comma-separated weekday numbers from 1 (Monday) to 7. nextDateTimeOfLecture
 * and termToNextDate first normalize a start date, then let rhythmWeek pull it back onto a week of
 * the rhythm, ask termToDate for the dates of the weeks covered, and return the first date not
 * before the reference time. strtodate parses every stored date, in ISO or dotted day-first form,
 * with or without a time. The other helpers convert umlauts, build typed arrays, name weekdays and
 * test for numbers.
 */
package de.velbetia.wiso.utils;

import android.text.format.DateUtils;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public abstract class Utils {
	
	public static enum RepeatType { NONE, SINGLE, WEEKLY };

    /**
     * Capital and small umlauts both become lowercase pairs, so "Über" becomes "ueber".
     */
    public static String replaceSpecialCharacters(String text) {
    	return text.replaceAll("[Üü]", "ue").replaceAll("[Öö]", "oe").replaceAll("[Ää]", "ae").replaceAll("[ß]", "ss");
    }

    /**
     * Allocates an array of the runtime element type with exactly the collection's size, so
     * toArray fills that array instead of returning Object[].
     */
    public static<T> T[] collectionToArray(final Collection<T> collection, final Class<T> cls) {
    	return collection.toArray((T[])Array.newInstance(cls, collection.size()));
    }
    
    // d: 1 = Monday ... 7 = Sunday
    public static String shortDay(final int d) {
    	String result = "";
    	Application ctx = Application.getInstance();
		// Any d outside 1 to 7 falls through the switch, and the result stays an empty string.
		switch(d) {
		case 1:
			result = ctx.string(R.string.day_short_mon);
			break;
		case 2:
			result = ctx.string(R.string.day_short_tues);
			break;
		case 3:
			result = ctx.string(R.string.day_short_wed);
			break;
		case 4:
			result = ctx.string(R.string.day_short_thu);
			break;
		case 5:
			result = ctx.string(R.string.day_short_fri);
			break;
		case 6:
			result = ctx.string(R.string.day_short_sat);
			break;
		case 7:
			result = ctx.string(R.string.day_short_sun);
			break;
		}
		return result;
    }

    /**
     * Skips the two-character prefix and searches the comma-separated day list. For "w1 2,4" and d
     * = 4, the items " 2" and "4" are trimmed and parsed, and the second one matches. Terms of
     * three characters or fewer give false, and unparseable items are printed and skipped.
     */
    public static boolean termHasDay(String term, int d) {
    	boolean r = false;
    	if(term != null && term.length() > 3) {
    		String[] daysStr = term.substring(2).split(",");
    		for(String dStr : daysStr) {
    			try {
    				int dd = Integer.parseInt(dStr.trim());
    				if(d == dd) {
    					r = true;
    					break;
    				}
    			} catch(Exception e) {
    				System.out.println(e);
    			}
    		}
    	}
    	return r;
    }
    
    public static RepeatType termRepeatType(String term) {
    	RepeatType r = RepeatType.NONE;
    	if(term.startsWith("s"))
    		r = RepeatType.SINGLE;
    	else if(term.startsWith("w"))
    		r = RepeatType.WEEKLY;
    	return r;
    }
    
    /**
     * Uses Calendar numbering, Sunday = 1 to Saturday = 7, which differs from the Monday = 1
     * numbering of terms and shortDay. A null date means now.
     */
    public static int dayOfWeek(Date d) {
    	Calendar cal = Calendar.getInstance();
    	if(d != null)
    		cal.setTime(d);
    	return cal.get(Calendar.DAY_OF_WEEK);
    }
    
    public static Date nextDateTimeOfLecture(Storage.Entity lecture) { return Utils.nextDateTimeOfLecture(lecture, null); }
    public static Date nextDateTimeOfLecture(Storage.Entity lecture, Date today) {
    	if(today == null)
    		today = new Date();

    	String repeat = lecture.get("repeat").string(null);
    	String startdate = lecture.get("startdate").string(null);
    	String starttime = lecture.get("starttime").string(null);
    	String enddate = lecture.get("enddate").string(null);
    	String endtime = lecture.get("endtime").string(null);
    	String exclude = lecture.get("exclude").string(null);
    	
    	boolean fixedDate = false;
    	// A leading 'f' marks the start as fixed: it is parsed without the marker and is never
    	// moved forward to today.
    	if(startdate!=null&&startdate.startsWith("f"))
    		fixedDate = true;

    	Date startDateTime = Utils.strtodate((fixedDate)?(startdate.substring(1)):(startdate), starttime);
    	Date endDateTime = Utils.strtodate(enddate, endtime);

    	// Single terms return the stored start as it is, even when it is past or null.
    	if(repeat != null && repeat.startsWith("s"))
    		return startDateTime;

    	if(startDateTime == null)
    		startDateTime = today;
    	// The start is kept before it moves, so rhythmWeek can count weeks from the original
    	// start.
    	Date firstDateTime = startDateTime;

    	boolean getNextDateTime = false;
    	if(fixedDate) {
    	} else if(startDateTime.getTime() < today.getTime())
    		getNextDateTime = true;

    	if(getNextDateTime) {
    		long todayTime = today.getTime();
    		long startTime = startDateTime.getTime();
    		// Moves the start forward by whole days to its time of day on the first day at or
    		// after today. With a start 2 days 3 hours in the past, daysDiff is 2, which still
    		// leaves the start 3 hours early, so one more day is added.
    		long untilTime = todayTime - startTime;

    		long daysDiff = (untilTime / DateUtils.DAY_IN_MILLIS);

    		startTime += daysDiff * DateUtils.DAY_IN_MILLIS;

    		if(startTime < todayTime)
    			startTime += DateUtils.DAY_IN_MILLIS;
    		startDateTime = new Date(startTime);
    	}

    	// With weeks = 1, termToDate covers the rhythm week holding the moved start and the next
    	// rhythm week. Generated dates keep the start's time of day, because termToDate shifts
    	// only whole days.
    	Date[] dates = Utils.termToDate(repeat, rhythmWeek(repeat, firstDateTime, startDateTime), enddate, exclude, 0, 1);
    	if(dates == null || dates.length <= 0)
    		return null;
    	
    	for(int i = 0; i < dates.length; i++) {
    		Date t = dates[i];
    		if(t.getTime()>=startDateTime.getTime())
    			return t;
    	}

    	return null;
    }
 
    /**
     * Works on dates without a time. A past start that is not fixed is replaced by the current
     * moment, and diffTime pushes back the earliest allowed result. Single terms ignore diffTime.
     */
    public static Date termToNextDate(String repeat, String startdate, String enddate, String exclude, long diffTime) {
    	Date today = new Date();
    	
    	boolean fixedDate = false;
    	if(startdate!=null&&startdate.startsWith("f"))
    		fixedDate = true;

    	Date startDate = Utils.strtodate((fixedDate)?(startdate.substring(1)):(startdate));
    	
    	if(repeat != null && repeat.startsWith("s")) {
    		return Utils.strtodate((fixedDate)?(startdate.substring(1)):(startdate));
    	}

    	if(startDate == null)
    		startDate = today;
    	Date firstDate = startDate;
    	
    	if(fixedDate) {
    	} else if(startDate.getTime() < today.getTime())
    		startDate = today;

    	Date fromDate = new Date(startDate.getTime() + diffTime);
    	
    	Date[] dates = Utils.termToDate(repeat, rhythmWeek(repeat, firstDate, fromDate), enddate, exclude, diffTime, 1);
    	if(dates == null || dates.length <= 0)
    		return null;
    	
    	for(int i = 0; i < dates.length; i++) {
    		Date t = dates[i];
    		if(t.getTime() >= fromDate.getTime())
    			return t;
    	}

    	return null;
    }
    
    // from, moved back to the last week of the rhythm (every n weeks from the week of start) up to its own week
    private static Date rhythmWeek(String repeat, Date start, Date from) {
    	if(repeat == null || !repeat.startsWith("w"))
    		return from;
    	SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    	// Counts the whole days between the calendar days of from and start, rounded so that a day
    	// stretched or shortened by a clock change still counts as one.
    	long days = Math.round((Utils.strtodate(dayFormat.format(from)).getTime() - Utils.strtodate(dayFormat.format(start)).getTime()) / (24.0 * 60 * 60 * 1000));
    	Calendar c = Calendar.getInstance();
    	c.setTime(from);
    	// (dayOfWeek + 5) % 7 is start's offset from its Monday (0 for Monday, 6 for Sunday), so
    	// the sum divided by 7 counts the weeks since start's week. That count modulo the rhythm
    	// is how many weeks from moves back. Example: rhythm 2, start on a Wednesday, from on the
    	// next week's Thursday gives 8 days plus offset 2, then 10 / 7 = 1 and 1 % 2 = 1, so from
    	// moves back 7 days. Math.max keeps a rhythm digit of 0 from dividing by zero.
    	c.add(Calendar.DATE, -7 * (int)((days + (Utils.dayOfWeek(start) + 5) % 7) / 7 % Math.max(1, Integer.valueOf(repeat.substring(1, 2)))));
    	return c.getTime();
    }

    public static Date[] termToDate(String repeat, final Date startDate, String enddate, String exclude, long diffTime, int weeks) {
    	Vector<Date> dates = new Vector<Date>();
    	Vector<Date> excldates = new Vector<Date>();
    	// A zero or negative week count falls back to 10.
    	if(weeks <= 0)
    		weeks = 10;

    	Date enddateDate = Utils.strtodate(enddate);
    	// enddateTs stays 0 when no end date parses, and 0 means unlimited in the checks below.
    	long enddateTs = 0;
    	if(enddateDate != null) {
    		// the last moment of the end day
    		Calendar endDay = Calendar.getInstance();
    		endDay.setTime(enddateDate);
    		endDay.add(Calendar.DATE, 1);
			enddateTs = endDay.getTimeInMillis() - 1;
    	}
		
    	Date startdateDate = startDate;
    	if(startdateDate == null)
    		startdateDate = new Date();

    	if(exclude == null)
    		exclude = "";

    	// Only the items that strtodate can parse become exclusions.
    	String[] excldateStr = exclude.split(",");
    	for(int i = 0; i < excldateStr.length; i++) {
    		Date cd = Utils.strtodate(excldateStr[i]);
    		if(cd != null)
    			excldates.add(cd);
    	}
    	
    	if(repeat != null && repeat.startsWith("w")) {
    		// The character after 'w' is the rhythm in weeks, and the rest is the day list; "w2
    		// 1,3" means Monday and Wednesday every second week.
    		int diffWeeks = Integer.valueOf(repeat.substring(1,2));
    		String ds = repeat.substring(2).trim();
    		
    		String[] dsStr = ds.split(",");
	    	int[] dsArr = new int[dsStr.length];
	    	for(int i = 0; i < dsArr.length; i++) {
	    		try {
	    			// Modulo 8 keeps values between 0 and 7. An unparseable item stays 0 and, like
	    			// a literal 0, ends the day list at that position.
	    			dsArr[i] = Integer.parseInt(dsStr[i].trim()) % 8;
	    		} catch(NumberFormatException e) {
	    		}
	    	}
	    	
	    	// Runs weeks + 1 times. Each pass walks back to the Monday of startdateDate's week,
	    	// keeping its time of day, and adds the day number minus one.
	    	for(int i = 0; i < weeks+1; i++) {
	    		Calendar day = Calendar.getInstance();
	    		day.setTime(startdateDate);
	    		while(day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
	    			day.add(Calendar.DATE, -1);
	    		}
	    		for(int j = 0; j < dsArr.length; j++) {
	    			if(dsArr[j] == 0)
	    				break;
	    			Calendar addDay = (Calendar)day.clone();
	    			addDay.add(Calendar.DATE, dsArr[j]-1);
			    	Date d = new Date(addDay.getTimeInMillis());
			    	// A day past the end date skips the rest of that week's day list.
			    	if(enddateTs!=0 && d.getTime() > enddateTs)
			    		break;
			    	
			    	boolean isExcluded = false;
			    	// exclude dates are days (midnight), d has a time of day
			    	Calendar midnight = (Calendar)addDay.clone();
			    	midnight.set(Calendar.HOUR_OF_DAY, 0);
			    	midnight.set(Calendar.MINUTE, 0);
			    	midnight.set(Calendar.SECOND, 0);
			    	midnight.set(Calendar.MILLISECOND, 0);
			    	for(Date cd : excldates) {
			    		if(cd.compareTo(midnight.getTime()) == 0) {
			    			isExcluded = true;
			    			break;
			    		}
			    	}
			    	
		    		if(!isExcluded)
		    			dates.add(d);
	    		}
	    		// Each later week is measured from the original startDate, (i + 1) rhythm steps
	    		// ahead, so the steps do not accumulate. The loop stops once a week start passes
	    		// the end date.
	    		Date newWeek = new Date(startDate.getTime() + (i + 1) * diffWeeks * DateUtils.WEEK_IN_MILLIS);
	    		startdateDate = newWeek;
				if(enddateTs!=0 && newWeek.getTime() > enddateTs)
					break;
	    	}
    	} else if(repeat != null && repeat.startsWith("s1")) {
    		// An 's1' term produces only startDate.
    		dates.add(startDate);
    	}

    	// Returns null instead of an empty array when no date was generated.
    	if(dates.size() == 0)
    		return null;
    	
		return Utils.collectionToArray(dates, Date.class);
    }

    public static Date strtodate(String datestr) { return Utils.strtodate(datestr, null); }
    /**
     * Tries the ISO date-time form first, then the dotted day-first form. If there is no time, or
     * neither form parses, the date alone is tried in both forms, which gives midnight in the
     * default time zone. Any failure, including a null datestr, leaves null.
     */
    public static Date strtodate(String datestr, String timestr){
    	Date d = null;
    	if(timestr != null) {
	    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	    	try {
		    	d = formatter.parse(datestr + " " + timestr);
		    	
	    	} catch(Exception e){
	    	}

			if(d == null) {
				formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
		    	try {
			    	d = formatter.parse(datestr + " " + timestr);
		    	} catch(Exception e){
		    	}
			}
    	}
    	
		if(d == null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    	try {
		    	d = formatter.parse(datestr);
	    	} catch(Exception e){
	    	}
		}

		if(d == null) {
	    	SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	    	try {
		    	d = formatter.parse(datestr);
	    	} catch(Exception e){
	    	}
    	}
		
    	return d;
    }
	
	/**
	 * Anything that Double.parseDouble accepts counts as numeric, except NaN. A
	 * NumberFormatException gives false.
	 */
	public static boolean isNumeric(String str) {
		try {
		    double d = Double.parseDouble(str);
		    if(d!=d) return false; // NaN
		} catch(NumberFormatException nfe) {
		    return false;
		}
		return true;
	}
	
}
