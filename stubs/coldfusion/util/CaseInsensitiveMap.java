// Stand-in for the host runtime's CaseInsensitiveMap, which can't be had here (see README).
package coldfusion.util;

import java.util.TreeMap;

/**
 * A map whose keys are found whatever their case; the first spelling of a key is kept
 */
public class CaseInsensitiveMap extends TreeMap<String, Object>
{
	public CaseInsensitiveMap()
	{
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
