/*
 * Tests CFAMF3Input by encoding values with Amf3Output, or building bytes by hand, then reading
 * them back and checking the runtime types they become. Tests change settings on the thread's
 * SerializationContext and reading a message sets the thread's RemotingContext flag, so reset
 * clears both before every test. Encoding happens before any setting changes, so only the read
 * sees the altered context.
 */
package coldfusion.flash.messaging.io.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.runtime.Struct;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.xml.XmlNodeList;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.ObjectProxy;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.UnknownTypeException;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class CFAMF3InputTest
{
	@Before
	public void reset()
	{
		// Drops the thread's serialization objects so context settings one test changes do not
		// carry into the next.
		SerializationContext.clearThreadLocalObjects();
		// Reading a message sets this flag, as readsClientMessageWithJavaBody checks, so it must
		// start false.
		RemotingContext.getCurrent().setMessage(false);
	}

	/**
	 * Writes the values back to back into one byte array, so a single reader returns them in the
	 * same order.
	 */
	private static byte[] amf(Object... values) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Amf3Output out = new Amf3Output(SerializationContext.getSerializationContext());
		out.setOutputStream(bytes);
		for (Object value : values)
		{
			out.writeObject(value);
		}
		return bytes.toByteArray();
	}

	/**
	 * Takes the thread's context at creation, so settings made between amf() and reader() apply to
	 * reading only.
	 */
	private static CFAMF3Input reader(byte[] data)
	{
		CFAMF3Input in = new CFAMF3Input(SerializationContext.getSerializationContext());
		in.setInputStream(new ByteArrayInputStream(data));
		return in;
	}

	/**
	 * Each int keeps only its low 8 bits, so values above 0x7F can be written without casts.
	 */
	private static byte[] bytes(int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
		{
			data[i] = (byte) values[i];
		}
		return data;
	}

	@Test
	public void readsValuesAsRuntimeTypes() throws Exception
	{
		ASObject anonymous = new ASObject();
		anonymous.put("Name", "Ann");
		CFAMF3Input in = reader(amf(new Object[] { "a", null }, anonymous, "text", 1.5));

		Object array = in.cfreadObject();
		assertEquals(coldfusion.runtime.Array.class, array.getClass());
		// The null item comes back as an empty string, and an Array equals a plain list of the
		// same items because it is a list.
		assertEquals(Arrays.asList("a", ""), array);
		Object map = in.cfreadObject();
		assertEquals(CaseInsensitiveMap.class, map.getClass());
		// The anonymous object becomes a case-insensitive map, so "Name" is found as "NAME".
		assertEquals("Ann", ((Map) map).get("NAME"));
		assertEquals("text", in.cfreadObject());
		assertEquals(1.5, in.cfreadObject());
	}

	@Test
	public void readsBodyAsJavaArray() throws Exception
	{
		// The cast to Object keeps varargs from spreading the array, so the whole array is written
		// as one value.
		Object body = reader(amf((Object) new Object[] { new Object[] { "x" }, null })).cfreadBodyAsJavaArray();

		Object[] items = (Object[]) body;
		assertEquals(coldfusion.runtime.Array.class, items[0].getClass());
		assertEquals(Arrays.asList("x"), items[0]);
		assertEquals("", items[1]);
	}

	@Test
	public void readsClientMessageWithJavaBody() throws Exception
	{
		// The type name makes the reader build a RemotingMessage, whose body stays a Java array
		// with null turned into an empty string.
		ASObject message = new ASObject("flex.messaging.messages.RemotingMessage");
		message.put("destination", "orders");
		message.put("operation", "save");
		message.put("body", new Object[] { "a", null });

		Object read = reader(amf(message)).cfreadObject();

		RemotingMessage remoting = (RemotingMessage) read;
		assertEquals("save", remoting.getOperation());
		assertEquals("orders", remoting.getDestination());
		assertArrayEquals(new Object[] { "a", "" }, (Object[]) remoting.getBody());
		assertTrue(RemotingContext.getCurrent().isMessage());
	}

	@Test
	public void signExtendsNegativeIntegers() throws Exception
	{
		// The negative integer must come back as the Integer -5.
		assertEquals(-5, reader(amf(-5)).cfreadObject());
	}

	@Test
	public void readsMixedArrayAsStructOrHashMap() throws Exception
	{
		// a mixed array: one dense item (5) and the key "a" holding null
		byte[] mixed = bytes(0x09, 0x03, 0x03, 'a', 0x01, 0x01, 0x04, 0x05);
		// The null under "a" reads as an empty string and the dense item lands under the key "0".
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("a", "");
		expected.put("0", 5);

		Object struct = reader(mixed).cfreadObject();
		assertEquals(Struct.class, struct.getClass());
		assertEquals(expected, new HashMap<Object, Object>((Map) struct));
		// Read as a body, the mixed array still yields a map with the same entries rather than an
		// array.
		assertEquals(expected, reader(mixed).cfreadBodyAsJavaArray());
	}

	@Test
	public void readsBodyAsListForLegacyCollection() throws Exception
	{
		byte[] data = amf((Object) new Object[] { "a", null });
		// Set after encoding, so only the reader sees it; the body then comes back as a List.
		SerializationContext.getSerializationContext().legacyCollection = true;

		assertEquals(Arrays.asList("a", ""), (List) reader(data).cfreadBodyAsJavaArray());
	}

	@Test
	public void readsTypedObjectAsStructWhenTypesAreNotInstantiated() throws Exception
	{
		ASObject order = new ASObject("com.example.Order");
		order.put("id", 7);
		// With instantiation off, the typed object becomes a Struct holding its class name under
		// "__type__" and its keys found whatever their case.
		SerializationContext.getSerializationContext().instantiateTypes = false;

		Struct struct = (Struct) reader(amf(order)).cfreadObject();
		assertEquals("com.example.Order", struct.get("__type__"));
		assertEquals(7, struct.get("ID"));
	}

	@Test
	public void translatesFlexCollections() throws Exception
	{
		ObjectProxy proxy = new ObjectProxy();
		proxy.put("k", "v");
		byte[] data = amf(new ArrayCollection(Arrays.asList("a", "b")), proxy);
		SerializationContext context = SerializationContext.getSerializationContext();
		ClassDeserializationValidator validator = new ClassDeserializationValidator();
		// Allows the ObjectProxy class through deserialization; the ArrayCollection is expected to
		// read as a runtime Array.
		validator.addAllowClassPattern("flex\\.messaging\\.io\\.ObjectProxy");
		context.setDeserializationValidator(validator);
		CFAMF3Input in = reader(data);

		Object array = in.cfreadObject();
		assertEquals(coldfusion.runtime.Array.class, array.getClass());
		assertEquals(Arrays.asList("a", "b"), array);
		Object struct = in.cfreadObject();
		assertEquals(Struct.class, struct.getClass());
		assertEquals("v", ((Map) struct).get("K"));
	}

	@Test
	public void readsDateWithItsMilliseconds() throws Exception
	{
		Date read = (Date) reader(amf(new Date(1700000000789L))).cfreadObject();

		// The 789 milliseconds must survive the round trip.
		assertEquals(1700000000789L, read.getTime());
	}

	@Test
	public void readsXmlAsNodeList() throws Exception
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// A document with one root element, order, holding the text 7.
		document.appendChild(document.createElement("order")).setTextContent("7");

		// The document comes back as a one-item node list whose item is itself a Document.
		XmlNodeList list = (XmlNodeList) reader(amf(document)).cfreadObject();
		assertEquals(1, list.getLength());
		Document read = (Document) list.item(0);
		assertEquals("order", read.getDocumentElement().getTagName());
		assertEquals("7", read.getDocumentElement().getTextContent());
	}

	@Test(expected = UnknownTypeException.class)
	public void rejectsUnknownTypeMarker() throws Exception
	{
		// A single byte the reader has no type for must raise UnknownTypeException.
		reader(bytes(0x20)).cfreadObject();
	}
}
