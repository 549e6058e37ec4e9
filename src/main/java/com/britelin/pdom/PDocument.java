/*
 * Xerces document that builds every node as one of the nested P* classes. Each carries an
 * immutable id, plus the index and secret that PDOM.updateStructureIndex writes. The document owns
 * the id counter and an id-to-node map that nodeById builds lazily; PDOM.getNode goes through it.
 * Ids are given out in the P* constructors and replaced in their cloneNode overrides. The parser
 * reaches the create methods because PDOMFactory names this class as its document class.
 */
package com.britelin.pdom;

import java.util.HashMap;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.DOMMessageFormatter;
import org.apache.xerces.dom.DocumentFragmentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.DocumentTypeImpl;
import org.apache.xerces.dom.ElementDefinitionImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.dom.EntityImpl;
import org.apache.xerces.dom.EntityReferenceImpl;
import org.apache.xerces.dom.NotationImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A Xerces document whose create methods, and so parsing and importNode, make PDOM nodes. Each
 * node takes a fresh immutable id from the document's counter when it is created or cloned.
 */
public class PDocument extends DocumentImpl implements PDOMNode {

  /** Whether queries may use the structure index (PDOMSourceManager). */
  public boolean structureIndexEnabled;

  /**
   * Ids are unique only within one document, which is why PDOM.getURI pairs them with the document
   * URI.
   */
  long ids;                    // the id counter; the document itself takes 0
  /**
   * The document's own PDOMNode state; as the root of the structure index, the document gets index
   * 0.
   */
  long id; int index; long secret;
  int last;                    // highest index given by the last updateStructureIndex
  HashMap<Long,Node> nodes;    // id -> node, rebuilt when the tree has changed
  /**
   * The changes() count seen when nodes was last built.
   */
  int nodesChanges;
  PDOM pdom;                   // the factory's PDOM, kept as long as the document

  public PDocument() {
    id=nextId();
  }

  /**
   * Hands out the counter's current value and then advances it by one, so ids follow creation
   * order.
   */
  long nextId() {
    return ids++;
  }

  /** The highest index given by the last PDOM.updateStructureIndex. */
  public int lastIndex() {
    return last;
  }

  /**
   * Synchronized on the document, the same lock updateStructureIndex holds. The map is rebuilt by
   * a full walk whenever the change count differs from the recorded one. So after an edit, the
   * first lookup pays for a walk and later lookups are plain hash gets. A node not reachable from
   * the document, such as a removed one, gives null.
   */
  synchronized Node nodeById(long id) {
    if ( nodes==null||nodesChanges!=changes() ) {
      nodes=new HashMap<Long,Node>();
      map(this);
      nodesChanges=changes();
    }
    return nodes.get(id);
  }

  /**
   * Pre-order walk over children and attributes, with the same reach as PDOM.index; every node met
   * must be a PDOMNode or the cast fails. Entities and notations held in the document type's maps
   * are never children, so they are not found.
   */
  void map(Node n) {
    nodes.put(((PDOMNode)n).getImmutableId(),n);
    NamedNodeMap attrs=n.getAttributes();
    if ( attrs!=null )
      for (int f=0; f<attrs.getLength(); f++)
        nodes.put(((PDOMNode)attrs.item(f)).getImmutableId(),attrs.item(f));
    for (Node child=n.getFirstChild(); child!=null; child=child.getNextSibling())
      map(child);
  }

