/*
 * JAXP factory whose builders are the nu.validator HtmlDocumentBuilder, so code written against
 * DocumentBuilderFactory can load HTML into a DOM Document. The secure-processing feature is
 * stored and reported back. Every other feature request, and every attribute request, is rejected
 * with an exception.
 */
package com.britelin.jaxp;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nu.validator.htmlparser.dom.HtmlDocumentBuilder;

// makes builders that parse HTML into a DOM Document the way browsers do;
// elements get the XHTML namespace and lower-case names
public class HTMLDocumentBuilderFactory extends DocumentBuilderFactory {

  boolean secure=true;

  public static HTMLDocumentBuilderFactory newInstance() {
    return new HTMLDocumentBuilderFactory();
  }

  /**
   * Each call returns a new builder, so no two callers ever share one.
   */
  public DocumentBuilder newDocumentBuilder() {
    return new HtmlDocumentBuilder();
  }

  /**
   * Whatever the name, setting an attribute always throws IllegalArgumentException.
   */
  public void setAttribute(String name,Object value) {
    throw new IllegalArgumentException("Unsupported attribute: "+name);
  }

  public Object getAttribute(String name) {
    throw new IllegalArgumentException("Unsupported attribute: "+name);
  }

  // secure processing is the one feature; the HTML builder loads nothing
  // external either way
  public void setFeature(String name,boolean value)
    throws ParserConfigurationException {
    if ( !XMLConstants.FEATURE_SECURE_PROCESSING.equals(name) )
      throw new ParserConfigurationException("Unsupported feature: "+name);
    secure=value;
  }

  public boolean getFeature(String name) throws ParserConfigurationException {
    if ( !XMLConstants.FEATURE_SECURE_PROCESSING.equals(name) )
      throw new ParserConfigurationException("Unsupported feature: "+name);
    return secure;
  }
}
