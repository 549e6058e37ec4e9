package com.britelin.pdom;

/**
 * Implemented by every node of a PDocument, the document included.
 */
public interface PDOMNode {

  /** The id given from the document's counter when the node was created; it never changes. */
  long getImmutableId();

  /** The position in document order given by the last PDOM.updateStructureIndex. */
  int getIndex();

  /** The structure bits given by the last PDOM.updateStructureIndex. */
  long getSecret();

  /** Called by PDOM.updateStructureIndex. */
  void setStructure(int index,long secret);
}
