/*
 * Compiles a query string into an expression tree once, then runs it against a node. Each run
 * clears the per-run state and evaluates the tree into an OrderedXQLResult. It then adds nodes
 * marked by ? and ??, and finally swaps items passed by {...} blocks for newly built elements.
 * Expressions call back into the query for document order, structure bits and base URLs, and
 * execute and match are synchronized, so only one run at a time uses those fields.
 */
package com.britelin.xql;

import com.britelin.jaxp.Serializer;
import com.britelin.util.dom.NodeCopier;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A compiled query, parsed once and executed any number of times.
 */
public class XQLQuery
{

	static final int INITIAL_STATE = 0;

	XQLExpression rootExpression;
	int state = INITIAL_STATE;
	int counter;
	/** Nodes passed by ? (FALSE) and ?? (TRUE) during a run. */
	OrderedXQLResult optionalMarks;
	/** A BlockEntry for each node that a {...} block passed during a run. */
	OrderedXQLResult blockMarks;
	/** Objects kept referenced until the next run. */
	Vector retained;
	/** The document-order offset of each source seen in this run. */
	Hashtable offsets;
	int nextOffset;

	public XQLQuery(String query)
	{
		try
		{
			rootExpression = new XQLParser(new StringReader(query)).parse(this);
		}
		catch (ParseException ex)
		{
			throw new XQLException(ex.getMessage());
		}
		catch (TokenMgrError ex)
		{
			throw new XQLException(ex.getMessage());
		}
		rootExpression.setOrder(0);
		clean(null);
	}

	/** Callable over and over.  Synchronized. */
	public synchronized XQLResult execute(Node node)
	{
		// Clearing first drops whatever the previous run retained and restarts the document
		// offsets, so offsets from an earlier run are not reused.
		clean(null);
		OrderedXQLResult result = new OrderedXQLResult(this);
		rootExpression.eval(0, new XQLResult(node, node, null), result);
		// Marks are added before blocks are finished, so a node added by ? or ?? that a block
		// passed is replaced as well.
		XQLResult finalresult = finishResult(orderResult(result));
		state = INITIAL_STATE;
		counter = 0;
		return finalresult;
	}

	public synchronized boolean match(Node node)
	{
		clean(null);
		return rootExpression.match(new XQLResult(node, node, null));
	}

	/**
	 * Appends each result item under parent, in the parent's document.
	 */
	public synchronized void execute(Node node, Node parent)
	{
		XQLResult result = execute(node);
		for (int i = 0; i < result.length; i++)
			append(parent, result.values[i]);
	}

	/**
	 * Writes each result item through ser; values that are not nodes as text.
	 */
	public synchronized void execute(Node node, Serializer ser)
	{
		XQLResult result = execute(node);
		for (int i = 0; i < result.length; i++)
		{
			Object item = result.values[i];
			ser.write((item instanceof Node) ? (Node) item : XQL.getDocumentFactory().createTextNode(XQL.text(item)));
		}
	}

	/**
	 * Clears the per-run state: marks, retained objects and document offsets; keep, if not null, is
	 * retained for the coming run.
	 */
	void clean(Object keep)
	{
		optionalMarks = new OrderedXQLResult(this);
		blockMarks = new OrderedXQLResult(this);
		retained = new Vector();
		offsets = new Hashtable();
		nextOffset = 0;
		if (keep != null) retain(keep);
	}

	/**
	 * Adds the nodes marked by ?? and, where some result item lies in their subtree, by ?.
	 */
	XQLResult orderResult(OrderedXQLResult result)
	{
		// Example: a ? on a section, with a result item that is a paragraph inside it, works as
		// follows. Walking the paragraph's ancestors turns the section's FALSE into TRUE, so the
		// section joins the result. A ? node with no result item below it stays FALSE and is left
		// out.
		int n = optionalMarks.length;
		if (n == 0) return result;
		IdentityHashMap marks = new IdentityHashMap();
		// A node marked by both ?? and ? stays TRUE, whatever order the marks came in.
		for (int i = 0; i < n; i++)
			if (marks.get(optionalMarks.sources[i]) != Boolean.TRUE)
				marks.put(optionalMarks.sources[i], optionalMarks.values[i]);
		for (int i = 0; i < result.length; i++)
			for (Node node = result.sources[i]; node != null; node = parentOf(node))
				if (marks.get(node) == Boolean.FALSE) marks.put(node, Boolean.TRUE);
		for (int i = 0; i < n; i++)
		{
			Node node = optionalMarks.sources[i];
			if (marks.get(node) == Boolean.TRUE) result.add(node, node, null);
		}
		return result;
	}

