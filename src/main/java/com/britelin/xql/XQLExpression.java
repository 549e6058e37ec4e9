/*
 * Base for query expressions: eval adds the results for one item of refs, and matchItem tests one
 * item. match is true if any item matches and false when refs is empty.
 */
package com.britelin.xql;

public abstract class XQLExpression
{

	protected XQLQuery query;
	long order;
	boolean useEval;

	protected XQLExpression(XQLQuery q)
	{
		query = q;
	}

	long getOrder()
	{
		return order;
	}

	/**
	 * Setting an order clears useEval, so effectiveBoolean uses matchItem instead of evaluating
	 * into a temporary result.
	 */
	void setOrder(long flag)
	{
		useEval = false;
		order = flag;
	}

	public abstract void eval(int i, XQLResult refs, XQLResult results);

	void evalAll(XQLResult refs, XQLResult results)
	{
		int n = refs.length;
		for (int j = 0; j < n; j++)
			eval(j, refs, results);

	}

	final boolean effectiveBoolean(int i, XQLResult refs)
	{
		if (useEval)
		{
			XQLResult results = new XQLResult();
			eval(i, refs, results);
			return results.toBoolean();
		} else
		{
			return matchItem(i, refs);
		}
	}

	public final boolean match(XQLResult refs)
	{
		int n = refs.length;
		for (int j = 0; j < n; j++)
			if (matchItem(j, refs))
				return true;

		return false;
	}

	abstract boolean matchItem(int i, XQLResult refs);
}
