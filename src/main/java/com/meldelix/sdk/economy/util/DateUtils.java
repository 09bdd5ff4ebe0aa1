package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.EconomyManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates as the economy server writes them ("2015-03-01T12:00:00Z", with or without
 * milliseconds and with "Z" or an offset).
 */
public class DateUtils {
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * The longer forms must come first. parse(String) ignores trailing text, so a shorter pattern
	 * would accept "…:00.123Z" and silently drop the milliseconds and offset. The last two forms
	 * have no zone and are read as UTC.
	 */
	private static final String[] PARSE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss"
	};

	private DateUtils() {
	}

	/**
	 * A new formatter is made per call because SimpleDateFormat keeps state and is not
	 * thread-safe. Non-lenient parsing rejects out-of-range fields such as month 13.
	 */
	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	/**
	 * @return the date, or null when the text is null, empty or no ISO 8601 date
	 */
	public static Date dateFromISO8601(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		for (String pattern : PARSE_FORMATS) {
			try {
				return utcFormat(pattern).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/**
	 * @return the date in UTC, or null for a null date
	 */
	public static String dateToISO8601(Date date) {
		// The output never has milliseconds. For example, 12:00:00.750 UTC becomes "…T12:00:00Z",
		// so a round trip loses the milliseconds.
		return date == null ? null : utcFormat(FORMAT).format(date);
	}

	public static String currentDateStringInISO8601() {
		return dateToISO8601(new Date());
	}

	/**
	 * @return the server's current time (the device clock corrected by the last known offset)
	 */
	public static String getServerTimeString() {
		return dateToISO8601(EconomyManager.getSharedManager().getServerTime());
	}
}
