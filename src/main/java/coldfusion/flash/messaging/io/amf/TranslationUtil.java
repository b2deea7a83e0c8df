package coldfusion.flash.messaging.io.amf;

import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * Turns the collections that arrive from the client into the runtime's types
 */
public class TranslationUtil
{
	/**
	 * The items of an ArrayCollection as a one-dimensional runtime array, a null item as an empty string
	 */
	public static coldfusion.runtime.Array translate(Object[] items)
	{
		// The 1 is the dimension. Sizing the capacity to the item count means the adds never grow
		// the list.
		coldfusion.runtime.Array array = new coldfusion.runtime.Array(1, items.length);
		for (int i = 0; i < items.length; i++)
		{
			// For example, items { "a", null } give the array ["a", ""].
			array.add((items[i] == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : items[i]);
		}
		return array;
	}

	/**
	 * The entries of an ObjectProxy as a Struct
	 */
	public static Struct translateToStruct(Map map)
	{
		Struct struct = new Struct();
		struct.putAll(map);
		return struct;
	}
}
