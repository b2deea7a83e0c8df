package coldfusion.flash.messaging.io.amf;

import flex.messaging.MessageException;
import flex.messaging.io.AbstractProxy;
import flex.messaging.io.amf.ASObject;

/**
 * The AMF0 side of the readers: only the class lookup that CFAMF3Input shares
 */
public class CFAMF0Input
{
	/**
	 * The class for a type name; a missing class gives ASObject when createASObjectForMissingType is set
	 */
	public static Class getClassFromClassName(String className, boolean createASObjectForMissingType)
	{
		try
		{
			return AbstractProxy.getClassFromClassName(className);
		}
		catch (MessageException me)
		{
			// Only a missing class, when the flag is set, falls back to ASObject. Every other
			// failure is rethrown unchanged.
			if (me.getCode().startsWith("Server.ResourceUnavailable") && createASObjectForMissingType)
			{
				return ASObject.class;
			}
			throw me;
		}
	}
}
