/*
 * Holds a growable list of query items, keeping a source node, a value and a variable binding for
 * each position in arrays indexed together. Bindings are stored lazily: while every added item
 * carries the same binding only sharedBinding is kept, and the per-item array is created the first
 * time a different binding arrives or a variable is bound. All arrays share one capacity, which
 * grows to twice plus four when full, and length counts the filled slots.
 */
package com.britelin.xql;

import org.w3c.dom.Node;

/**
 * Result list: parallel arrays of source nodes, item values and variable bindings. While bindings
 * is null every item shares sharedBinding.
 */
public class XQLResult
{

	int length;
	Node[] sources;
	Object[] values;
	VarBinding[] bindings;
	VarBinding sharedBinding;

	public XQLResult()
	{
		this(10);
	}

	public XQLResult(int capacity)
	{
		sources = new Node[capacity];
		values = new Object[capacity];
	}

	public XQLResult(Node source, Object value, VarBinding binding)
	{
		this(1);
		add(source, value, binding);
	}

	public int getLength()
	{
		return length;
	}

	public Object getItem(int i)
	{
		return values[i];
	}

	public Node getSource(int i)
	{
		return sources[i];
	}

	public VarBinding getBinding(int i)
	{
		return (bindings == null) ? sharedBinding : bindings[i];
	}

	public void add(Node source, Object value, VarBinding binding)
	{
		// Growing first matters because expandBindings sizes its array from sources.length, which
		// keeps it the same length as the other arrays.
		if (length == sources.length) grow();
		if (bindings == null)
		{
			// Example: adds with B, B, then C leave bindings null for the first two; the third
			// builds [B, B] and stores C in slot 2.
			if (length == 0)
				sharedBinding = binding;
			else if (sharedBinding != binding)
				expandBindings();
		}
		if (bindings != null) bindings[length] = binding;
		sources[length] = source;
		values[length++] = value;
	}

	/**
	 * Adds every item of r, each through add(Node, Object, VarBinding).
	 */
	public void add(XQLResult r)
	{
		int n = r.length;
		for (int i = 0; i < n; i++)
			add(i, r);
	}

	public void add(int i, XQLResult r)
	{
		add(r.sources[i], r.values[i], r.getBinding(i));
	}

	/**
	 * The source and binding of item i of r, with a new value.
	 */
	public void add(int i, XQLResult r, Object value)
	{
		add(r.sources[i], value, r.getBinding(i));
	}

	public void set(int i, Node source, Object value)
	{
		// The item's binding is left as it was.
		sources[i] = source;
		values[i] = value;
	}

	public void removeNonNodeItems()
	{
		// Compacts in place and keeps the order; slots from k up still hold stale entries.
		int k = 0;
		for (int i = 0; i < length; i++)
		{
			if (values[i] instanceof Node)
			{
				sources[k] = sources[i];
				values[k] = values[i];
				if (bindings != null) bindings[k] = bindings[i];
				k++;
			}
		}
		length = k;
	}

	public boolean toBoolean()
	{
		return length > 0;
	}

	public Object firstValue()
	{
		return (length == 0) ? null : values[0];
	}

	/**
	 * Resolved through item i's binding; no binding gives an empty result.
	 */
	public XQLResult lookupVariable(int i, String name)
	{
		VarBinding binding = getBinding(i);
		return (binding == null) ? new XQLResult() : binding.resolve(name);
	}

	public void bindVariable(int i, String name, int index, XQLResult source, XQLExpression expr)
	{
		// Built on the item's current binding, which is read before expandBindings replaces the
		// shared one for this slot.
		VarBinding binding = new VarBinding(name, index, source, expr, getBinding(i));
		if (bindings == null) expandBindings();
		bindings[i] = binding;
	}

	/**
	 * A plain result is complete; results that fill in later override these two.
	 */
	public boolean isIncremental()
	{
		return false;
	}

	public boolean isAvailable(int i)
	{
		return true;
	}

	void expandBindings()
	{
		bindings = new VarBinding[sources.length];
		for (int i = 0; i < length; i++)
			bindings[i] = sharedBinding;
	}

	void grow()
	{
		// The plus four lets a zero capacity grow: 0 gives 4 and 10 gives 24.
		int capacity = sources.length * 2 + 4;
		Node[] s = new Node[capacity];
		System.arraycopy(sources, 0, s, 0, length);
		sources = s;
		Object[] v = new Object[capacity];
		System.arraycopy(values, 0, v, 0, length);
		values = v;
		if (bindings != null)
		{
			VarBinding[] b = new VarBinding[capacity];
			System.arraycopy(bindings, 0, b, 0, length);
			bindings = b;
		}
	}
}
