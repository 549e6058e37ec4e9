/*
 * Registers itself with XQLSource when constructed and, for PDocument inputs with the structure
 * index enabled, builds a PDOM, refreshes that index and returns an XQLSource that reads secrets
 * and positions directly from PDOMNode; every other document gets null.
 */
package com.britelin.pdom;

import com.britelin.xql.XQLSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PDOMSourceManager implements XQLSource.Manager {

  public PDOMSourceManager() {
    XQLSource.addManager(this);
  }

  public XQLSource createFor(Document doc) {
    if ( doc instanceof PDocument ) {
      PDocument pdoc=(PDocument)doc;
      if ( !pdoc.structureIndexEnabled )
        return null;
      PDOM pdom=new PDOM(pdoc);
      pdom.updateStructureIndex();
      return new XQLSource(doc) {
        public long getNodeSecret(Node n) {
          return (n==null) ? 0L:((PDOMNode)n).getSecret();
        }
        protected int index(Node n) {
          return ((PDOMNode)n).getIndex();
        }
        final protected int maxindex() {
          // One past the document's last index, e.g. lastIndex 41 gives 42.
          return ((PDocument)ownerdoc).lastIndex()+1;
        }
      };
    }
    return null;
  }
}