  public long getImmutableId() { return id; }
  public int getIndex() { return index; }
  public long getSecret() { return secret; }
  public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }

  // the name check of the CoreDocumentImpl create methods
  void checkName(String name) {
    // Turning errorChecking off skips the check; with XML version 1.1, the wider 1.1 name rules
    // apply.
    if ( errorChecking&&!isXMLName(name,"1.1".equals(getXmlVersion())) )
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
        DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN,"INVALID_CHARACTER_ERR",null));
  }

  // the id for a clone of a node of this document
  static long cloneId(Node n) {
    // Uses the copy's owner, which is the original's document, so the copy draws its id from the
    // same counter.
    return ((PDocument)n.getOwnerDocument()).nextId();
  }

  // create methods --------------------------------------------------

  public Element createElement(String tagName) throws DOMException {
    // The name check is repeated here because this override replaces the base create method that
    // performed it.
    checkName(tagName);
    return new PElement(this,tagName);
  }

  public Element createElementNS(String namespaceURI,String qualifiedName) throws DOMException {
    return new PElementNS(this,namespaceURI,qualifiedName);
  }

  public Element createElementNS(String namespaceURI,String qualifiedName,String localpart) throws DOMException {
    return new PElementNS(this,namespaceURI,qualifiedName,localpart);
  }

  public Attr createAttribute(String name) throws DOMException {
    checkName(name);
    return new PAttr(this,name);
  }

  public Attr createAttributeNS(String namespaceURI,String qualifiedName) throws DOMException {
    return new PAttrNS(this,namespaceURI,qualifiedName);
  }

  public Attr createAttributeNS(String namespaceURI,String qualifiedName,String localpart) throws DOMException {
    return new PAttrNS(this,namespaceURI,qualifiedName,localpart);
  }

  /**
   * Text, CDATA and comment data carry no name to check, so these methods construct directly.
   */
  public Text createTextNode(String data) {
    return new PText(this,data);
  }

  public CDATASection createCDATASection(String data) throws DOMException {
    return new PCDATASection(this,data);
  }

  public Comment createComment(String data) {
    return new PComment(this,data);
  }

  public ProcessingInstruction createProcessingInstruction(String target,String data) throws DOMException {
    checkName(target);
    return new PProcessingInstruction(this,target,data);
  }

  public EntityReference createEntityReference(String name) throws DOMException {
    checkName(name);
    return new PEntityReference(this,name);
  }

  /**
   * A fragment is not a child of the document, so its nodes are numbered and found by id only once
   * they are inserted into the tree.
   */
  public DocumentFragment createDocumentFragment() {
    return new PDocumentFragment(this);
  }

  public DocumentType createDocumentType(String qualifiedName,String publicID,String systemID) throws DOMException {
    checkName(qualifiedName);
    return new PDocumentType(this,qualifiedName,publicID,systemID);
  }

  public Entity createEntity(String name) throws DOMException {
    checkName(name);
    return new PEntity(this,name);
  }

  public Notation createNotation(String name) throws DOMException {
    checkName(name);
    return new PNotation(this,name);
  }

  public ElementDefinitionImpl createElementDefinition(String name) throws DOMException {
    checkName(name);
    return new PElementDefinition(this,name);
  }

  // node classes ----------------------------------------------------

  static class PElement extends ElementImpl implements PDOMNode {
    /**
     * The same three fields appear in every P* class: id is set by the constructor from the
     * document's counter and replaced in cloneNode, while index and secret are written by
     * setStructure.
     */
    long id; int index; long secret;
    PElement(PDocument doc,String name) { super(doc,name); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    /**
     * super.cloneNode copies every field, including id, index and secret, so the copy's id is
     * replaced at once. Its index and secret stay the original's until the next
     * updateStructureIndex. Example: cloning the node with id 7 while the counter stands at 42
     * gives a copy with id 42.
     */
    public Node cloneNode(boolean deep) { PElement n=(PElement)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PElementNS extends ElementNSImpl implements PDOMNode {
    long id; int index; long secret;
    PElementNS(PDocument doc,String ns,String qname) { super(doc,ns,qname); id=doc.nextId(); }
    /**
     * Both constructors draw the id after the super constructor, whichever createElementNS
     * overload is used.
     */
    PElementNS(PDocument doc,String ns,String qname,String local) { super(doc,ns,qname,local); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PElementNS n=(PElementNS)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PAttr extends AttrImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * Attributes take an index right after their element's during updateStructureIndex, and always
     * get secret 0; their names feed the bits of their owner element instead.
     */
    PAttr(PDocument doc,String name) { super(doc,name); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PAttr n=(PAttr)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PAttrNS extends AttrNSImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * A PAttrNS is an ATTRIBUTE_NODE too, so Serializer writes it by hand and XQLQuery.parentOf
     * climbs through its owner element.
     */
    PAttrNS(PDocument doc,String ns,String qname) { super(doc,ns,qname); id=doc.nextId(); }
    PAttrNS(PDocument doc,String ns,String qname,String local) { super(doc,ns,qname,local); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PAttrNS n=(PAttrNS)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PText extends TextImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * Text nodes get an index but no name bits, and their stored secret is 0 after an update
     * because they have no attributes or children.
     */
    PText(PDocument doc,String data) { super(doc,data); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PText n=(PText)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PCDATASection extends CDATASectionImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * Kept apart from PText, so CDATA sections keep their node type through parsing, import and
     * cloning.
     */
    PCDATASection(PDocument doc,String data) { super(doc,data); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PCDATASection n=(PCDATASection)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PComment extends CommentImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * Comments and processing instructions are numbered like any other child, so they take
     * positions in document order.
     */
    PComment(PDocument doc,String data) { super(doc,data); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PComment n=(PComment)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PProcessingInstruction extends ProcessingInstructionImpl implements PDOMNode {
    long id; int index; long secret;
    PProcessingInstruction(PDocument doc,String target,String data) { super(doc,target,data); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PProcessingInstruction n=(PProcessingInstruction)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PEntityReference extends EntityReferenceImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * Any children under an entity reference are reached by the index walk and the id walk, like
     * any other subtree.
     */
    PEntityReference(PDocument doc,String name) { super(doc,name); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PEntityReference n=(PEntityReference)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PDocumentFragment extends DocumentFragmentImpl implements PDOMNode {
    long id; int index; long secret;
    PDocumentFragment(PDocument doc) { super(doc); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PDocumentFragment n=(PDocumentFragment)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PDocumentType extends DocumentTypeImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * A document type that is a child of the document is numbered and found by id, but its entity
     * and notation maps are not walked.
     */
    PDocumentType(PDocument doc,String qname,String publicID,String systemID) { super(doc,qname,publicID,systemID); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PDocumentType n=(PDocumentType)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PEntity extends EntityImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * Entities live in the document type's entities map, not among its children, so they are never
     * numbered or found by nodeById.
     */
    PEntity(PDocument doc,String name) { super(doc,name); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PEntity n=(PEntity)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PNotation extends NotationImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * The same holds for notations: they take an id from the counter but stay outside the index
     * and the id map.
     */
    PNotation(PDocument doc,String name) { super(doc,name); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PNotation n=(PNotation)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }

  static class PElementDefinition extends ElementDefinitionImpl implements PDOMNode {
    long id; int index; long secret;
    /**
     * Element definitions also draw ids from the same counter, so every create method of this
     * class advances it.
     */
    PElementDefinition(PDocument doc,String name) { super(doc,name); id=doc.nextId(); }
    public long getImmutableId() { return id; }
    public int getIndex() { return index; }
    public long getSecret() { return secret; }
    public void setStructure(int index,long secret) { this.index=index; this.secret=secret; }
    public Node cloneNode(boolean deep) { PElementDefinition n=(PElementDefinition)super.cloneNode(deep); n.id=cloneId(n); return n; }
  }
}
