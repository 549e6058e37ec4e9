/*
 * Extension function that returns a whole result. The internal overload sets ref and then runs the
 * public call.
 */
package com.britelin.xql;

public abstract class XQLCollectionFunction extends XQLInvocation
{

	public abstract XQLResult call(int pos, XQLResult context, Object[] args);

	/**
	 * Synchronized so that concurrent callers of one instance cannot replace ref during another
	 * caller's call.
	 */
	final synchronized XQLResult call(int pos, XQLResult context, Object[] args, XQLExpression ref)
	{
		this.ref = ref;
		return call(pos, context, args);
	}
	
}
