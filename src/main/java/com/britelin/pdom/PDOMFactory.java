/*
 * Keeps one process-wide map from resolved URI to PDOM, so opening a document under different
 * spellings of its path gives the same object. On a miss, it parses the document with Xerces into
 * a PDocument, names the document by its key, enables the structure index and stores the PDOM
 * behind a soft reference. The PDocument holds its PDOM strongly, so the entry stays reachable for
 * as long as the document is.
 */
package com.britelin.pdom;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;

/**
 * Opens XML documents as PDOMs. A document stays open, and is given again for its URI, as long
 * as it is in use (and, softly cached, a while after).
 */
public class PDOMFactory {

  // resolved URI -> PDOM, shared by all factories
  static HashMap<String,SoftReference<PDOM>> open=new HashMap<String,SoftReference<PDOM>>();

  String base; // relative URIs resolve against it; null is the working directory

  public PDOMFactory(String base) {
    this.base=base;
  }

  /**
   * The PDOM of the XML at uri, a file path or a URL; parsed on first use.
   */
  public PDOM openFromURI(String uri) throws Exception {
    String key=resolve(base,uri).toString();
    // Parsing happens inside the lock, so concurrent opens of one URI parse it only once, and all
    // opens wait on each other.
    synchronized (open) {
      SoftReference<PDOM> ref=open.get(key);
      PDOM pdom=(ref==null) ? null:ref.get();
      if ( pdom==null ) {
        DOMParser parser=new DOMParser();
        parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",PDocument.class.getName());
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion",false);
        parser.parse(key);
        PDocument doc=(PDocument)parser.getDocument();
        doc.setDocumentURI(key);
        doc.structureIndexEnabled=true;
        pdom=doc.pdom=new PDOM(doc);
        open.put(key,new SoftReference<PDOM>(pdom));
      }
      return pdom;
    }
  }

  // an absolute URI for a URL or a file path, file URIs in File.toURI form
  static URI resolve(String base,String uri) throws URISyntaxException {
    URI u=null;
    try { u=new URI(uri); } catch (URISyntaxException ex) { }
    if ( u==null||u.getScheme()==null||u.getScheme().length()<2 ) { // not a URL (C: is a drive)
      File f=new File(uri);
      if ( f.isAbsolute() )
        u=f.toURI();
      else {
        // Example: with working directory /home/u and no base, docs/../a.xml resolves to
        // file:/home/u/docs/../a.xml and normalizes to file:/home/u/a.xml. A string that fails to
        // parse as a URI, such as one with a space, is quoted as a path by the multi-argument URI
        // constructor.
        URI b=(base==null) ? new File("").getAbsoluteFile().toURI():resolve(null,base);
        if ( u==null||u.getScheme()!=null )
          u=new URI(null,null,uri.replace(File.separatorChar,'/'),null);
        u=b.resolve(u);
      }
    }
    u=u.normalize();
    // URIs that File rejects, such as ones with an authority, are kept in their normalized form.
    if ( "file".equals(u.getScheme()) )
      try { u=new File(u).toURI(); } catch (IllegalArgumentException ex) { }
    return u;
  }
}
