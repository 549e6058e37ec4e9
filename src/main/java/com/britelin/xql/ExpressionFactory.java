/*
 * Builds the nodes of a query's expression tree and defines how each one is evaluated. Every node
 * works on item i of an input XQLResult: eval adds the items it selects to a results object, and
 * matchItem answers whether it selects anything or holds, mostly stopping at the first hit.
 * setOrder passes a long flag down the tree and gathers order bits that XQLSource gives for
 * element and attribute names. Paths and child-name steps compare those bits with query.secretOf
 * of a node to skip nodes and subtrees.
 */
package com.britelin.xql;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ExpressionFactory {

	/**
	 * These create methods wrap their arguments in the matching node class without checking them;
	 * the name-based builders further down resolve names and may throw XQLException.
	 */
	public static XQLExpression createOr(XQLQuery q, XQLExpression left, XQLExpression right) {
		return new OrExpression(q, left, right);
	}
	
	public static XQLExpression createAnd(XQLQuery q, XQLExpression left, XQLExpression right) {
		return new AndExpression(q, left, right);
	}
	
	public static XQLExpression createNot(XQLQuery q, XQLExpression operand) {
		return new NotExpression(q, operand);
	}
	
	public static XQLExpression createUnion(XQLQuery q, XQLExpression left, XQLExpression right) {
		return new UnionExpression(q, left, right);
	}

	public static XQLExpression createIntersect(XQLQuery q, XQLExpression left, XQLExpression right) {
		return new IntersectExpression(q, left, right);
	}
	
	/**
	 * With descendant false the step runs on the start nodes; with true it also runs on their
	 * descendants that carry the step's order bits.
	 */
	public static XQLExpression createPath(XQLQuery q, XQLExpression start, XQLExpression step, boolean descendant) {
		return new PathExpression(q, start, step, descendant);
	}

	/**
	 * Acts as a path whose start is the document root of the source node of item i.
	 */
	public static XQLExpression createDescendantRoot(XQLQuery q, XQLExpression step, boolean descendant) {
		return new DescendantRootExpression(q, step, descendant);
	}

	public static XQLExpression createRoot(XQLQuery q) {
		return new RootExpression(q);
	}
	
	public static XQLExpression createSelf(XQLQuery q) {
		return new SelfExpression(q);
	}

	public static XQLExpression createChildNamed(XQLQuery q, String name) {
		return new ChildNameExpression(q, name);
	}

	public static XQLExpression createChildPrefix(XQLQuery q, String name) {
		return new ChildPrefixExpression(q, name);
	}

	public static XQLExpression createChildWildcard(XQLQuery q) {
		return new ChildWildcardExpression(q);
	}
	
	public static XQLExpression createAttribute(XQLQuery q, String name) {
		return new AttributeExpression(q, name);
	}
	
	public static XQLExpression createAttributeWildcard(XQLQuery q) {
		return new AttributeWildcardExpression(q);
	}

	public static XQLExpression createComparison(XQLQuery q, XQLExpression left, XQLRelationship relation, Object right) {
		return new ComparisonExpression(q, left, relation, right);
	}

	public static XQLExpression createAllComparison(XQLQuery q, XQLExpression left, XQLRelationship relation, Object right) {
		return new AllComparisonExpression(q, left, relation, right);
	}
	
	public static XQLExpression createFilter(XQLQuery q, XQLExpression source, XQLExpression predicate) {
		return new FilterExpression(q, source, predicate);
	}

	public static XQLExpression createBlock(XQLQuery q, XQLExpression source, Vector expressions, String key) {
		return new BlockExpression(q, source, expressions, key);
	}

	public static XQLExpression createPredicate(XQLQuery q, XQLExpression source, XQLExpression predicate, String variableName) {
		return new PredicateExpression(q, source, predicate, variableName);
	}

	public static XQLExpression createVariable(XQLQuery q, String variableName) {
		return new VariableExpression(q, variableName);
	}
	
	public static XQLExpression createOptional(XQLQuery q, XQLExpression operand, boolean required) {
		return new OptionalExpression(q, operand, required);
	}
	
	public static XQLExpression createFollowingSibling(XQLQuery q, XQLExpression left, XQLExpression right, boolean immediate) {
		return new FollowingSiblingExpression(q, left, right, immediate);
	}

	/**
	 * t holds the function name at index 0 and the parsed arguments after it, so a vector of size
	 * 3 gives two args. An unknown name throws XQLException while the tree is built, and fex, when
	 * not null, supplies the items the function is applied to.
	 */
	public static XQLExpression createFunctionCall(final XQLQuery query, final XQLExpression fex, Vector t) {
		final String name = (String) t.elementAt(0);
		final Object fun = XQL.findFunction(name);
		if (fun == null) {
			throw new XQLException("Undefined function call:" + t.elementAt(0));
		}
		final Object[] args = new Object[t.size() - 1];
		for (int i = 1; i < t.size(); ++i) {
			args[i - 1] = t.elementAt(i);
		}

		// Collection functions return whole XQLResult values and get their own class; any other
		// function object is cast to XQLNodeFunction in the anonymous class below, which returns
		// one value per item.
		if (fun instanceof XQLCollectionFunction) {
			return new CollectionFunctionExpression(query, args, name, fun, fex);
		} else {
			return new FunctionCall(query, args, name) {
				XQLNodeFunction nodeFunction = (XQLNodeFunction) fun;

				// Without fex the value is added for input item i; with fex it is added for each
				// fex item j of local, so one input item can give several values. A null value
				// adds nothing.
				public void eval(int i, XQLResult refs, XQLResult results) {
					if (fex == null) {
						Object r = this.nodeFunction.call(i, refs, args, this);
						if (r != null) {
							results.add(i, refs, r);
						}
					} else {
						XQLResult local = new XQLResult();
						fex.eval(i, refs, local);
						for (int j = 0; j < local.length; ++j) {
							Object r = this.nodeFunction.call(j, local, args, this);
							if (r != null) {
								results.add(j, local, r);
							}
						}
					}
				}

				// A non-null value counts as a match; its content is not tested, unlike the
				// toBoolean test in CollectionFunctionExpression.
				public boolean matchItem(int i, XQLResult refs) {
					if (fex == null) {
						Object r = this.nodeFunction.call(i, refs, args, this);
						return r != null;
					} else {
						XQLResult local = new XQLResult();
						fex.eval(i, refs, local);
						for (int j = 0; j < local.length; ++j) {
							Object r = this.nodeFunction.call(j, local, args, this);
							if (r != null) {
								return true;
							}
						}
					}
					return false;
				}

				// super.setOrder handles the arguments with flag 0; fex receives the real flag,
				// and its order becomes the order of the call.
				void setOrder(long flag) {
					super.setOrder(0);
					if (fex != null) {
						fex.setOrder(flag);
						this.useEval |= fex.useEval;
						this.order = fex.getOrder();
					}
				}
			};
		}
	}

	/**
	 * An unknown comparator name throws XQLException; all selects the variant that needs every
	 * left value to satisfy the relation, instead of at least one.
	 */
	public static XQLExpression createComparisonByName(XQLQuery q, XQLExpression left, String name, Object right, boolean all) {
		XQLRelationship r = XQL.findRelationship(name);
		if (r == null) {
			throw new XQLException("Comparator '" + name + "' not defined!");
		}
		if (all) {
			return new AllComparisonExpression(q, left, r, right);
		}
		return new ComparisonExpression(q, left, r, right);
	}

	/**
	 * "*" matches any element child, and "p:*" becomes a prefix step whose stored prefix drops only
	 * the trailing "*", e.g. "ns:*" gives "ns:". Any other name is matched exactly.
	 */
	public static XQLExpression createStep(XQLQuery q, String name) {
		if (name.equals("*")) {
			return new ChildWildcardExpression(q);
		}
		if (name.endsWith(":*")) {
			return new ChildPrefixExpression(q, name.substring(0, name.length() - 1));
		}
		return new ChildNameExpression(q, name);
	}

	/**
	 * "*" selects every attribute of a node; any other name selects the one attribute with that
	 * exact name.
	 */
	public static XQLExpression createAttributeStep(XQLQuery q, String name) {
		if (name.equals("*")) {
			return new AttributeWildcardExpression(q);
		}
		return new AttributeExpression(q, name);
	}

	
	
	// ***********
	// * Classes
	// ***********
	
	
	/**
	 * Base class for function call expressions.
	 */
	static abstract class FunctionCall extends XQLExpression {
		/**
		 * Parsed argument list; entries may be XQLExpression nodes or plain values, and setOrder
		 * touches only the expressions.
		 */
		Object[] args;
		String name;

		FunctionCall(XQLQuery query, Object[] args, String name) {
			super(query);
			this.args = args;
			this.name = name;
		}

		/**
		 * Arguments are ordered with flag 0 and pass up only useEval; their order bits are not
		 * merged into the call's order.
		 */
		void setOrder(long flag) {
			super.setOrder(0);
			for (int i = 0; i < this.args.length; ++i) {
				if (this.args[i] instanceof XQLExpression) {
					XQLExpression x = (XQLExpression) this.args[i];
					x.setOrder(0);
					this.useEval |= x.useEval;
				}
			}
		}

		public String toString() {
			return this.name + "(...)" + super.toString();
		}
	}

	/**
	 * Base class for binary XQLExpression implementations.
	 */
	static abstract class BinaryExpression extends XQLExpression {
		XQLExpression left;
		XQLExpression right;

		BinaryExpression(XQLQuery query, XQLExpression left, XQLExpression right) {
			super(query);
			this.left = left;
			this.right = right;
		}
	}

	/**
	 * Pairs left nodes with right items that follow them as siblings; immediate limits the match
	 * to the very next sibling.
	 */
	static class FollowingSiblingExpression extends BinaryExpression {
		boolean immediate;

		public FollowingSiblingExpression(XQLQuery query, XQLExpression left, XQLExpression right, boolean immediate) {
			super(query, left, right);
			this.immediate = immediate;
		}

		/**
		 * Both sides are evaluated once against input item i; each left node and its matching
		 * right items are added side by side to one OrderedXQLResult, which is then added as a
		 * whole.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult leftResult = new XQLResult();
			this.left.eval(i, refs, leftResult);
			XQLResult rightResult = new XQLResult();
			this.right.eval(i, refs, rightResult);
			XQLResult res = new OrderedXQLResult(this.query);
			for (int j = 0; j < leftResult.length; ++j) {
				int rightMatchStart = 0;
				Object obj = leftResult.values[j];
				// Left values that are not DOM nodes are skipped.
				if (obj instanceof Node) {
					VarBinding vs = leftResult.getBinding(j);
					Node node = (Node) obj;
					Node nextSibling = node.getNextSibling();
					// getNextSibling returns any node type, so a text node between two elements
					// means the later element is not the immediate sibling.
					if (this.immediate) {
						if (nextSibling == null) {
							continue;
						}
						for (int k = rightMatchStart; k < rightResult.length; ++k) {
							if (nextSibling.equals(rightResult.values[k])) {
								res.add(node, node, vs);
								res.add(k, rightResult);
								// The search for this left node resumes after the matched right
								// item, and the break keeps one match per left node.
								rightMatchStart = k + 1;
								break;
							}
						}
					} else if (nextSibling != null) {
						// Every later sibling is checked against the right items; the left node is
						// added once, before its first match, and obj is set to null to record
						// that.
						while (nextSibling != null) {
							for (int l = rightMatchStart; l < rightResult.length; ++l) {
								if (nextSibling.equals(rightResult.values[l])) {
									if (obj != null) {
										res.add(node, node, vs);
										obj = null;
									}
									res.add(l, rightResult);
									rightMatchStart = l + 1;
								}
							}
							nextSibling = nextSibling.getNextSibling();
						}
					}
				}
			}
			results.add(res);
		}

		public boolean matchItem(int i, XQLResult refs) {
			XQLResult res = new XQLResult();
			this.eval(i, refs, res);
			return res.toBoolean();
		}

		/**
		 * Both sides are ordered with 0 and all their order bits are ORed in, while And, Or,
		 * Intersect and Union keep only the bits the two sides share.
		 */
		void setOrder(long flag) {
			super.setOrder(flag);
			this.left.setOrder(0);
			this.right.setOrder(0);
			this.order |= this.left.getOrder() | this.right.getOrder();
		}

		public String toString() {
			return this.left.toString() + (this.immediate ? ";" : ";;") + this.right;
		}
	}

	static class OptionalExpression extends XQLExpression {
		XQLExpression operand;
		/**
		 * Boxed once, so the same Boolean object is stored with every marked node.
		 */
		Boolean flag;

		public OptionalExpression(XQLQuery query, XQLExpression operand, boolean flag) {
			super(query);
			this.operand = operand;
			this.flag = (flag ? Boolean.TRUE : Boolean.FALSE);
			this.useEval = true;
		}

		/**
		 * Every node in the operand's result is recorded in query.optionalMarks with the flag
		 * before it is passed through. Attribute nodes are passed through unmarked.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult local = new XQLResult();
			this.operand.eval(i, refs, local);
			for (int j = 0; j < local.length; ++j) {
				// A value that is not a Node makes the cast fail; the exception is swallowed and
				// the value is dropped, not passed through.
				try {
					Node node = (Node) local.values[j];
					if (node.getNodeType() != Node.ATTRIBUTE_NODE) {
						this.query.optionalMarks.add(node, this.flag, null);
					}
					results.add(j, local);
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Matching runs the full eval, so it records optional marks too.
		 */
		public boolean matchItem(int i, XQLResult refs) {
			XQLResult local = new XQLResult();
			this.eval(i, refs, local);
			return local.toBoolean();
		}

		/**
		 * useEval is set again after super.setOrder so it is true after ordering; the order is the
		 * operand's, because eval adds only operand items.
		 */
		void setOrder(long flag) {
			super.setOrder(0);
			this.operand.setOrder(flag);
			this.useEval = true;
			this.order = this.operand.getOrder();
		}

		public String toString() {
			return this.operand.toString() + (this.flag.booleanValue() ? "??" : "?");
		}
	}

	static class VariableExpression extends XQLExpression {
		String variableName;

		public VariableExpression(XQLQuery query, String variableName) {
			super(query);
			// Interned so that names can be compared by reference, as BoundVariable.resolve does.
			this.variableName = variableName.intern();
		}

		/**
		 * The value comes from refs.lookupVariable for item i. If item i carries a binding, each
		 * value is re-added with a BoundVariable that joins that binding to the value's own;
		 * without one, the looked-up result is added unchanged.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult res = refs.lookupVariable(i, this.variableName);
			XQLResult bound = res;
			VarBinding vs = refs.getBinding(i);
			if (vs != null) {
				bound = new XQLResult();
				for (int j = 0; j < res.length; ++j) {
					bound.add(res.sources[j], res.values[j], new BoundVariable(vs, res.getBinding(j)));
				}
			}
			results.add(bound);
		}

		public boolean matchItem(int i, XQLResult refs) {
			return refs.lookupVariable(i, this.variableName).toBoolean();
		}

		void setOrder(long flag) {
			super.setOrder(flag);
		}

		/**
		 * Reports no order bits, whatever flag setOrder received.
		 */
		long getOrder() {
			return 0;
		}

		public String toString() {
			return "$" + this.variableName;
		}

		static class BoundVariable extends VarBinding {
			VarBinding outerBinding;

			public BoundVariable(VarBinding outerVs, VarBinding vs) {
				super(null, null, vs);
				this.outerBinding = outerVs;
			}

			/**
			 * Only the outer binding's own name, compared by reference, goes to outerBinding;
			 * other names go to the inherited resolve over the inner binding passed to the
			 * constructor.
			 */
			XQLResult resolve(String name) {
				if (name == this.outerBinding.name) {
					return this.outerBinding.resolve(name);
				}
				return super.resolve(name);
			}
		}
	}

	/**
	 * Attaches the predicate to each source item under variableName rather than filtering.
	 */
	static class PredicateExpression extends XQLExpression {
		XQLExpression source;
		XQLExpression predicate;
		String variableName;

		public PredicateExpression(XQLQuery query, XQLExpression source, XQLExpression predicate, String variableName) {
			super(query);
			this.source = source;
			this.predicate = predicate;
			this.variableName = variableName.intern();
		}

		/**
		 * Every source item is kept; for item j, bindVariable receives the name, index j, the
		 * source result and the predicate, and the whole source result is then added.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult source = new XQLResult();
			this.source.eval(i, refs, source);
			int sourcen = source.length;
			for (int j = 0; j < sourcen; ++j) {
				source.bindVariable(j, this.variableName, j, source, this.predicate);
			}
			results.add(source);
		}

		public boolean matchItem(int i, XQLResult refs) {
			XQLResult local = new XQLResult();
			this.eval(i, refs, local);
			return local.toBoolean();
		}

		/**
		 * The predicate is ordered with 0 and the source with flag; the node's order is the
		 * source's, as eval adds exactly the source items.
		 */
		void setOrder(long flag) {
			super.setOrder(0);
			this.predicate.setOrder(0);
			this.source.setOrder(flag);
			this.useEval |= this.source.useEval;
			this.order = this.source.getOrder();
		}

		public String toString() {
			return "[" + this.predicate + "$" + this.variableName + "]" + super.toString();
		}
	}

	/**
	 * Marks source nodes with block entries in the query and passes the source items through.
	 */
	static class BlockExpression extends XQLExpression {
		XQLExpression[] expressions;
		String key;
		XQLExpression source;

		public BlockExpression(XQLQuery query, XQLExpression source, Vector expressions, String key) {
			super(query);
			this.source = source;
			// The Vector is copied into a fixed array, so later additions to or removals from it
			// do not affect this node.
			this.expressions = new XQLExpression[expressions.size()];
			expressions.copyInto(this.expressions);
			this.key = key;
		}

		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult source = new XQLResult();
			this.source.eval(i, refs, source);
			int sourcen = source.length;
			for (int j = 0; j < sourcen; ++j) {
				Object o = source.values[j];
				// Only DOM node items get a BlockEntry in query.blockMarks, built from index j,
				// the source result, the expressions and key; other items pass through unmarked.
				if (o instanceof Node) {
					this.query.blockMarks.add((Node) o, new BlockEntry(j, source, this.expressions, this.key), null);
				}
			}
			results.add(source);
		}

		/**
		 * Evaluates only the source, so matching records no block marks.
		 */
		public boolean matchItem(int i, XQLResult refs) {
			XQLResult local = new XQLResult();
			this.source.eval(i, refs, local);
			return local.toBoolean();
		}

		/**
		 * Block expressions are ordered with 0 and add neither order nor useEval; only the source
		 * shapes this node's order.
		 */
		void setOrder(long flag) {
			super.setOrder(0);
			for (int i = 0; i < this.expressions.length; ++i) {
				this.expressions[i].setOrder(0);
			}
			this.source.setOrder(flag);
			this.useEval |= this.source.useEval;
			this.order = this.source.getOrder();
		}

		public String toString() {
			return this.source.toString() + "{...}";
		}
	}

	static class FilterExpression extends XQLExpression {
		XQLExpression source;
		XQLExpression predicate;

		FilterExpression(XQLQuery query, XQLExpression source, XQLExpression predicate) {
			super(query);
			this.source = source;
			this.predicate = predicate;
		}

		/**
		 * Keeps source item j when predicate.effectiveBoolean is true for it; the predicate sees
		 * the source result as its input, not the outer refs.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult source = new XQLResult();
			this.source.eval(i, refs, source);
			int sourcen = source.length;
			for (int j = 0; j < sourcen; ++j) {
				if (this.predicate.effectiveBoolean(j, source)) {
					results.add(j, source);
				}
			}
		}

		/**
		 * Uses predicate.matchItem rather than effectiveBoolean and stops at the first source item
		 * that passes.
		 */
		public boolean matchItem(int i, XQLResult refs) {
			XQLResult source = new XQLResult();
			this.source.eval(i, refs, source);
			int sourcen = source.length;
			for (int j = 0; j < sourcen; ++j) {
				if (this.predicate.matchItem(j, source)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Unlike PredicateExpression and BlockExpression, the source here is ordered with 0, not
		 * with flag.
		 */
		void setOrder(long flag) {
			super.setOrder(0);
			this.predicate.setOrder(0);
			this.source.setOrder(0);
			this.useEval |= this.source.useEval;
			this.order = this.source.getOrder();
		}

		public String toString() {
			return this.source.toString() + "[" + this.predicate + "]";
		}
	}

	public static class IndexedExpression extends XQLExpression {
		/**
		 * Start 0 with end -1 means the whole result: for 5 items, j runs from 0 to 5 - 1 = 4. It
		 * is used when no index or range was added.
		 */
		static final IndexRange ALL = new IndexRange(null, 0, -1);
		XQLExpression operand;
		IndexRange ranges;

		public IndexedExpression(XQLQuery query, XQLExpression operand) {
			super(query);
			this.operand = operand;
		}

		/**
		 * addIndex and addRange prepend to the chain; matches checks every link, so the chain
		 * selects the union of its ranges, whatever order they were added in.
		 */
		public void addIndex(int idx) {
			this.ranges = new IndexRange(this.ranges, idx);
		}

		public void addRange(int start, int end) {
			this.ranges = new IndexRange(this.ranges, start, end);
		}

		/**
		 * Indexes are zero-based positions within the operand's result for item i. With
		 * addIndex(0) and addRange(-2, -1) on 5 items, positions 0, 3 and 4 are kept in their
		 * original order.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult local = new XQLResult();
			this.operand.eval(i, refs, local);
			int size = local.length;
			IndexRange r = (this.ranges == null) ? ALL : this.ranges;
			for (int j = 0; j < size; ++j) {
				if (r.matches(j, size)) {
					results.add(j, local);
				}
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			XQLResult local = new XQLResult();
			this.operand.eval(i, refs, local);
			int size = local.length;
			IndexRange r = (this.ranges == null) ? ALL : this.ranges;
			for (int j = 0; j < size; ++j) {
				if (r.matches(j, size)) {
					return true;
				}
			}
			return false;
		}

		void setOrder(long flag) {
			super.setOrder(0);
			this.operand.setOrder(0);
			this.useEval |= this.operand.useEval;
			this.order = this.operand.getOrder();
		}

		public String toString() {
			return "" + this.operand + "[...]" + super.toString();
		}
	}

	/**
	 * Chain of index ranges; negative bounds count from the end of the result.
	 */
	static class IndexRange {
		final int start;
		final int end;
		final IndexRange parent;

		public IndexRange(IndexRange parent, int index) {
			this.parent = parent;
			this.end = index;
			this.start = index;
		}

		public IndexRange(IndexRange parent, int start, int end) {
			this.parent = parent;
			this.start = start;
			this.end = end;
		}

		final boolean matches(int j, int n) {
			if (this.parent != null && this.parent.matches(j, n)) {
				return true;
			}
			// A negative bound is added to n. For start 1, end -2 and n 6, start stays 1 and end
			// becomes 6 - 2 = 4, so positions 1 to 4 match.
			return (this.start >= 0) ? ((this.end >= 0) ? (j >= this.start && j <= this.end)
					: (j >= this.start && j <= n + this.end)) : ((this.end >= 0)
					? (j >= n + this.start && j <= this.end)
					: (j >= n + this.start && j <= n + this.end));
		}
	}

	static abstract class ComparisonBase extends XQLExpression {
		XQLRelationship relation;
		XQLExpression left;
		/**
		 * Either an XQLExpression, evaluated for the same input item, or a fixed value used as is.
		 */
		Object right;

		ComparisonBase(XQLQuery query, XQLExpression left, XQLRelationship relation, Object right) {
			super(query);
			this.left = left;
			this.relation = relation;
			this.right = right;
		}

		/**
		 * Right is ordered with 0 and passes up only useEval; only the left side's order bits are
		 * ORed into this node's order.
		 */
		void setOrder(long flag) {
			super.setOrder(flag);
			this.left.setOrder(0);
			this.useEval |= this.left.useEval;
			if (this.right instanceof XQLExpression) {
				((XQLExpression) this.right).setOrder(0);
				this.useEval |= ((XQLExpression) this.right).useEval;
			}
			this.order |= this.left.getOrder();
		}
	}

	static class AllComparisonExpression extends ComparisonBase {
		public AllComparisonExpression(XQLQuery query, XQLExpression left, XQLRelationship relation, Object right) {
			super(query, left, relation, right);
		}

		/**
		 * An empty left side or an empty right result gives nothing, and only the first right
		 * value is compared. If the relation holds for every left value, all left items are added;
		 * one failure adds none, so with values 3 and 12 failing for 12, nothing is added.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult local = new XQLResult();
			this.left.eval(i, refs, local);
			int n = local.length;
			if (n == 0) {
				return;
			}
			Object rv = null;
			if (this.right instanceof XQLExpression) {
				rv = new XQLResult();
				((XQLExpression) this.right).eval(i, refs, (XQLResult) rv);
				if (((XQLResult) rv).length == 0) {
					return;
				}
				rv = ((XQLResult) rv).firstValue();
			} else {
				rv = this.right;
			}
			for (int j = 0; j < n; ++j) {
				Object lv = local.values[j];
				if (!this.relation.holdsBetween(lv, rv)) {
					return;
				}
			}
			results.add(local);
		}

		/**
		 * Same test as eval, returning the verdict; an empty left side is false, not vacuously
		 * true.
		 */
		public boolean matchItem(int i, XQLResult refs) {
			XQLResult local = new XQLResult();
			this.left.eval(i, refs, local);
			int n = local.length;
			if (n == 0) {
				return false;
			}
			Object rv = null;
			if (this.right instanceof XQLExpression) {
				rv = new XQLResult();
				((XQLExpression) this.right).eval(i, refs, (XQLResult) rv);
				if (((XQLResult) rv).length == 0) {
					return false;
				}
				rv = ((XQLResult) rv).firstValue();
			} else {
				rv = this.right;
			}
			for (int j = 0; j < n; ++j) {
				Object lv = local.values[j];
				if (!this.relation.holdsBetween(lv, rv)) {
					return false;
				}
			}
			return true;
		}

		public String toString() {
			return "$all$ " + this.left + " $relop$ " + this.right;
		}
	}

	static class ComparisonExpression extends ComparisonBase {
		public ComparisonExpression(XQLQuery query, XQLExpression left, XQLRelationship relation, Object right) {
			super(query, left, relation, right);
		}

		/**
		 * Existential form: each left item whose value satisfies the relation against the first
		 * right value is added, and the rest are dropped.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult local = new XQLResult();
			this.left.eval(i, refs, local);
			int n = local.length;
			if (n == 0) {
				return;
			}
			Object rv = null;
			// The right expression runs once per input item, not once per left value.
			if (this.right instanceof XQLExpression) {
				rv = new XQLResult();
				((XQLExpression) this.right).eval(i, refs, (XQLResult) rv);
				if (((XQLResult) rv).length == 0) {
					return;
				}
				rv = ((XQLResult) rv).firstValue();
			} else {
				rv = this.right;
			}
			for (int j = 0; j < n; ++j) {
				Object lv = local.values[j];
				if (this.relation.holdsBetween(lv, rv)) {
					results.add(j, local);
				}
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			XQLResult local = new XQLResult();
			this.left.eval(i, refs, local);
			int n = local.length;
			if (n == 0) {
				return false;
			}
			Object rv = null;
			if (this.right instanceof XQLExpression) {
				rv = new XQLResult();
				((XQLExpression) this.right).eval(i, refs, (XQLResult) rv);
				if (((XQLResult) rv).length == 0) {
					return false;
				}
				rv = ((XQLResult) rv).firstValue();
			} else {
				rv = this.right;
			}
			for (int j = 0; j < n; ++j) {
				Object lv = local.values[j];
				if (this.relation.holdsBetween(lv, rv)) {
					return true;
				}
			}
			return false;
		}

		public String toString() {
			return this.left.toString() + " $relop$ " + this.right;
		}
	}

	static class SelfExpression extends XQLExpression {
		public SelfExpression(XQLQuery query) {
			super(query);
		}

		public String toString() {
			return "." + super.toString();
		}

		/**
		 * Passes item i through unchanged; matchItem is true for any item.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			results.add(i, refs);
		}

		public boolean matchItem(int i, XQLResult refs) {
			return true;
		}
	}

	static class AttributeWildcardExpression extends XQLExpression {
		public AttributeWildcardExpression(XQLQuery query) {
			super(query);
		}

		/**
		 * Attributes are added with the element as source and item i's binding; getAttributes
		 * gives null for nodes other than elements, so those add nothing.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				Node node = (Node) obj;
				NamedNodeMap attrs = node.getAttributes();
				if (attrs != null) {
					int attrn = attrs.getLength();
					if (attrn > 0) {
						VarBinding vs = refs.getBinding(i);
						for (int j = 0; j < attrn; ++j) {
							results.add(node, attrs.item(j), vs);
						}
					}
				}
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				NamedNodeMap attrs = ((Node) obj).getAttributes();
				if (attrs != null) {
					return attrs.getLength() > 0;
				}
			}
			return false;
		}

		public String toString() {
			return "@*";
		}

	}

	static class AttributeExpression extends XQLExpression {
		final String name;

		public AttributeExpression(XQLQuery query, String name) {
			super(query);
			// Stored interned; getNamedItem matches the exact qualified name, so "a:id" and "id"
			// are different attributes.
			this.name = name.intern();
		}

		public void eval(int i, XQLResult refs, XQLResult results) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				Node node = (Node) obj;
				NamedNodeMap attrs = node.getAttributes();
				if (attrs != null) {
					Node attr = attrs.getNamedItem(this.name);
					if (attr != null) {
						results.add(node, attr, refs.getBinding(i));
					}
				}
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				NamedNodeMap attrs = ((Node) obj).getAttributes();
				if (attrs != null) {
					Node attr = attrs.getNamedItem(this.name);
					if (attr != null) {
						return true;
					}
				}
			}
			return false;
		}

		public String toString() {
			return "@" + this.name;
		}

		/**
		 * ORs into order the value XQLSource.getAStringSecret gives for the attribute name; an
		 * enclosing PathExpression reads it through getOrder as stepFlags.
		 */
		void setOrder(long flag) {
			super.setOrder(flag);
			this.order |= XQLSource.getAStringSecret(this.name);
		}
	}

	static class ChildWildcardExpression extends XQLExpression {
		public ChildWildcardExpression(XQLQuery query) {
			super(query);
		}

		/**
		 * Batch form of eval: the element children of all source items in one pass, in source
		 * order. Text, comments and other nodes are skipped.
		 */
		void evalAll(XQLResult sources, XQLResult results) {
			int n = sources.length;
			Object[] items = sources.values;
			for (int i = 0; i < n; ++i) {
				Object obj = items[i];
				if (obj instanceof Node) {
					VarBinding vs = sources.getBinding(i);
					Node child;
					for (child = ((Node) obj).getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.getNodeType() == Node.ELEMENT_NODE) {
							results.add(child, child, vs);
						}
					}
				}
			}
		}

		/**
		 * Each element child is added as its own source, with item i's binding; items that are not
		 * nodes add nothing.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				Node child = ((Node) obj).getFirstChild();
				VarBinding vs = refs.getBinding(i);
				for (; child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						results.add(child, child, vs);
					}
				}
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				Node child;
				for (child = ((Node) obj).getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						return true;
					}
				}
			}
			return false;
		}

		public String toString() {
			return "*";
		}
	}

	static class ChildPrefixExpression extends XQLExpression {
		final String prefix;

		/**
		 * The stored prefix includes its colon as createStep builds it, so "ns:" does not match
		 * "nsx:item".
		 */
		public ChildPrefixExpression(XQLQuery query, String name) {
			super(query);
			this.prefix = name.intern();
		}

		public void eval(int i, XQLResult refs, XQLResult results) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				Node child = ((Node) obj).getFirstChild();
				VarBinding vs = refs.getBinding(i);
				for (; child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						// The prefix test is a plain startsWith of "p:" on the qualified node name.
						if (child.getNodeName().startsWith(this.prefix)) {
							results.add(child, child, vs);
						}
					}
				}
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				Node child;
				for (child = ((Node) obj).getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						if (child.getNodeName().startsWith(this.prefix)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		public String toString() {
			return this.prefix + "*";
		}
	}

	static class ChildNameExpression extends XQLExpression {
		final String name;

		public ChildNameExpression(XQLQuery query, String name) {
			super(query);
			this.name = name.intern();
		}

		/**
		 * ORs in the value XQLSource.getStringSecret gives for the element name; eval and evalAll
		 * then use the whole order as a mask that a source node must contain.
		 */
		void setOrder(long flag) {
			super.setOrder(flag);
			this.order |= XQLSource.getStringSecret(this.name);
		}

		void evalAll(XQLResult srcs, XQLResult results) {
			int n = srcs.length;
			Object[] items = srcs.values;
			// A source node is scanned only if secretOf holds every bit of order. With order 6
			// (110), secretOf 14 (1110) gives 6 & 14 = 6 and is scanned, while secretOf 4 gives 4
			// and is skipped; order 0 scans all.
			long srcSecret = this.order;
			for (int i = 0; i < n; ++i) {
				// An item that is not a Node fails the cast and is skipped by the catch.
				try {
					Node src = (Node) items[i];
					if (srcSecret == 0 || (srcSecret & this.query.secretOf(src)) == srcSecret) {
						Node child = src.getFirstChild();
						VarBinding vs = srcs.getBinding(i);
						for (; child != null; child = child.getNextSibling()) {
							if (child.getNodeType() == Node.ELEMENT_NODE) {
								if (child.getNodeName().equals(this.name)) {
									results.add(child, child, vs);
								}
							}
						}
					}
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Same mask test as evalAll for one item, with an instanceof check instead of a caught
		 * cast; children must match the qualified name exactly.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			Object obj = refs.values[i];
			if (obj instanceof Node && (this.order == 0 || (this.order & this.query.secretOf((Node) obj)) == this.order)) {
				Node child = ((Node) obj).getFirstChild();
				VarBinding vs = refs.getBinding(i);
				for (; child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						if (child.getNodeName().equals(this.name)) {
							results.add(child, child, vs);
						}
					}
				}
			}
		}

		/**
		 * Scans children without the order mask used by eval.
		 */
		public boolean matchItem(int i, XQLResult refs) {
			Object obj = refs.values[i];
			if (obj instanceof Node) {
				Node child;
				for (child = ((Node) obj).getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						if (child.getNodeName().equals(this.name)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		public String toString() {
			return this.name;
		}
	}

	static class AndExpression extends BinaryExpression {
		public AndExpression(XQLQuery query, XQLExpression left, XQLExpression right) {
			super(query, left, right);
		}

		/**
		 * Adds Boolean.TRUE for item i, not the item itself, when both sides match; right is not
		 * tried once left fails.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			if (this.left.matchItem(i, refs) && this.right.matchItem(i, refs)) {
				results.add(i, refs, Boolean.TRUE);
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			return this.left.matchItem(i, refs) && this.right.matchItem(i, refs);
		}

		/**
		 * Order keeps the bits both sides report: left 5 (101) and right 6 (110) give 4 (100).
		 */
		public void setOrder(long flag) {
			super.setOrder(0);
			this.left.setOrder(0);
			this.right.setOrder(0);
			this.order |= (this.left.getOrder() & this.right.getOrder());
		}

		public String toString() {
			return "" + this.left + " $and$ " + this.right;
		}
	}

	static class OrExpression extends BinaryExpression {
		public OrExpression(XQLQuery query, XQLExpression left, XQLExpression right) {
			super(query, left, right);
		}

		/**
		 * Adds Boolean.TRUE for item i when either side matches; right is tried only when left
		 * fails.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			if (this.left.matchItem(i, refs) || this.right.matchItem(i, refs)) {
				results.add(i, refs, Boolean.TRUE);
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			return this.left.matchItem(i, refs) || this.right.matchItem(i, refs);
		}

		/**
		 * As in AndExpression, only the bits both sides report are kept.
		 */
		void setOrder(long flag) {
			super.setOrder(0);
			this.left.setOrder(0);
			this.right.setOrder(0);
			this.order |= (this.left.getOrder() & this.right.getOrder());
		}

		public String toString() {
			return "" + this.left + " $or$ " + this.right;
		}
	}

	static class IntersectExpression extends BinaryExpression {
		public IntersectExpression(XQLQuery query, XQLExpression left, XQLExpression right) {
			super(query, left, right);
		}

		/**
		 * Each side is gathered in an OrderedXQLResult, and an empty left returns before right is
		 * evaluated. The loop walks the smaller side and keeps the source and value pairs that the
		 * larger side contains, with the smaller side's binding; 3 left and 8 right items make 3
		 * contains calls.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			OrderedXQLResult c = new OrderedXQLResult(this.query);
			this.left.eval(i, refs, c);
			if (c.length == 0) {
				return;
			}
			OrderedXQLResult d = new OrderedXQLResult(this.query);
			this.right.eval(i, refs, d);
			if (d.length == 0) {
				return;
			}
			XQLResult small;
			OrderedXQLResult larger;
			if (c.length > d.length) {
				small = d;
				larger = c;
			} else {
				small = c;
				larger = d;
			}
			for (int j = 0; j < small.length; ++j) {
				Node obj = small.sources[j];
				Object n = small.values[j];
				if (larger.contains(obj, n)) {
					results.add(obj, n, small.getBinding(j));
				}
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			return this.left.matchItem(i, refs) && this.right.matchItem(i, refs);
		}

		/**
		 * Both sides receive the caller's flag, unlike And and Or, and their shared bits form the
		 * order.
		 */
		void setOrder(long flag) {
			super.setOrder(flag);
			this.left.setOrder(flag);
			this.right.setOrder(flag);
			this.order |= (this.left.getOrder() & this.right.getOrder());
		}

		public String toString() {
			return "" + this.left + " $intersect$ " + this.right;
		}
	}

	static class UnionExpression extends BinaryExpression {
		public UnionExpression(XQLQuery query, XQLExpression left, XQLExpression right) {
			super(query, left, right);
		}

		/**
		 * The side with more items is added first, and on equal lengths the right side comes
		 * first: with 2 left and 5 right items, the 5 are added before the 2.
		 */
		void evalAll(XQLResult sources, XQLResult results) {
			XQLResult c = new OrderedXQLResult(this.query);
			XQLResult d = new OrderedXQLResult(this.query);
			this.left.evalAll(sources, c);
			this.right.evalAll(sources, d);
			if (c.length > d.length) {
				results.add(c);
				results.add(d);
			} else {
				results.add(d);
				results.add(c);
			}
		}

		public void eval(int i, XQLResult refs, XQLResult results) {
			XQLResult c = new OrderedXQLResult(this.query);
			XQLResult d = new OrderedXQLResult(this.query);
			this.left.eval(i, refs, c);
			this.right.eval(i, refs, d);
			if (c.length > d.length) {
				results.add(c);
				results.add(d);
			} else {
				results.add(d);
				results.add(c);
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			return this.left.matchItem(i, refs) || this.right.matchItem(i, refs);
		}

		void setOrder(long flag) {
			super.setOrder(flag);
			this.left.setOrder(flag);
			this.right.setOrder(flag);
			this.order |= (this.left.getOrder() & this.right.getOrder());
		}

		public String toString() {
			return "" + this.left + " | " + this.right;
		}
	}

	static class NotExpression extends XQLExpression {
		XQLExpression operand;

		public NotExpression(XQLQuery query, XQLExpression operand) {
			super(query);
			this.operand = operand;
		}

		public void eval(int i, XQLResult refs, XQLResult results) {
			if (!this.operand.matchItem(i, refs)) {
				results.add(i, refs, Boolean.TRUE);
			}
		}

		public boolean matchItem(int i, XQLResult refs) {
			return !this.operand.matchItem(i, refs);
		}

		/**
		 * The operand's useEval is carried up, but none of its order bits are.
		 */
		public void setOrder(long flag) {
			super.setOrder(0);
			this.operand.setOrder(0);
			this.useEval |= this.operand.useEval;
		}

		public String toString() {
			return "$not$ " + this.operand;
		}
	}

	static class DescendantRootExpression extends PathExpression {
		public DescendantRootExpression(XQLQuery query, XQLExpression step, boolean descendant) {
			// The start is a RootStepExpression, so the step runs on the document root of the
			// input item's source node, or also on its descendants when descendant is true.
			super(query, new RootStepExpression(query), step, descendant);
		}

		public String toString() {
			return (this.descendant ? "//" : "/") + this.step.toString();
		}

		static class RootStepExpression extends XQLExpression {
			public RootStepExpression(XQLQuery query) {
				super(query);
			}

			/**
			 * Uses refs.sources[i], the item's source node, rather than its value, and adds the
			 * root as both source and value.
			 */
			public void eval(int i, XQLResult refs, XQLResult results) {
				Node root = XQLQuery.rootOf(refs.sources[i]);
				results.add(root, root, refs.getBinding(i));
			}

			public boolean matchItem(int i, XQLResult refs) {
				return true;
			}

			/**
			 * Returns 0, so PathExpression.setOrder sets the order of a root-started path to 0.
			 */
			public long getOrder() {
				return 0L;
			}
		}
	}

	static class PathExpression extends XQLExpression {
		XQLExpression start;
		XQLExpression step;
		/**
		 * Set by setOrder: startFlags copies the start's order and stepFlags the step's, which is
		 * the mask that roots and descendants must contain.
		 */
		long startFlags;
		long stepFlags;
		final boolean descendant;

		public PathExpression(XQLQuery query, XQLExpression start, XQLExpression step, boolean descendant) {
			super(query);
			this.start = start;
			this.step = step;
			this.descendant = descendant;
		}

		void evalAll(XQLResult refs, XQLResult results) {
			// large inputs are evaluated item by item
			if (refs.length > 100) {
				for (int i = 0; i < refs.length; ++i) {
					this.eval(i, refs, results);
				}
				return;
			}
			// With stepFlags 0 no node is filtered: the root test is skipped, and (0 & x) == 0
			// holds in the descendant test.
			long secret = this.stepFlags;
			XQLResult local = new XQLResult();
			XQLResult roots = new OrderedXQLResult(this.query);
			this.start.evalAll(refs, roots);
			int rootn = roots.length;
			for (int i = 0; i < rootn; ++i) {
				// A root value that is not a Node fails the cast; the catch drops that root and
				// the loop goes on with the next.
				try {
					Node root = (Node) roots.values[i];
					VarBinding vs = roots.getBinding(i);
					// A root lacking the mask is skipped along with its whole subtree.
					if (secret != 0 && (secret & this.query.secretOf(root)) != secret) {
						continue;
					}
					local.add(root, root, vs);
					if (!this.descendant) {
						continue;
					}
					// walk the subtree below root in document order, skipping subtrees whose secret does not match
					Node next;
					for (Node node = root.getFirstChild(); node != null; node = next) {
						if ((secret & this.query.secretOf(node)) == secret) {
							local.add(node, node, vs);
							next = node.getFirstChild();
						} else {
							next = node.getNextSibling();
						}
						// A matching node without children moves to its next sibling, as a skipped
						// node does; failing that, the loop below climbs to the first ancestor
						// below root that has a next sibling, and stops when the parent is root.
						if (next == null) {
							next = node.getNextSibling();
						}
						Node parent;
						for (; next == null; next = parent.getNextSibling()) {
							parent = node.getParentNode();
							if (root.equals(parent)) {
								next = null;
								break;
							}
							node = parent;
						}
					}
				} catch (Exception ex) {
				}
			}
			// The step runs once over all collected nodes rather than once per root.
			this.step.evalAll(local, results);
		}

		/**
		 * Per-item version of evalAll: gathers the start nodes of item i and, with descendant,
		 * their descendants that carry the mask, then hands them to step.evalAll.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			long secret = this.stepFlags;
			XQLResult local = new XQLResult();
			XQLResult roots = new OrderedXQLResult(this.query);
			this.start.eval(i, refs, roots);
			int rootn = roots.length;
			for (int j = 0; j < rootn; ++j) {
				Object obj = roots.values[j];
				if (obj instanceof Node) {
					Node root = (Node) obj;
					VarBinding vs = roots.getBinding(j);
					if (secret != 0 && (secret & this.query.secretOf(root)) != secret) {
						continue;
					}
					local.add(root, root, vs);
					if (!this.descendant) {
						continue;
					}
					Node next;
					for (Node node = root.getFirstChild(); node != null; node = next) {
						if ((secret & this.query.secretOf(node)) == secret) {
							local.add(node, node, vs);
							next = node.getFirstChild();
						} else {
							next = node.getNextSibling();
						}
						if (next == null) {
							next = node.getNextSibling();
						}
						for (; next == null; next = next.getNextSibling()) {
							next = node.getParentNode();
							if (root.equals(next)) {
								next = null;
								break;
							}
							if (next == null) {
								break;
							}
							node = next;
						}
					}
				}
			}
			this.step.evalAll(local, results);
		}

		/**
		 * Collects context nodes like eval but lets step.match decide, without building the step's
		 * results.
		 */
		public boolean matchItem(int i, XQLResult refs) {
			long secret = this.stepFlags;
			XQLResult local = new XQLResult();
			XQLResult roots = new OrderedXQLResult(this.query);
			this.start.eval(i, refs, roots);
			int rootn = roots.length;
			for (int j = 0; j < rootn; ++j) {
				Object obj = roots.values[j];
				if (obj instanceof Node) {
					Node root = (Node) obj;
					VarBinding vs = roots.getBinding(j);
					if (secret != 0 && (secret & this.query.secretOf(root)) != secret) {
						continue;
					}
					local.add(root, root, vs);
					if (!this.descendant) {
						continue;
					}
					Node next;
					for (Node node = root.getFirstChild(); node != null; node = next) {
						if ((secret & this.query.secretOf(node)) == secret) {
							local.add(node, node, vs);
							next = node.getFirstChild();
						} else {
							next = node.getNextSibling();
						}
						if (next == null) {
							next = node.getNextSibling();
						}
						Node parent;
						for (; next == null; next = parent.getNextSibling()) {
							parent = node.getParentNode();
							if (root.equals(parent)) {
								next = null;
								break;
							}
							node = parent;
						}
					}
				}
			}
			return this.step.match(local);
		}

		/**
		 * The step is ordered first because its order is the flag given to start; the path's order
		 * is then the start's.
		 */
		void setOrder(long flag) {
			this.step.setOrder(flag);
			this.start.setOrder(this.step.getOrder());
			this.startFlags = (this.order = this.start.getOrder());
			this.stepFlags = this.step.getOrder();
		}

		public String toString() {
			return this.start.toString() + (this.descendant ? "//" : "/") + this.step;
		}
	}

	static class RootExpression extends XQLExpression {
		public RootExpression(XQLQuery query) {
			super(query);
		}

		/**
		 * Maps item i to the root of its source node through XQLQuery.rootOf, keeping item i's
		 * binding.
		 */
		public void eval(int i, XQLResult refs, XQLResult results) {
			Node root = XQLQuery.rootOf(refs.sources[i]);
			results.add(root, root, refs.getBinding(i));
		}

		public boolean matchItem(int i, XQLResult refs) {
			return true;
		}

		public long getOrder() {
			return 0L;
		}

		public String toString() {
			return "/";
		}
	}

}
