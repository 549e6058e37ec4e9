/*
 * Evaluates a collection function call, either on the input item itself or, when fex is set, on
 * each item that fex yields for it. If the function object is an HttpGet and fex is null, evalAll
 * starts one ThreadedFunctionCall per input item, joins them in input order and adds their
 * results; other cases use the inherited evalAll. Incremental results are drained item by item,
 * sleeping until isAvailable reports each one ready.
 */
package com.britelin.xql;

class CollectionFunctionExpression extends ExpressionFactory.FunctionCall {
	XQLCollectionFunction function;
	XQLExpression expression;
	final boolean threaded;
	private final XQLExpression fex;

	CollectionFunctionExpression(XQLQuery query, Object[] args, String name, Object fun, XQLExpression fex) {
		super(query, args, name);
		this.fex = fex;
		this.function = (XQLCollectionFunction) fun;
		this.threaded = (this.function instanceof HttpGet);
	}

	public void evalAll(XQLResult refs, XQLResult results) {
		// HTTP requests run in parallel, one thread per input item
		if (this.threaded && this.fex == null) {
			Thread[] threads = new Thread[refs.length];
			XQLResult[] result = new XQLResult[refs.length];
			int j;
			for (j = 0; j < refs.length; ++j) {
				threads[j] = new ThreadedFunctionCall(this, result, j, refs, this);
				threads[j].start();
			}
			for (j = 0; j < refs.length; ++j) {
				try {
					threads[j].join();
					threads[j] = null;
				} catch (Exception ex) {
				}
				// A slot stays null when the call returned null, and then nothing is added for
				// that item.
				if (result[j] != null) {
					for (int k = 0; k < result[j].length; ++k) {
						// Items of an incremental result may arrive after the thread ends, so each
						// is awaited in turn; one that never becomes available stalls this loop.
						while (!result[j].isAvailable(k)) {
							try {
								Thread.sleep(300L);
							} catch (Exception ex2) {
							}
						}
						results.add(k, result[j]);
					}
				}
			}
		} else {
			super.evalAll(refs, results);
		}
	}

	public void eval(int i, XQLResult refs, XQLResult results) {
		if (this.fex == null) {
			XQLResult local = this.function.call(i, refs, this.args, this);
			if (local != null) {
				if (local.isIncremental()) {
					for (int j = 0; j < local.length; ++j) {
						while (!local.isAvailable(j)) {
							try {
								Thread.sleep(300L);
							} catch (Exception ex) {
							}
						}
						results.add(j, local);
					}
				} else {
					results.add(local);
				}
			}
		} else {
			XQLResult local = new XQLResult();
			this.fex.eval(i, refs, local);
			for (int j = 0; j < local.length; ++j) {
				XQLResult r = this.function.call(j, local, this.args, this);
				if (r != null) {
					if (r.isIncremental()) {
						for (int k = 0; k < r.length; ++k) {
							while (!r.isAvailable(k)) {
								try {
									Thread.sleep(500L);
								} catch (Exception ex2) {
								}
							}
							results.add(k, r);
						}
					} else {
						results.add(r);
					}
				}
			}
		}
	}

	/**
	 * Without fex, the truth of the function result decides, and null counts as false; with fex,
	 * one true result among the fex items is enough.
	 */
	public boolean matchItem(int i, XQLResult refs) {
		if (this.fex == null) {
			XQLResult local = this.function.call(i, refs, this.args, this);
			if (local == null) {
				return false;
			}
			return local.toBoolean();
		} else {
			XQLResult local = new XQLResult();
			this.fex.eval(i, refs, local);
			for (int j = 0; j < local.length; ++j) {
				XQLResult r = this.function.call(j, local, this.args, this);
				if (r != null && r.toBoolean()) {
					return true;
				}
			}
			return false;
		}
	}

	void setOrder(long flag) {
		super.setOrder(0);
		if (this.fex != null) {
			this.fex.setOrder(flag);
			this.useEval |= this.fex.useEval;
			this.order = this.fex.getOrder();
		}
	}
}
