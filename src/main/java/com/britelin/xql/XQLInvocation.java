/*
 * Helpers for extension functions that pass each request to the query of ref. ref is set by the
 * call wrappers and stays null before the first call.
 */
package com.britelin.xql;

import org.w3c.dom.Node;

public abstract class XQLInvocation
{
	XQLExpression ref;

	public final XQLQuery getXQLQuery()
	{
		return ref.query;
	}

	public final String getNamespace(Node node)
	{
		return ref.query.namespaceOf(node);
	}

	public final String getBaseURL(Node node)
	{
		return ref.query.baseURLOf(node);
	}

	public final void setBaseURL(Node node, String s)
	{
		ref.query.setBaseURL(node, s);
	}

	public final void keepAlive(Object o)
	{
		ref.query.retain(o);
	}
}
