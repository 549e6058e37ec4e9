/*
 * Holds query results sorted ascending by the query's documentOrder key of each node, with node,
 * value and binding kept in parallel arrays. A key above every earlier one is appended; any other
 * key is placed by binary search, and an add is skipped if the same node/value pair is already
 * there. maxKey, prevKey and insertPos carry search state from one add to the next, and indexOf
 * depends on the sort.
 */
package com.britelin.xql;

import org.w3c.dom.Node;

/**
 * Result list that keeps its entries sorted by the document order of their nodes.
 */
public class OrderedXQLResult extends XQLResult
{

	final XQLQuery query;
	/**
	 * Largest key appended so far; starting at -1000 lets any first key above it take the append
	 * path.
	 */
	int maxKey = -1000;
	/**
	 * Key of the last insertion, with insertPos its index, which narrows the next search while
	 * keys keep rising.
	 */
	int prevKey = -1000;
	int insertPos;

	public OrderedXQLResult(XQLQuery query)
	{
		super(20);
		this.query = query;
	}

	public OrderedXQLResult(XQLQuery query, int initialCapacity)
	{
		super(initialCapacity);
		this.query = query;
	}

	public void add(XQLResult x)
	{
		int size = x.length;
		if (size == 0) return;
		// An empty result that takes an ordered one copies its arrays and its search state, so it
		// stays sorted without re-inserting each entry.
		if (length == 0 && x instanceof OrderedXQLResult)
		{
			OrderedXQLResult ordered = (OrderedXQLResult)x;
			sources = new Node[size + 1];
			System.arraycopy(x.sources, 0, this.sources, 0, size);
			values = new Object[size + 1];
			System.arraycopy(x.values, 0, this.values, 0, size);
			if (x.bindings != null)
			{
				bindings = new VarBinding[size + 1];
				System.arraycopy(x.bindings, 0, this.bindings, 0, size);
			}
			else
			{
				bindings = x.bindings;
				sharedBinding = x.sharedBinding;
			}
			this.length = size;
			maxKey 	  = ordered.maxKey;
			prevKey	  = ordered.prevKey;
			insertPos = ordered.insertPos;
		}
		else
		{
			super.add(x);
		}
	}

	public void add(Node node, Object obj, VarBinding binding)
	{
		if (length == sources.length) grow();
		XQLQuery q = query;
		Node[] nodeArr = sources;
		Object[] valarry = values;

		int key = q.documentOrder(node);

		// fast path: appending behind the largest key so far
		if (key > maxKey)
		{
			maxKey = key;
			nodeArr[length] = node;
			// Entries share one binding until a different one arrives; from then on expandBindings
			// must supply the per-entry array.
			if (bindings == null)
			{
				if (sharedBinding == null)
					sharedBinding = binding;
				else if (sharedBinding != binding)
				{
					expandBindings();
					bindings[length] = binding;
				}
			}
			else
			{
				bindings[length] = binding;
			}
			valarry[length++] = obj;
			return;
		}

		// binary search for the insertion point, starting at the last one if keys ascend
		int i = 0;
		// If keys keep rising, the last insertion point is a lower bound, so the search starts
		// there.
		if (key >= prevKey) i = insertPos;
		int j = length - 1;

		int k = 0;
		int l = key;

		while (true)
		{
			if (i > j)
			{
				// No equal key was found, so k is the last probed index and l is its key. For keys
				// 2,5,9 and key 7 the search probes 5, then 9, and ends at k=2 because 7<9.
				if (key > l) k++;
				insertPos = k;
				break;
			}
			k = (i + j) / 2;
			l = q.documentOrder(nodeArr[k]);
			if (key <= l)
			{
				if (key < l)
					j = k - 1;
				else
				{
					// same key: nothing to do if the pair is already present
					int mid = k;
					// Equal key: scan the run of entries with this node backward, then forward,
					// and return if any already holds obj; k then ends just past the run.
					for (; k >= 0 && nodeArr[k].equals(node); k--)
						if (valarry[k].equals(obj)) return;

					insertPos = k < 0 ? 0 : k;
					prevKey = key;
					for (k = mid + 1; k < length && nodeArr[k].equals(node); k++)
						if (valarry[k].equals(obj)) return;

					break;
				}
			} else
			{
				i = k + 1;
			}
		}

		// length is raised first, so length-(k+1) is the number of entries shifted right; old
		// length 3 with k=2 moves one.
		length++;
		System.arraycopy(valarry, k, valarry, k + 1, length - (k + 1));
		System.arraycopy(nodeArr, k, nodeArr, k + 1, length - (k + 1));
		if (bindings == null)
		{
			if (sharedBinding == null)
				sharedBinding = binding;
			else if (sharedBinding != binding)
			{
				expandBindings();
				System.arraycopy(bindings, k, bindings, k + 1, length - (k + 1));
				bindings[k] = binding;
			}
		}
		else
		{
			System.arraycopy(bindings, k, bindings, k + 1, length - (k + 1));
			bindings[k] = binding;
		}
		valarry[k] = obj;
		nodeArr[k] = node;
		prevKey = key;
	}

	public final boolean contains(Node node, Object obj)
	{
		return indexOf(node, obj) >= 0;
	}

	public final int indexOf(Node node, Object o)
	{
		Node[] nodeArr = sources;
		Object[] valarry = values;
		// Below 8 entries a linear scan is used. Larger results binary-search the key and then
		// check entries with the same node on both sides.
		if (length < 8)
		{
			for (int i = 0; i < length; i++)
				if (nodeArr[i].equals(node) && valarry[i].equals(o)) return i;
			return -1;
		}

		XQLQuery q = query;
		int key = q.documentOrder(node);
		int k = 0;
		int l = length - 1;
		if (l < 0) return -1;
		while (k <= l)
		{
			int mid = (k + l) / 2;
			int midKey = q.documentOrder(nodeArr[mid]);
			if (key <= midKey)
			{
				if (key < midKey)
				{
					l = mid - 1;
					continue;
				}
				int start = mid;

				for (; mid >= 0 && nodeArr[mid].equals(node); mid--)
				{
					if (valarry[mid].equals(o)) return mid;
				}

				mid = start + 1;
				while (mid < length && nodeArr[mid].equals(node)){
					if (valarry[mid].equals(o)) return mid;
					mid++;
				}

				return -1;
			}

			k = mid + 1;
		}
		return -1;
	}
	
	
}
