/*
 * Performs one item's call for CollectionFunctionExpression.evalAll: work calls the owner's
 * function on item index of refs and stores the result in shared slot index, which evalAll reads
 * after join.
 */
package com.britelin.xql;

class ThreadedFunctionCall extends WorkerThread {
	private final XQLResult[] results;
	private final int index;
	private final XQLResult refs;
	private final XQLExpression self;
	private final CollectionFunctionExpression owner;

	ThreadedFunctionCall(CollectionFunctionExpression owner, XQLResult[] results, int index, XQLResult refs, XQLExpression self) {
		super();
		this.owner = owner;
		this.results = results;
		this.index = index;
		this.refs = refs;
		this.self = self;
	}

	public void work() {
		this.results[this.index] = this.owner.function.call(this.index, this.refs, this.owner.args, this.self);
	}
}
