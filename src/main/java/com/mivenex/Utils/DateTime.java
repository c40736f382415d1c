/*
 * Converts between epoch timestamps and text. Most helpers accept seconds or milliseconds and tell
 * them apart by magnitude, multiplying small values by 1000. format(long, String, int) builds the
 * result one pattern letter at a time from a Calendar and can append a rolling sequence number
 * kept in a shared static counter.
 */
package com.mivenex.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTime
{
	public static final long secOfDay = 24 * 60 * 60;
	static public int timezone()
	{
		TimeZone tz = TimeZone.getDefault();
		// Raw offset from UTC in seconds, without daylight-saving adjustment.
		return tz.getRawOffset()/1000;
	}
	public static long parser(String date, String DATE_FORMAT)
	{
		SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT);
		try
		{
			// Returns epoch seconds, or 0 when the text does not match the pattern.
			return sf.parse(date).getTime()/1000;

		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	//输入单位为秒或毫秒
	public static String fomatDate(long time, String DATE_FORMAT)
	{
		// Values below 100000000000 are taken as seconds, e.g. 1500 becomes 1500000 ms.
		if (time < 100000000000l)
			time = time * 1000;
		SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT);
		return sf.format(new Date(time));
	}

	//输入单位为秒或毫秒
	public static String fomatGmtDate(long time, String DATE_FORMAT)
	{
		if (time < 100000000000l)
			time = time * 1000;
		SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT);
		return sf.format(new Date(time));
	}

	//输入单位为秒或毫秒
	public static String fomatExpire(String expTime, String DATE_FORMAT)
	{
		// A 10-digit string is seconds and a 13-digit one milliseconds; any other length returns a
		// fixed text instead of a date.
		if (expTime.length() == 10)
			expTime += "000";
		else if (expTime.length() != 13)
			return "永不过期";
		SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT);
		return sf.format(new Date(Long.parseLong(expTime)));
	}

	public static String getCurDateTime()
	{
		// Formats the current time as yyyyMMdd using SimpleDateFormat's default time zone.
		return fomatGmtDate(System.currentTimeMillis(), "yyyyMMdd");
	}
	public static String format(String pat)
	{
		return format(System.currentTimeMillis(), pat, 0);
	}

	public static String format(String val, String pat, int tzoff)
	{
		try{
			// Any failure, including non-numeric text, yields an empty string.
			return format(Long.parseLong(val), pat, tzoff);
		}catch(Exception e){
			return "";
		}
	}

	public static long gsDateTimeSequence = 1;
	public static int gsTreeValDateTimeVal = 1;

	public static String format(long time, String pat, int tzoff)
	{
		char[] patarr = pat.toCharArray();
		int patlen = pat.length();

		long mStartTick = System.currentTimeMillis();

		// An empty pattern gives ""; then 0 gives "-", negatives give the Lang entry, values under
		// 999999999 give "----", and values under 9999999999 are taken as seconds.
		if (patlen==0)
			return "";
		if (time == 0){
			return "-";
		}else if (time < 0){
			return Lang.get("common.unit.date_unimlined");
		}else if (time < 999999999){
			return "----";
		}

		if (time < 9999999999l){
			time = time*1000;
		}
		Date date;
		date = new Date();
		// With tzoff -1 the local offset is removed, e.g. in UTC+8 getTimezoneOffset is -480, so 8
		// hours are subtracted and the local Calendar shows UTC fields; any other tzoff is added
		// as milliseconds.
		if (tzoff==-1)
			date.setTime(time + date.getTimezoneOffset()*60*1000L);
		else
			date.setTime(time + tzoff);

		Calendar calr = Calendar.getInstance();

		calr.setTime(date);

		String res = "";
		for(int i=0;i<patlen;i++)
		{
			switch(patarr[i]){
//			 * #s 秒，2 位数，00 - 59
//			 * #i 分，2 位数，00 - 59
//			 * #H #h 小时， 2 位数，00 - 23
//			 * #d #D 日， 2 位数，01 - 31
//			 * #m #M 月， 2 位数，01 - 12
//			 * #Y 年，4 位数
//			 * #y 年，2 位数
//			 * #u 毫秒，3 位数
//			 * #qN 序号，N 位
			case 'Y':if (true){
				// Each case ends in continue, so no case falls through; unmatched characters are
				// copied unchanged.
				res += String.format("%04d", calr.get(Calendar.YEAR));
				continue;
			}
			case 'u':if (true){
				res += String.format("%03d", calr.get(Calendar.MILLISECOND));
				continue;
			}
			case 'y':if (true){
				// The two-digit year is the year minus 2000.
				res += String.format("%02d", calr.get(Calendar.YEAR)-2000);
				continue;
			}
			case 's':if (true){
				res += String.format("%02d", calr.get(Calendar.SECOND));
				continue;
			}
			case 'i':if (true){
				res += String.format("%02d", calr.get(Calendar.MINUTE));
				continue;
			}
			case 'm':
			case 'M':if (true){
				res += String.format("%02d", calr.get(Calendar.MONTH)+1);
				continue;
			}
			case 'h':
			case 'H':if (true){
				res += String.format("%02d", calr.get(Calendar.HOUR_OF_DAY));
				continue;
			}
			case 'd':
			case 'D':if (true){
				res += String.format("%02d", calr.get(Calendar.DAY_OF_MONTH));
				continue;
			}
			case 'q':if (true){
				// The digit after q sets how many trailing digits of the zero-padded counter are
				// kept, e.g. counter 42 with "q3" gives "042"; a non-digit there drops both
				// characters.
				i++;
				// 最大为9位
				if (patarr[i]<'1'||patarr[i]>'9'){
					continue;
				}
				int cnt = patarr[i] - '0';
				res += String.format("%09d", gsDateTimeSequence++).substring(9-cnt);
				// The counter wraps to 1 after 999999999 so it never needs more than nine digits.
				if (gsDateTimeSequence>999999999)
					gsDateTimeSequence = 1;
				continue;
			}
			default:res += patarr[i];
			}
		}

		return res;
	}

}
