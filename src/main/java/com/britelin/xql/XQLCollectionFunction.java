package com.britelin.xql;

public abstract class XQLCollectionFunction extends XQLInvocation
{

	public abstract XQLResult call(int i, XQLResult xqlresult, Object aobj[]);

	/**
	 * Synchronized so that another thread cannot replace ref during the call.
	 */
	final synchronized XQLResult call(int i, XQLResult xqlresult, Object aobj[], XQLExpression t)
	{
		ref = t;
		return call(i, xqlresult, aobj);
	}
	
}
