/*
 * Checks PDocument documents from PDOMFactory against plain DOM parses: the same queries must give
 * the same texts, and the structure masks built for pruning must hold exactly the expected name
 * bits. It also checks the immutable node ids. They rise in document order, match for the same
 * content in another file, and resolve back through getNode and every pdom-node-ref form. They
 * also survive structure-index rebuilds, and nodes created, imported or cloned later get fresh,
 * increasing ids.
 */
package com.britelin.pdom;

import static org.junit.Assert.*;

import com.britelin.xql.XQL;
import com.britelin.xql.XQLResult;
import com.britelin.xql.XQLSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PDOMTest {

  static final String XML="<?xml version='1.0'?>\n<library>\n"
    +" <book id='b1'><title>Alpha</title><author>Ann</author></book>\n"
    +" <book id='b2'><title>Beta</title><author>Bob</author><author>Cy</author></book>\n"
    +" <shelf><book id='b3'><title>Gamma</title></book><note id='n1'>x<!--c--></note></shelf>\n"
    +"</library>\n";

  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * The instances are thrown away, so the test relies on their constructors for their effect; this
   * runs once before any test.
   */
  @BeforeClass public static void register() {
    new PDOMSourceManager();
    new PDOMXQLFunctions();
  }

  /**
   * Each call makes a new file with the same XML in the per-test temporary folder, so equal
   * content can be opened under different paths.
   */
  File write(String name) throws Exception {
    File f=tmp.newFile(name);
    Files.write(f.toPath(),XML.getBytes("UTF-8"));
    return f;
  }

  static List<String> texts(XQLResult r) {
    List<String> l=new ArrayList<String>();
    for (int f=0; f<r.getLength(); f++)
      l.add(XQL.text(r.getItem(f)));
    return l;
  }

  // every node in document order, each element's attributes right after it
  static void walk(Node n,List<Node> all) {
    all.add(n);
    NamedNodeMap attrs=n.getAttributes();
    if ( attrs!=null )
      for (int f=0; f<attrs.getLength(); f++)
        all.add(attrs.item(f));
    for (Node c=n.getFirstChild(); c!=null; c=c.getNextSibling())
      walk(c,all);
  }

  @Test public void queriesMatchPlainDOM() throws Exception {
    File file=write("books.xml");
    PDocument pdoc=(PDocument)new PDOMFactory(null).openFromURI(file.getPath()).getDocument();
    DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document plain=dbf.newDocumentBuilder().parse(file);
    String[] queries={"//book/title","//book[@id='b2']/title","//@id","//shelf//title",
      "/library/book/author","//book[author]/@id","//note","//missing"};
    // The query text is the assertion message, so a failure names the query.
    for (String q : queries)
      assertEquals(q,texts(XQL.execute(q,plain)),texts(XQL.execute(q,pdoc)));
    assertEquals("[Alpha, Beta, Gamma]",texts(XQL.execute("//book/title",pdoc)).toString());
    assertEquals("[b1, b2, b3, n1]",texts(XQL.execute("//@id",pdoc)).toString());
    // the structure index was built for the query, with exactly the bits pruning tests
    assertTrue(pdoc.lastIndex()>0);
    Element b1=(Element)XQL.execute("//book[@id='b1']",pdoc).getItem(0);
    // b1's child elements are title and author and its only attribute is id, so its mask holds
    // exactly those three bits.
    assertEquals(XQLSource.getStringSecret("title")|XQLSource.getStringSecret("author")
      |XQLSource.getAStringSecret("id"),((PDOMNode)b1).getSecret());
    // The title child holds only text and has no attributes, so no bit is needed below it.
    assertEquals(0L,((PDOMNode)b1.getFirstChild()).getSecret());
    long all=XQLSource.getStringSecret("library")|XQLSource.getStringSecret("book")|XQLSource.getStringSecret("note")
      |XQLSource.getStringSecret("shelf")|XQLSource.getAStringSecret("id");
    // The document's mask also holds other bits, such as title's, so it is masked with the
    // expected set before the comparison.
    assertEquals(all,pdoc.getSecret()&all);
  }

  @Test public void nodeIdAndUri() throws Exception {
    File file=write("books.xml");
    PDOM pdom=new PDOMFactory(null).openFromURI(file.getPath());
    Document doc=pdom.getDocument();
    assertEquals(file.toURI().toString(),doc.getDocumentURI());
    XQLResult books=XQL.execute("//book",doc);
    // Returns one id per book, and each item keeps its book as source.
    XQLResult ids=XQL.execute("pdom-node-id(//book)",doc);
    assertEquals(3,ids.getLength());
    for (int f=0; f<3; f++) {
      assertSame(books.getItem(f),ids.getSource(f));
      assertEquals(""+PDOM.getImmutableNodeId((Node)books.getItem(f)),XQL.text(ids.getItem(f)));
    }
    XQLResult uri=XQL.execute("pdom-node-uri(//book[@id='b2'])",doc);
    // A node URI is the document URI, then '#', then the decimal id.
    assertEquals(file.toURI()+"#"+PDOM.getImmutableNodeId((Node)books.getItem(1)),XQL.text(uri.getItem(0)));
    // ids follow document order, and the same file gives the same ids
    List<Node> a=new ArrayList<Node>(), b=new ArrayList<Node>();
    walk(doc,a);
    write("same.xml");
    // A relative name is resolved against the factory's base directory. The second file has the
    // same content, so its walk lines up slot by slot with the first.
    walk(new PDOMFactory(tmp.getRoot().getPath()).openFromURI("same.xml").getDocument(),b);
    assertEquals(a.size(),b.size());
    for (int f=0; f<a.size(); f++) {
      if ( f>0 )
        assertTrue(PDOM.getImmutableNodeId(a.get(f-1))<PDOM.getImmutableNodeId(a.get(f)));
      assertEquals(PDOM.getImmutableNodeId(a.get(f)),PDOM.getImmutableNodeId(b.get(f)));
    }
  }

  @Test public void nodeRefForms() throws Exception {
    File file=write("books.xml");
    PDOMFactory factory=new PDOMFactory(null);
    PDOM pdom=factory.openFromURI(file.getPath());
    // Opening by path and by file URI yields the same cached PDOM object.
    assertSame(pdom,factory.openFromURI(file.toURI().toString()));
    // The ./x/.. segments collapse to the same file under the given base directory.
    assertSame(pdom,new PDOMFactory(file.getParent()).openFromURI("./x/../books.xml"));
    Document doc=pdom.getDocument();
    Node b2=(Node)XQL.execute("//book[@id='b2']",doc).getItem(0);
    long id=PDOM.getImmutableNodeId(b2);
    String docUri=doc.getDocumentURI();
    assertSame(b2,pdom.getNode(id));
    // an id in the context's document
    XQLResult r=XQL.execute("pdom-node-ref('"+id+"')",doc);
    assertEquals(1,r.getLength());
    assertSame(b2,r.getItem(0));
    // URI#id, from any context; file:/// is the same document
    Document other=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    other.appendChild(other.createElement("x"));
    r=XQL.execute("pdom-node-ref('"+PDOM.getURI(b2)+"')",other);
    assertEquals(1,r.getLength());
    assertSame(b2,r.getItem(0));
    r=XQL.execute("pdom-node-ref('file://"+file.toURI().getPath()+"#"+id+"')",other);
    assertSame(b2,r.getItem(0));
    // an id, with the document's URI as second argument
    r=XQL.execute("pdom-node-ref('"+id+"','"+docUri+"')",other);
    assertEquals(1,r.getLength());
    assertSame(b2,r.getItem(0));
    assertEquals("Beta",XQL.text(XQL.execute("pdom-node-ref('"+id+"')/title",doc).getItem(0)));
    // An id that no node carries gives an empty result.
    assertEquals(0,XQL.execute("pdom-node-ref('99999')",doc).getLength());
  }

  @Test public void freshIdsAndDocumentOrder() throws Exception {
    PDOM pdom=new PDOMFactory(null).openFromURI(write("books.xml").getPath());
    PDocument doc=(PDocument)pdom.getDocument();
    // Ids are read after this build and before the changes, so max bounds every id the original
    // nodes hold.
    pdom.updateStructureIndex();
    List<Node> before=new ArrayList<Node>();
    walk(doc,before);
    long max=0;
    for (Node n : before)
      max=Math.max(max,PDOM.getImmutableNodeId(n));
    Element lib=doc.getDocumentElement();
    Element added=doc.createElement("added");
    lib.insertBefore(added,lib.getFirstChild());
    added.setAttribute("k","v");
    Node imported=doc.importNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new java.io.ByteArrayInputStream(XML.getBytes("UTF-8"))).getDocumentElement(),true);
    added.appendChild(imported);
    Node cloned=added.cloneNode(true);
    lib.appendChild(cloned);
    long addedId=PDOM.getImmutableNodeId(added);
    assertTrue(addedId>max);
    // The attribute is created after its element and gets a larger id; likewise the clone, made
    // after the import, gets an id above the imported root's.
    assertTrue(PDOM.getImmutableNodeId(added.getAttributeNode("k"))>addedId);
    assertTrue(PDOM.getImmutableNodeId(cloned)>PDOM.getImmutableNodeId(imported));
    // A second pass follows further changes and checks that a rebuild is repeatable.
    for (int pass=0; pass<2; pass++) {
      pdom.updateStructureIndex();
      List<Node> all=new ArrayList<Node>();
      walk(doc,all);
      // Indexes run from 0 over the walk, so the last index is the node count less one.
      assertEquals(all.size()-1,doc.lastIndex());
      java.util.Set<Long> ids=new java.util.HashSet<Long>();
      for (int f=0; f<all.size(); f++) {
        Node n=all.get(f);
        assertTrue(n instanceof PDOMNode);
        assertEquals(f,((PDOMNode)n).getIndex());
        assertTrue(ids.add(PDOM.getImmutableNodeId(n)));
        assertSame(n,pdom.getNode(PDOM.getImmutableNodeId(n)));
      }
      // Inserting at the front changes the added element's index but not its id.
      assertEquals(addedId,PDOM.getImmutableNodeId(added));
      assertTrue(((PDOMNode)added).getIndex()<((PDOMNode)lib.getElementsByTagName("book").item(0)).getIndex());
      if ( pass==0 ) { // changes the next pass must see
        // Removing the clone and adding a namespaced attribute give the second rebuild a changed
        // tree.
        lib.removeChild(cloned);
        lib.setAttributeNS("urn:x","x:late","1");
      }
    }
    // After the rebuild, a removed node's id no longer resolves.
    assertNull(pdom.getNode(PDOM.getImmutableNodeId(cloned)));
    // The late attribute was created after the clone, so its id is higher.
    assertTrue(PDOM.getImmutableNodeId(lib.getAttributeNodeNS("urn:x","late"))>PDOM.getImmutableNodeId(cloned));
  }
}
