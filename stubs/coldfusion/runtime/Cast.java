// Stand-in for the host runtime's Cast, which can't be had here (see README).
package coldfusion.runtime;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Conversions of the runtime's values
 */
public class Cast
{
	/**
	 * A date written in the default locale's long date and time format, to the whole second
	 */
	public static Date _Date(String value)
	{
		try
		{
			return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).parse(value);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Cannot convert \"" + value + "\" to a date", e);
		}
	}
}
