/*
 * Wraps a PDocument to offer node lookup by immutable id, node URIs built from those ids, and the
 * structure index. The index is a pre-order numbering plus a set of name bits per node, written
 * into each PDOMNode by updateStructureIndex and recomputed in full on every call.
 */
package com.britelin.pdom;

import com.britelin.xql.XQLSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A persistent DOM: a PDocument with immutable node ids and a structure index.
 */
public class PDOM {

  PDocument doc;

  public PDOM(PDocument doc) {
    this.doc=doc;
  }

  public Document getDocument() {
    return doc;
  }

  /**
   * The node of the document with that immutable id, or null.
   */
  public Node getNode(long id) {
    return doc.nodeById(id);
  }

  /**
   * Numbers every node in document order, each element's attributes right after it, and gives
   * each node the bits of the element names strictly below it and of the attribute names of
   * itself and of the elements below it.
   */
  public void updateStructureIndex() {
    // Holds the document's lock, the same one nodeById takes, so renumbering and id lookups do not
    // interleave.
    synchronized (doc) {
      doc.last=-1;
      index(doc);
    }
  }

  // returns the node's bits as seen by its parent: its secret, plus its name if an element
  long index(Node n) {
    // Example: for a document holding <a x="1"><b/></a>, the document gets index 0, a gets 1, x
    // gets 2 and b gets 3. b stores 0 and a stores the bits of x and b. The document stores those
    // bits plus a's.
    int i=++doc.last;
    long secret=0L;
    NamedNodeMap attrs=n.getAttributes();
    if ( attrs!=null )
      for (int f=0; f<attrs.getLength(); f++) {
        Node attr=attrs.item(f);
        ((PDOMNode)attr).setStructure(++doc.last,0L);
        secret|=XQLSource.getAStringSecret(attr.getNodeName());
      }
    for (Node child=n.getFirstChild(); child!=null; child=child.getNextSibling())
      secret|=index(child);
    ((PDOMNode)n).setStructure(i,secret);
    if ( n.getNodeType()==Node.ELEMENT_NODE )
      secret|=XQLSource.getStringSecret(n.getNodeName());
    return secret;
  }

  public static long getImmutableNodeId(Node n) {
    return (n instanceof PDOMNode) ? ((PDOMNode)n).getImmutableId():-1L;
  }

  /**
   * The document's URI, '#' and the node's immutable id.
   */
  public static String getURI(Node n) {
    Document d=(n.getNodeType()==Node.DOCUMENT_NODE) ? (Document)n:n.getOwnerDocument();
    return d.getDocumentURI()+"#"+getImmutableNodeId(n);
  }
}
