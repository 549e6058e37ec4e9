/*
 * Declares the two-argument test that a named comparison operator in a query applies between two
 * values.
 */
package com.britelin.xql;

/**
 * A comparator or relationship between an item's value and a comparison value; registered under
 * its name with XQL.addRelationship.
 */
public interface XQLRelationship
{
	boolean holdsBetween(Object a, Object b);
}