	/**
	 * Replaces each item that a {...} block passed by a new element holding the block's results.
	 */
	XQLResult finishResult(XQLResult result)
	{
		int n = blockMarks.length;
		if (n == 0) return result;
		IdentityHashMap entries = new IdentityHashMap();
		// Walking backwards makes the first entry recorded for a node win, because later puts
		// overwrite. Example: entries at 2 and 5 for the same node leave the one at 2.
		for (int i = n - 1; i >= 0; i--)
			entries.put(blockMarks.sources[i], blockMarks.values[i]);
		XQLResult finished = new XQLResult(result.length);
		for (int i = 0; i < result.length; i++)
		{
			Object item = result.values[i];
			// Entries are keyed by the node a block passed and looked up by item identity, so only
			// items that are those very nodes are replaced.
			BlockEntry entry = (BlockEntry) entries.get(item);
			if (entry != null)
			{
				Document doc = XQL.getDocumentFactory();
				// Without a key, the new element is a shallow copy of the item, owned by XQL's
				// document factory; a Document item copies as its root element.
				Node elem = (entry.key != null) ? doc.createElement(entry.key) : NodeCopier.copy(doc, (Node) item, false);
				for (int k = 0; k < entry.expressions.length; k++)
				{
					XQLResult content = new XQLResult();
					entry.expressions[k].eval(entry.index, entry.source, content);
					for (int j = 0; j < content.length; j++)
						append(elem, content.values[j]);
				}
				item = elem;
			}
			finished.add(result.sources[i], item, result.getBinding(i));
		}
		return finished;
	}

	/**
	 * Adds item under parent the way new:elem adds content: attributes are set on an element parent,
	 * nodes are deep-copied and other values become text nodes.
	 */
	static void append(Node parent, Object item)
	{
		Document doc = documentOf(parent);
		if (item instanceof Attr)
		{
			// An attribute under a parent that is not an element is dropped. On an element, it
			// sets the name and value, replacing any attribute of that name.
			if (parent instanceof Element) ((Element) parent).setAttribute(((Attr) item).getNodeName(), ((Attr) item).getValue());
		}
		else if (item instanceof Node)
			parent.appendChild(NodeCopier.copy(doc, (Node) item, true));
		else
			parent.appendChild(doc.createTextNode(item.toString()));
	}

	/**
	 * The node's position in its source plus an offset that keeps the documents of a run apart.
	 */
	int documentOrder(Node node)
	{
		XQLSource source = XQLSource.of(node);
		// Offsets are handed out the first time a source is met in a run. Example: if the first
		// source has maxindex 10, its nodes order at their own index, and the second source's
		// nodes order at 10 plus their index.
		Integer offset = (Integer) offsets.get(source);
		if (offset == null)
		{
			offset = new Integer(nextOffset);
			nextOffset += source.maxindex();
			offsets.put(source, offset);
		}
		return offset.intValue() + source.index(node);
	}

	long secretOf(Node node)
	{
		return XQLSource.of(node).getNodeSecret(node);
	}

	String namespaceOf(Node node)
	{
		return node.getNamespaceURI();
	}

	/**
	 * A base URL belongs to the node's document.
	 */
	String baseURLOf(Node node)
	{
		return documentOf(node).getDocumentURI();
	}

	void setBaseURL(Node node, String s)
	{
		// Changes the URI for every node of that document, including the one PDOM.getURI reports.
		documentOf(node).setDocumentURI(s);
	}

	void retain(Object o)
	{
		retained.addElement(o);
	}

	static Document documentOf(Node node)
	{
		return (node.getNodeType() == Node.DOCUMENT_NODE) ? (Document) node : node.getOwnerDocument();
	}

	/**
	 * The top of the node's tree: the Document for an attached node.
	 */
	static Node rootOf(Node node)
	{
		Node parent;
		while ((parent = parentOf(node)) != null)
			node = parent;
		return node;
	}

	/**
	 * An attribute's parent is its owner element.
	 */
	static Node parentOf(Node node)
	{
		return (node.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) node).getOwnerElement() : node.getParentNode();
	}
}
