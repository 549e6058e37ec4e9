package com.britelin.xql;

public abstract class XQLNodeFunction extends XQLInvocation
{

	public abstract Object call(int i, XQLResult xqlresult, Object aobj[]);

	/**
	 * Synchronized so that another thread cannot replace ref during the call.
	 */
	final synchronized Object call(int i, XQLResult xqlresult, Object aobj[], XQLExpression t)
	{
		ref = t;
		return call(i, xqlresult, aobj);
	}
}
