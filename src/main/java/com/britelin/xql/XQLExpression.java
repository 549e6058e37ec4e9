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
	 * Clears useEval, so effectiveBoolean falls back to matchItem.
	 */
	void setOrder(long l)
	{
		useEval = false;
		order = l;
	}

	public abstract void eval(int i, XQLResult xqlresult, XQLResult xqlresult1);

	void evalAll(XQLResult xqlresult, XQLResult xqlresult1)
	{
		int i = xqlresult.length;
		for (int j = 0; j < i; j++)
			eval(j, xqlresult, xqlresult1);

	}

	final boolean effectiveBoolean(int i, XQLResult xqlresult)
	{
		if (useEval)
		{
			// Evaluates into a scratch result and takes its boolean value.
			XQLResult xqlresult1 = new XQLResult();
			eval(i, xqlresult, xqlresult1);
			return xqlresult1.toBoolean();
		} else
		{
			return matchItem(i, xqlresult);
		}
	}

	/**
	 * True if any item matches. An empty input gives false.
	 */
	public final boolean match(XQLResult xqlresult)
	{
		int i = xqlresult.length;
		for (int j = 0; j < i; j++)
			if (matchItem(j, xqlresult))
				return true;

		return false;
	}

	abstract boolean matchItem(int i, XQLResult xqlresult);
}
