// Stand-in for the host runtime's XmlNodeList, which can't be had here (see README).
package coldfusion.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node list over one node, such as an XML document
 */
public class XmlNodeList implements NodeList
{
	private final Node node;
	private final boolean document;

	public XmlNodeList(Node node, boolean document)
	{
		this.node = node;
		this.document = document;
	}

	public Node item(int index)
	{
		return (index == 0) ? node : null;
	}

	public int getLength()
	{
		return 1;
	}
}
