package coldfusion.flash.messaging.io;

/**
 * Property handling shared by the AMF readers
 */
public class ColdFusionPropertyProxy
{
	/**
	 * What a reader puts where an array item or a message body is null
	 */
	public static final String EMPTY_STRING_FOR_NULL = "";
}
