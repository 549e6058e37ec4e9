/*
 * Immutable record filled while a query runs and read by XQLQuery.finishResult, which evaluates
 * expressions at index of source to fill the element that replaces the node.
 */
package com.britelin.xql;

/**
 * What a {...} block records for one node: the block's expressions are evaluated at item index of
 * source, and key names the element that replaces the node (null for a copy of the node).
 */
class BlockEntry
{

	final int index;
	final XQLResult source;
	final XQLExpression[] expressions;
	final String key;

	BlockEntry(int index, XQLResult source, XQLExpression[] expressions, String key)
	{
		this.index = index;
		this.source = source;
		this.expressions = expressions;
		this.key = key;
	}
}
