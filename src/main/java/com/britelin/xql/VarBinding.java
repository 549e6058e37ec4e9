/*
 * Linked chain of named variable bindings. Each entry either holds its value or gets it on first
 * lookup by evaluating an expression over one item of a source result.
 */
package com.britelin.xql;

public class VarBinding
{

	final String name;
	XQLResult value;
	final VarBinding next;
	int index;
	XQLResult source;
	XQLExpression expression;

	VarBinding(String name, XQLResult value, VarBinding next)
	{
		this.name = name;
		this.value = value;
		this.next = next;
	}

	VarBinding(String name, int index, XQLResult source, XQLExpression expr, VarBinding next)
	{
		this.name = name;
		this.index = index;
		this.source = source;
		expression = expr;
		this.next = next;
	}

	// value is evaluated lazily on first lookup; names are compared by identity
	XQLResult resolve(String name)
	{
		// Names are compared by identity, so the caller must pass the same String instance. A name
		// not found anywhere in the chain yields a new empty result.
		if (name == this.name)
		{
			if (value == null)
			{
				value = new XQLResult();
				expression.eval(index, source, value);
			}
			return value;
		} else
		{
			if (next == null)
				return new XQLResult();
			else
				return next.resolve(name);
		}
	}

	public String toString()
	{
		if (next != null)
			return name + " -> " + next.toString();
		else
			return name;
	}
}
