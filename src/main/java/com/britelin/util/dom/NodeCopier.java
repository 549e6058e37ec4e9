/*
 * Copies a node into another document through importNode, which leaves the original where it is.
 */
package com.britelin.util.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NodeCopier {

  // a copy of node owned by doc; a document copies as its document element,
  // or as an empty fragment when it has none
  public static Node copy(Document doc,Node node,boolean deep) {
    if ( node.getNodeType()==Node.DOCUMENT_NODE ) {
      node=((Document)node).getDocumentElement();
      if ( node==null )
        return doc.createDocumentFragment();
    }
    // The copy is not attached to any parent in doc.
    return doc.importNode(node,deep);
  }
}
