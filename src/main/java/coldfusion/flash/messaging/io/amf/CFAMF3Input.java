package coldfusion.flash.messaging.io.amf;

import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.runtime.Struct;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.xml.XmlNodeList;

import flex.messaging.MessageException;
import flex.messaging.io.AbstractProxy;
import flex.messaging.io.ArrayCollection;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.ObjectProxy;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.UnknownTypeException;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.TraitsInfo;
import flex.messaging.messages.AbstractMessage;
import flex.messaging.util.ClassUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Overridden Amf3Input such that arrays are returned as coldfusion.runtime.Array
 * and typed objects that are not instantiated are returned as coldfusion.runtime.Struct
 */
public class CFAMF3Input extends Amf3Input
{
	public static final String REMOTEMESSAGE_CLASS = "flex.messaging.messages.RemotingMessage";
	public static final String ASYNCMESSAGE_CLASS  = "flex.messaging.messages.AsyncMessage";
	public static Class dataMessageClass = null;
	/**
	 * DataMessage is optional. When it cannot be loaded, dataMessageClass stays null and the body
	 * check only matches RemotingMessage and AsyncMessage.
	 */
	static
	{
		try
		{
			dataMessageClass = CFAMF3Input.class.getClassLoader().loadClass("flex.data.messages.DataMessage");
		}
		catch (ClassNotFoundException e)
		{
			// DataMessage is not available, leave it null
		}
	}

	public CFAMF3Input(SerializationContext context)
	{
		super(context);
	}
	
	
	/**
	 * Read an object from the input stream, the first byte should be a valid type marker
	 */
	public Object cfreadObject() throws ClassNotFoundException, IOException
	{
		int type = in.readByte();
		
		return cfreadObjectValue(type);
	}
	
	/**
	 * Read the body part , i.e if it is Array , then do cfreadJavaArray()
	 */
	public Object cfreadBodyAsJavaArray() throws ClassNotFoundException, IOException
	{
		int type = in.readByte();
		
		return cfreadBodyAsJavaArray(type);
	}
	
