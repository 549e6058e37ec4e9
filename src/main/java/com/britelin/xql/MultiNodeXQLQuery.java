/*
 * Runs one query over several input nodes. It evaluates the root expression once per node, using
 * that node's array position as the context index, and orders everything into a single result.
 * While execute runs, contextResults holds the inputs so the registered context() function can
 * return them. Afterwards it is null again.
 */
package com.britelin.xql;

import org.w3c.dom.Node;

/**
A query evaluated against an array of nodes at once.<p>

As the query evaluates, it uses the position of each node in the array as the context index, starting from 0.<p>

For example, if the <code>Node[]</code> given to <code>execute</code> is for three documents doc1, doc2 and doc3 (in that order), then the context index value of 0 refers to doc1, 1 refers to doc2, and 2 to doc3 throughout the entire query.
*/

public class MultiNodeXQLQuery extends XQLQuery {

  XQLResult contextResults; // inputs to the query: array of nodes

  static {
    // context() function, returns the input nodes of the running query
    XQL.addCollectionFunction("context",
      new XQLCollectionFunction() {
      public XQLResult call(int contextindex,XQLResult context,Object[] parms) {
        XQLQuery current=getXQLQuery();
        // Gives null unless the running query is a MultiNodeXQLQuery.
        if ( current instanceof MultiNodeXQLQuery ) {
          return ((MultiNodeXQLQuery)current).contextResults;
        }
        return null;
      }
    });
  }

  public MultiNodeXQLQuery(String original) {
    super(original);
  }

  /** Callable over and over.  Synchronized. */
  public final synchronized XQLResult execute(Node[] rootnode) {

    clean(null);
    int count=rootnode.length;
    OrderedXQLResult result=new OrderedXQLResult(this);
    contextResults=new XQLResult(count);
    // Each input node is both source and item, with no binding.
    for (int c=0; c<count; c++)
      contextResults.add(rootnode[c],rootnode[c],null);

    for (int c=0; c<count; c++)
      rootExpression.eval(c,contextResults,result);

    XQLResult finalresult=finishResult(orderResult(result));
    // State and counter are reset after ordering so the next execute on this object starts fresh.
    state=INITIAL_STATE;
    counter=0;
    contextResults=null;
    return finalresult;
  }
}
