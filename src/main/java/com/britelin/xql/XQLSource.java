/*
 * Maps each node of one document to an integer position and a 64-bit mask of names found beneath
 * it, and query evaluation uses both. A static per-document cache hands out one source per
 * document: registered managers are tried in order and the first non-null source wins, otherwise
 * this default is built. The default numbers nodes lazily, on the first index or maxindex call,
 * with a preorder walk that places each element's attributes right after it. Its all-ones mask
 * never rules a node out.
 */
package com.britelin.xql;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The per-document view that gives nodes their document order and structure bits. One source is
 * made for each document and cached; registered managers are asked first, and a plain DOM gets
 * this default source, which numbers the nodes by a walk in document order and prunes nothing.
 */
public class XQLSource
{

	public interface Manager
	{
		XQLSource createFor(Document doc);
	}

	static Vector managers = new Vector();
	static Hashtable cache = new Hashtable();
	/** How many sources are cached. */
	static int cpos;

	protected Document ownerdoc;
	/** Walk positions, made on first use; a node the walk did not find gets the next free one. */
	private IdentityHashMap positions;
	private int next;

	public XQLSource(Document doc)
	{
		ownerdoc = doc;
	}

	/**
	 * Every bit set: a plain DOM has no structure index, so nothing may be pruned.
	 */
	public long getNodeSecret(Node node)
	{
		return -1L;
	}

	protected int index(Node node)
	{
		if (positions == null) walk();
		Integer position = (Integer) positions.get(node);
		if (position == null)
		{
			// A node added after the walk is numbered after all walked nodes, whatever its place
			// in the tree.
			position = new Integer(next++);
			positions.put(node, position);
		}
		return position.intValue();
	}

	protected int maxindex()
	{
		if (positions == null) walk();
		// Returns one past the highest number handed out so far.
		return next;
	}

	private void walk()
	{
		positions = new IdentityHashMap();
		number(ownerdoc);
	}

	private void number(Node node)
	{
		positions.put(node, new Integer(next++));
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null)
			for (int i = 0; i < attrs.getLength(); i++)
				positions.put(attrs.item(i), new Integer(next++));
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			number(child);
	}

	public static void addManager(Manager manager)
	{
		managers.addElement(manager);
	}

	/**
	 * The source of the node's document, made once and cached.
	 */
	static synchronized XQLSource of(Node node)
	{
		Document doc = XQLQuery.documentOf(node);
		XQLSource source = (XQLSource) cache.get(doc);
		if (source == null)
		{
			for (int i = 0; source == null && i < managers.size(); i++)
				source = ((Manager) managers.elementAt(i)).createFor(doc);
			if (source == null) source = new XQLSource(doc);
			cache.put(doc, source);
			cpos = cache.size();
		}
		return source;
	}

	static synchronized void clearCache()
	{
		cache.clear();
		cpos = 0;
	}

	/**
	 * The bit that a node needs below it for a child step of this element name.
	 */
	public static long getStringSecret(String elementName)
	{
		// Only five hash bits pick the bit, so two names can share one and a set bit only means
		// the name may occur. A hashCode of 37 gives bit 5, and & 31 keeps negative hashes in the
		// range 0 to 31.
		return 1L << (elementName.hashCode() & 31);
	}

	/**
	 * The bit that a node needs on itself or below it for an attribute step of this name; attribute
	 * names use the upper 32 bits, element names the lower.
	 */
	public static long getAStringSecret(String attributeName)
	{
		return 1L << (32 + (attributeName.hashCode() & 31));
	}
}
