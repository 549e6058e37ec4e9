/*
 * Holds one Writer and one identity Transformer made in the constructor, and reuses both for every
 * write, as Query and XQLQuery.execute do for result items. Attributes, which the transformer
 * drops, are written by hand through escape. The Writer is flushed after each node, so the bytes
 * reach the underlying stream at once.
 */
package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

// writes DOM nodes as XML text, one after another, with no XML declaration
public class Serializer {

  Writer out;
  Transformer identity;

  public Serializer(Writer out) {
    this.out=out;
    try {
      identity=TransformerFactory.newInstance().newTransformer();
    }
    catch (TransformerException ex) {
      throw new IllegalStateException(ex);
    }
    // Without this, each write would begin with its own XML declaration, which is out of place in
    // the middle of a stream.
    identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
  }

  // bytes are UTF-8
  public Serializer(OutputStream out) {
    this(new OutputStreamWriter(out,StandardCharsets.UTF_8));
  }

  // an element with its subtree, a text node as escaped text, an attribute
  // as name="value", a document as its content; then flushes
  public void write(Node node) {
    try {
      if ( node.getNodeType()==Node.ATTRIBUTE_NODE ) // transformer writes nothing for these
        out.write(node.getNodeName()+"=\""+escape(node.getNodeValue())+"\"");
      else
        identity.transform(new DOMSource(node),new StreamResult(out));
      out.flush();
    }
    catch (IOException|TransformerException ex) {
      // Failures become unchecked, so callers need no throws clause.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Escapes text for a double-quoted attribute value. Tab, newline and carriage return become
   * character references, so a reader's attribute normalization keeps them. Example: a<"b"
   * followed by a newline gives a&lt;&quot;b&quot;&#10;, and > is left as it is.
   */
  static String escape(String value) {
    StringBuilder buf=new StringBuilder();
    for (int i=0; i<value.length(); i++) {
      char c=value.charAt(i);
      switch ( c ) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\t': buf.append("&#9;"); break;
        case '\n': buf.append("&#10;"); break;
        case '\r': buf.append("&#13;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }
}