	/**
	 * Only an array at this top level becomes a Java array. Arrays nested inside it are read
	 * through cfreadObject and become coldfusion.runtime.Array.
	 */
	protected Object cfreadBodyAsJavaArray( int type )throws ClassNotFoundException, IOException
	{
		if(type == kArrayType)
        {
            return cfreadJavaArray();
        }
		else
		{
			Object obj = cfreadObjectValue(type);
			// A null body is returned as EMPTY_STRING_FOR_NULL, so the caller never receives null.
			return (obj == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : obj ;
		}
	}

	/**
	 * Read an object from the input stream given a type marker, returning it as a Java Object
	 */
	protected Object cfreadObjectValue(int type) throws ClassNotFoundException, IOException
	{
		Object value = null;

		switch (type)
		{
			// Undefined and null both yield null.
			case kUndefinedType :
				if (isDebug)
					trace.writeUndefined();
			break;

			case kNullType :
				if (isDebug)
					trace.writeNull();
			break;

			case kFalseType :
				ClassUtil.validateCreation(Boolean.class);
				value = Boolean.FALSE;
				if (isDebug)
					trace.write(value);
			break;

			case kTrueType :
				ClassUtil.validateCreation(Boolean.class);
				value = Boolean.TRUE;
				if (isDebug)
					trace.write(value);
			break;

			case kIntegerType :
				ClassUtil.validateCreation(Integer.class);
				// readUInt29 yields 0 to 2^29-1, and the shift pair sign-extends bit 28. For
				// example 0x1FFFFFFF becomes -1, and 0x0FFFFFFF stays 268435455.
				int i = readUInt29();
				/**
				 * shifting left by 3 bits and then right by 3 bits to sign-extend the 29 bit value
				 */
				i = (i << 3) >> 3;
				value = new Integer(i);
				if (isDebug)
					trace.write(value);
			break;
			
			case kDoubleType :
				value = new Double(in.readDouble());
				if (isDebug)
					trace.write(value);
			break;

			case kStringType :
				ClassUtil.validateCreation(String.class);
				value = readString();
				if (isDebug)
					trace.writeString((String)value);
			break;

			case kXMLType :
			case kAvmPlusXmlType :
				value = cfreadXml();
			break;

			case kDateType :
				value = cfreadDate();
				if (isDebug)
					trace.write(value.toString());
			break;
			
			case kArrayType :
				value = cfreadArray();
			break;

			case kObjectType :
				value = readScriptObject();
			break;

			case kByteArrayType :
				value = readByteArray();
			break;

			// An unknown marker raises error 10301 carrying the marker value.
			default :
				UnknownTypeException ex = new UnknownTypeException();
				ex.setMessage(10301, new Object[] { new Integer(type) });
				throw ex;
		}

		return value;
	}

    /**
     * Read an object instance from the mark byte and input stream.
     * Returns:
     * - an object instance for a AMF Object message record read from the input stream
     **/
    protected Object readScriptObject()
        throws ClassNotFoundException, IOException
    {        
		// A low bit of 0 marks a back reference whose index is ref >> 1. For example, 6 refers to
		// table entry 3.
		int ref = readUInt29();

        // Check bit to see if this is a reference to a previous object
        if ((ref & 1) == 0)
        {
            return getObjectReference(ref >> 1);
        }

		TraitsInfo ti = readTraits(ref);

		String className = ti.getClassName();

		RemotingContext rContext = RemotingContext.getCurrent();
		
		// Once a message is being read, nested objects keep Java types instead of becoming Struct
		// or CaseInsensitiveMap.
		if( rContext.isMessage() )
		{
			//now get the body as an object ..either Array or Other object and convert them atleast
			return readScriptObjectInternal(ti);			
		}
		else if( checkIfMessage(className) )
		{
			// a message class (AbstractMessage or any subclass) turns the switch on,
			// then we expect the body to be JAVA ARRAY ...adding this in context for unmarshalling method to consume 
			rContext.setMessage(true);
			return readScriptObjectInternal(ti);
		}
		
		return cfreadScriptObject(ti);
    }
    
    private boolean checkIfMessage(String className)
    {
    	// Only names starting with "flex" are looked up, so other type names never trigger class
    	// resolution here.
    	if(className!=null && className.startsWith("flex"))
        {
        	Class desiredClass = AbstractProxy.getClassFromClassName( className );
        	
        	return AbstractMessage.class.isAssignableFrom( desiredClass );
        }
    	return false;
    }
    
    protected Object getInstantiatedObject(String className, PropertyProxy proxy)
    {
    	Class<?> desiredClass = null;
        
        try
        {
        	desiredClass = AbstractProxy.getClassFromClassName(className);
        }
        catch(MessageException me)
        {
            // The fallback applies only when the class is unavailable and
            // createASObjectForMissingType is set. Every other MessageException is rethrown.
            if (me.getCode().startsWith("Server.ResourceUnavailable") && context.createASObjectForMissingType)
            {
            	// lets just override the ASObject over the class returned
            	proxy = PropertyProxyRegistry.getRegistry().getProxyAndRegister(desiredClass);
            	Object object = null;
            	if (proxy == null)
		        {
		        	object = ClassUtil.createDefaultInstance(ASObject.class, null, true);
		        	((ASObject)object).setType(className);
		        }
		        else
		        {
		        	object = proxy.createInstance(className);
		        }
	            return object;
            }
            else
            {
            	throw me;
            }
        }
        
        proxy = PropertyProxyRegistry.getRegistry().getProxyAndRegister(desiredClass);			
        return (proxy == null) ? ClassUtil.createDefaultInstance(desiredClass,null, true) : proxy.createInstance(className);
    }
    
    protected Object readScriptObjectInternal(TraitsInfo ti) throws ClassNotFoundException, IOException
    {
    	Object object;
        String className = ti.getClassName();
		boolean externalizable = ti.isExternalizable();
		PropertyProxy proxy = null;
		Class desiredClass = null;        

		String aliasedClass = ClassAliasRegistry.getRegistry().getClassName(className);
		
        // lets check if there exist an alias for this to java
		if (aliasedClass != null)
		{
			className = aliasedClass; // Use alias
        }
        
        if ((className == null) || (className.length() == 0))
        {
            // create class ASObject if no type information is provided
            object = ClassUtil.createDefaultInstance(ASObject.class, null, true);
        }
        else // type present
        {
				// A name starting with ">" is not instantiated. It is kept only as a type label.
				if (className.startsWith(">"))
				{
					// strongly typed is not supported, let it works like typeless object
					object = ClassUtil.createDefaultInstance(ASObject.class, null, true);
					((ASObject)object).setType(className);
				}
				else if( (!context.instantiateTypes) && (!className.startsWith("flex.")) )
				{
						object = ClassUtil.createDefaultInstance(ASObject.class, null, true);
						((ASObject)object).setType(className);
				}
				else
				{
	                // if its a flex message or instantiateTypes is true, lets see now can be instantiate or Not
	                desiredClass = CFAMF0Input.getClassFromClassName( className , context.createASObjectForMissingType); 
					// The class looked up above is kept only for the body check below. The
					// instance itself is created from className.
					object = getInstantiatedObject(className, proxy);
				}
        }
        
        if (proxy == null)
            proxy = PropertyProxyRegistry.getProxyAndRegister(object);
        
        // The object is registered before its properties are read, so a nested value that refers
        // back to this object resolves to the same instance.
        int objectId = objectTable.size();
		objectTable.add(object);

        if (externalizable)
        {
            readExternalizable(className, object);
        }
        else
        {
            if (isDebug)
                trace.startAMFObject(className, objectTable.size() - 1);

	        int len = ti.getProperties().size();
            for (int i = 0; i < len; i++)
            {
                String propName = ti.getProperty(i);
                if (isDebug)
					trace.namedElement(propName);
                	
		        Object value;
		        RemotingContext rContext = RemotingContext.getCurrent();
		        
				if( rContext.isMessage() )
				{
			        // Only the body of a DataMessage (or any subclass), or of an exact
			        // RemotingMessage or AsyncMessage, is read as a Java array. The message flag
			        // is cleared for that read so that objects nested in the body go through the
			        // ColdFusion conversion path, and it is set again afterwards.
			        if( (propName!=null) && (propName.equalsIgnoreCase("body")) &&  (desiredClass!=null) && ( 
			        		( (dataMessageClass!=null) && ( dataMessageClass.isAssignableFrom(desiredClass)) ) ||
			        		(REMOTEMESSAGE_CLASS.equals(desiredClass.getName())) ||
			        		(ASYNCMESSAGE_CLASS.equals(desiredClass.getName()))))
			        {
			        	//do not propagate the "message" flag .... means switch off intercept for this call
				        rContext.setMessage(false);
				        value = cfreadBodyAsJavaArray();
				        rContext.setMessage(true);
			        }
			        else
			        	value  = readObject();
		        }
		        else
		        	value  = readObject();
                    
		        proxy.setValue(object, propName, value);
            }

			if (ti.isDynamic())
            {
                String name;
			    // Dynamic members end at the first empty name.
			    while ((name = readString()) != null && name.length() != 0)
                {
                    if (isDebug)
                        trace.namedElement(name);
                    	
                    Object value;
                    RemotingContext rContext = RemotingContext.getCurrent();

                	if( rContext.isMessage() )
    				{
                	    if( (name!=null) && (name.equalsIgnoreCase("body")) &&  (desiredClass!=null) && ( 
                	    		( (dataMessageClass!=null) && ( dataMessageClass.isAssignableFrom(desiredClass)) ) ||
                	    		(REMOTEMESSAGE_CLASS.equals(desiredClass.getName())) ||
                	    		(ASYNCMESSAGE_CLASS.equals(desiredClass.getName()))))
                	    {
                    	//do not propagate the "message" flag .... means switch off intercept for this call
        		        rContext.setMessage(false);
        		        value = cfreadBodyAsJavaArray();
        		        rContext.setMessage(true);
                	    }
                	    else
                	    	value  = readObject();
                    }
                    else
                    {
                    	value  = readObject();
                    }
                        
                    proxy.setValue(object, name, value);
                }
            }
        }
        if (isDebug)
            trace.endAMFObject();

        // instanceComplete may return a replacement. Its table slot is updated so that later
        // references get the replacement, but references resolved while the properties were being
        // read still point to the original.
        Object newObj = proxy.instanceComplete(object);
        if (newObj != object)
        {
            objectTable.set(objectId, newObj);
            object = newObj;
        }

        return object;                                    
	}
	
    protected Object cfreadScriptObject(TraitsInfo ti) throws ClassNotFoundException, IOException
	{
        Object object = null;
        String className = ti.getClassName();
		boolean externalizable = ti.isExternalizable();
		PropertyProxy proxy = null;
        
		String aliasedClass = ClassAliasRegistry.getRegistry().getClassName(className);
		
        // lets check if there exist an alias for this to java
		if (aliasedClass != null)
		{
			className = aliasedClass; // Use alias
        }
        
        if ((className == null) || (className.length() == 0))
        {
            // create a case insensitive map if no type information is provided
        	object = new CaseInsensitiveMap();
        }
        else // type present
        {
				if (className.startsWith(">"))
				{
					// strongly typed is not supported, let it works like typeless object
					object = new Struct();
					
					((Struct)object).put("__type__", className);
				}
				else if( (!context.instantiateTypes) && (!className.startsWith("flex.")) )
				{
						// The type name is kept under "__type__" so that it survives the
						// conversion to a Struct.
						object = new Struct();
						
						((Struct)object).put("__type__", className);
				}
				else
				{
					Class desiredClass;
					// With instantiateTypes on, only flex classes are resolved. Any other type
					// name is still built through the ASObject proxy.
					if(className.startsWith("flex."))
	                {	                
	                	desiredClass = CFAMF0Input.getClassFromClassName( className , context.createASObjectForMissingType);
					}
	                else
	                {
	                	desiredClass = ASObject.class;
	                }
	                
					proxy = PropertyProxyRegistry.getRegistry().getProxyAndRegister(desiredClass);
					
					if (proxy == null)
			        {
			        	object = ClassUtil.createDefaultInstance(desiredClass, null);
			        }
			        else
			        {
			        	object = proxy.createInstance(className);
			        }
				}
        }
        
        if (proxy == null)
            proxy = PropertyProxyRegistry.getProxyAndRegister(object);
        
        int objectId = objectTable.size();
		objectTable.add(object);
		
		if (externalizable)
        {
            readExternalizable(className, object);
        }
        else
        {
            if (isDebug)
                trace.startAMFObject(className, objectTable.size() - 1);

	        int len = ti.getProperties().size();
            for (int i = 0; i < len; i++)
            {
                String propName = ti.getProperty(i);
                if (isDebug)
					trace.namedElement(propName);
                // Values are read with cfreadObject rather than readObject, so nested arrays,
                // dates, XML and untyped objects are also converted.
                final Object value  = cfreadObject();
                proxy.setValue(object, propName, value);
            }

			if (ti.isDynamic())
            {
                String name;
			    while ((name = readString()) != null && name.length() != 0)
                {
                    if (isDebug)
                        trace.namedElement(name);
                    final Object value  = cfreadObject();
                    proxy.setValue(object, name, value);
                }
            }
        }
        if (isDebug)
            trace.endAMFObject();

        Object newObj = null;
        
        // ArrayCollection and ObjectProxy skip instanceComplete. They are replaced by the
        // translated array or Struct, which also takes over their table slot.
        if( object instanceof ArrayCollection )
		{
        	newObj = TranslationUtil.translate( ((List)object).toArray() );
		}
        else if( object instanceof ObjectProxy )
		{
        	newObj = TranslationUtil.translateToStruct( (Map)object ); 
		}
        else 
        {
        	newObj = proxy.instanceComplete(object);
        }
        
        if (newObj != object)
        {
            objectTable.set(objectId, newObj);
            object = newObj;
        }

        return object;
	}
	
    protected Date cfreadDate() throws IOException
    {
        int ref = readUInt29();

        // Check bit to see if this is a reference to a previous object
        if ((ref & 1) == 0)
            return (Date)getObjectReference(ref >> 1);

		// The date is sent as milliseconds in a double and truncated to long, so 1.5 becomes 1 ms.
		// It is added to the table only after it is read, because it has no nested values.
		long time = (long)in.readDouble();
		Date d = new Date(time);

		objectTable.add(d);

		if (isDebug)
			trace.write(d);

        return d;
    }
	
	// reads an array as a java Object[], List or HashMap
	protected Object cfreadJavaArray()
        throws ClassNotFoundException, IOException
    {                
		Object array = null;
		Map map = null;

		// Figure out if this will be a real array or a mixed array
		// (int) -> (array_length | 1)
        int ref = readUInt29();

        // Check bit to see if this is a reference to a previous object
        if ((ref & 1) == 0)
        {
            return getObjectReference(ref >> 1);
        }
        
        // For example, ref 7 gives a dense length of 3.
        int len = ref >> 1; // len holds the size of the dense portion of the array.
        
        // Read key-value pairs until hit empty key
		String name;
        // Associative entries come first and end at an empty name. The map is created and added to
        // the object table on the first key only, so the table index is taken before any dense
        // element is read.
        while ((name = readString()) != null && name.length() != 0)
        {
            if (map == null)
            {
				map = new HashMap();
				array = map;
            	objectTable.add(array);
				if (isDebug)
					trace.startECMAArray(objectTable.size() - 1);
            }

			Object value = cfreadObject();

			// A null value is never stored. It is replaced by EMPTY_STRING_FOR_NULL, as with every
			// element below.
			value = (value == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : value ;

            map.put(name, value);
        }

        if (map == null)
        {
			// With legacyCollection the dense part becomes an ArrayList, otherwise an Object[] of
			// exactly len slots.
			if( context.legacyCollection )
			{
				List list = new ArrayList(len);
				array = list;
				objectTable.add(array);

	            if (isDebug)
					trace.startAMFArray(objectTable.size() - 1);

				for (int i = 0; i < len; i++)
	            {
					if (isDebug)
						trace.arrayElement(i);

					Object item = cfreadObject();

					item = (item == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : item ;

					list.add(i, item);
				}
			}
			else
			{
				array = new Object[len];
				objectTable.add(array);
					                
	            if (isDebug)
					trace.startAMFArray(objectTable.size() - 1);
					                
				for (int i = 0; i < len; i++)
	            {
	                if (isDebug)
	                    trace.arrayElement(i);
					                    
	                Object item = cfreadObject();
					item = (item == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : item ;
					Array.set(array, i, item);
				}
			}
			
        }
        else // Some string keys were added
        { 
            for (int i = 0; i < len; i++)
            {
                if (isDebug)
                    trace.arrayElement(i);

                Object item = cfreadObject();
				item = (item == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : item ;
				// Dense elements go into the same map under keys "0", "1" and so on. A string key
				// with the same text read earlier is overwritten.
				map.put(Integer.toString(i), item);
            }
		}
        
        if (isDebug)
            trace.endAMFArray();

        return array;
    }
    
	protected Object cfreadArray()
        throws ClassNotFoundException, IOException
    {                
		Object array = null;
		Struct map = null;

		// Figure out if this will be a real array or a mixed array
		// (int) -> (array_length | 1)
        int ref = readUInt29();

        // Check bit to see if this is a reference to a previous object
        if ((ref & 1) == 0)
        {
            return getObjectReference(ref >> 1);
        }
        
        int len = ref >> 1; // len holds the size of the dense portion of the array.
        
        // Read key-value pairs until hit empty key
		String name;
        while ((name = readString()) != null && name.length() != 0)
        {
            if (map == null)
            {
				map = new Struct();
				array = map;
            	objectTable.add(array);
				if (isDebug)
					trace.startECMAArray(objectTable.size() - 1);
            }

			Object value = cfreadObject();

			value = (value == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : value ;

            map.put(name, value);
        }

        if (map == null)
        {
			// Elements are appended in stream order, so element i of the stream ends up at
			// position i + 1 of the ColdFusion array.
			coldfusion.runtime.Array cfArray = new coldfusion.runtime.Array(1, len);
			array = cfArray;
			
			objectTable.add(array);

            if (isDebug)
				trace.startAMFArray(objectTable.size() - 1);

			for (int i = 0; i < len; i++)
            {
				if (isDebug)
					trace.arrayElement(i);

				Object item = cfreadObject();

				item = (item == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : item ;

				cfArray.add(item);
			}
        }
        else // Some string keys were added
        { 
            for (int i = 0; i < len; i++)
            {
                if (isDebug)
                    trace.arrayElement(i);

                Object item = cfreadObject();
                
				item = (item == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL : item ;
				map.put(Integer.toString(i), item);
            }
		}
        
        if (isDebug)
            trace.endAMFArray();

        return array;
    }
    /**
     * Reads an XML value and returns it as a coldfusion.xml.XmlNodeList
     */
    protected Object cfreadXml() throws IOException
    {
        String xml = null;

        int ref = readUInt29();

        // Check bit to see if this is a reference to a previous object
        if ((ref & 1) == 0)
            xml = (String)getObjectReference(ref >> 1);
        else
        {
            int len = ref >> 1;
            // A zero length gives an empty string without reading any bytes.
            if (0 == len)
                xml = "";
            else
                xml = readUTF( len );

            // The XML text is cached, not the node list. Each back reference therefore builds a
            // new XmlNodeList from the same string.
            objectTable.add(xml);
            if (isDebug)
                trace.write(xml);
        }

        return new XmlNodeList((Document) stringToDocument(xml), true);
    }
    

}
