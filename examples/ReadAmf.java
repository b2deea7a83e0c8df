/*
 * Decodes a file of AMF3-encoded values one after another with CFAMF3Input until no bytes remain,
 * printing each value's class name and a readable rendering on its own line. With --body as the
 * first argument each value is read with cfreadBodyAsJavaArray instead of cfreadObject. The show
 * method renders values recursively: arrays and lists in brackets, maps in braces, XML node lists
 * as their root tag and text, and messages as destination, operation and body. A read failure
 * prints the exception and exits with status 1.
 */
import coldfusion.flash.messaging.io.amf.CFAMF3Input;
import coldfusion.xml.XmlNodeList;

import flex.messaging.io.SerializationContext;
import flex.messaging.messages.AbstractMessage;
import flex.messaging.messages.RemotingMessage;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the AMF3 values of a request file with CFAMF3Input and prints a line a value.
 * Usage: ReadAmf [--body] FILE
 */
public class ReadAmf
{
	public static void main(String[] args) throws Exception
	{
		// The flag counts only as the first argument and the file is always the last, so with one
		// argument args[0] is the path and body is false.
		boolean body = args[0].equals("--body");
		// The whole file sits in memory, so available() in the loop gives exactly the count of
		// unread bytes.
		ByteArrayInputStream bytes = new ByteArrayInputStream(Files.readAllBytes(Paths.get(args[args.length - 1])));
		CFAMF3Input input = new CFAMF3Input(SerializationContext.getSerializationContext());
		input.setInputStream(bytes);
		try
		{
			// Reading stops once every byte is consumed; a value cut short surfaces as an
			// exception caught below.
			while (bytes.available() > 0)
			{
				Object value = body ? input.cfreadBodyAsJavaArray() : input.cfreadObject();
				System.out.println(type(value) + " " + show(value));
			}
		}
		catch (Exception e)
		{
			// Values read before the failure have already been printed.
			System.out.println("error: " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	private static String type(Object value)
	{
		return (value == null) ? "null" : value.getClass().getName();
	}

	private static String show(Object value)
	{
		// Java arrays become lists first so the List branch below renders them; this must run
		// before that check.
		if (value instanceof Object[])
		{
			value = Arrays.asList((Object[]) value);
		}
		if (value instanceof String)
		{
			return "\"" + value + "\"";
		}
		if (value instanceof List)
		{
			StringBuilder text = new StringBuilder("[");
			for (Object item : (List<?>) value)
			{
				// A length above 1 means an item follows "[", so "[a" (length 2) gets ", " before
				// the next item.
				text.append(text.length() > 1 ? ", " : "").append(show(item));
			}
			return text.append("]").toString();
		}
		if (value instanceof Map)
		{
			StringBuilder text = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append("=").append(show(entry.getValue()));
			}
			return text.append("}").toString();
		}
		if (value instanceof XmlNodeList)
		{
			// The first item is cast to a Document, so only its root element shows: a document
			// order with text 7 prints as <order> "7".
			Element root = ((org.w3c.dom.Document) ((XmlNodeList) value).item(0)).getDocumentElement();
			return "<" + root.getTagName() + "> " + show(root.getTextContent());
		}
		if (value instanceof byte[])
		{
			return Arrays.toString((byte[]) value);
		}
		if (value instanceof AbstractMessage)
		{
			AbstractMessage message = (AbstractMessage) value;
			// Only a RemotingMessage carries an operation; other messages print destination and
			// body alone.
			String operation = (message instanceof RemotingMessage) ? " operation=" + ((RemotingMessage) message).getOperation() : "";
			return "destination=" + message.getDestination() + operation + " body=" + type(message.getBody()) + " " + show(message.getBody());
		}
		return String.valueOf(value);
	}
}
