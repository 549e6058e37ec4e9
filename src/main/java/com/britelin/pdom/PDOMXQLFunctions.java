/*
 * Registers three XQL collection functions when an instance is constructed. pdom-node-id and
 * pdom-node-uri map each PDOMNode produced by their argument expressions to its immutable id or to
 * its URI. pdom-node-ref turns ids back into nodes. It looks them up in the context node's own
 * PDocument, in a PDOM opened from a URI given as a second argument, or from a full URI#id string.
 * Every result item carries the binding of the current context index.
 */
package com.britelin.pdom;

import com.britelin.xql.XQL;
import com.britelin.xql.XQLCollectionFunction;
import com.britelin.xql.XQLExpression;
import com.britelin.xql.XQLResult;

import org.w3c.dom.Node;

/**
 * Defines special XQL functions needed for PDOM use
 */
public class PDOMXQLFunctions {

  public PDOMXQLFunctions() {
    System.err.println("PDOM XQL Function Support Enabled");
    // register XQL functions -------------
    XQL.addCollectionFunction("pdom-node-id",new NodeIdFunction(false));
    XQL.addCollectionFunction("pdom-node-uri",new NodeIdFunction(true));
    XQL.addCollectionFunction("pdom-node-ref",new NodeRefFunction());
  }
  
  // returns the immutable node id, or the node URI, of each PDOM node found
  static class NodeIdFunction extends XQLCollectionFunction {

    boolean uriMode; // get id as URI instead

    NodeIdFunction(boolean uriMode) {
      this.uriMode=uriMode;
    }

    public XQLResult call(int contextindex,XQLResult context,Object[] parms) {

      // With no arguments null is returned rather than an empty result.
      if ( parms.length==0 )
        return null; // bad

      XQLResult all=new XQLResult();

      for (int f=0; f<parms.length; f++) {

        // Only expression arguments are evaluated; literal strings or numbers are skipped, so
        // several expressions simply append their nodes in argument order.
        if ( parms[f] instanceof XQLExpression ) {

          XQLResult subResult=new XQLResult();

          ((XQLExpression)parms[f]).eval(contextindex,context,subResult);

          for (int v=0; v<subResult.getLength(); v++) {
            Node container=subResult.getSource(v);
            // Non-PDOM nodes are dropped silently, so the result can be shorter than the
            // sub-result.
            if ( container instanceof PDOMNode ) {
              String id=""+PDOM.getImmutableNodeId(container);
              // The id is the decimal text of the immutable node id unless uriMode replaces it
              // with the node's URI; the node stays the source and the text becomes the item.
              if ( uriMode )
                id=PDOM.getURI(container);
              all.add(container,id,context.getBinding(contextindex));
            }
          }
        }
      }
      return all;
    }
  }


  // Get Nodes by node ID.  Strings/numbers become refs in same document
  // by using additional parameter to function, or by embedding full
  // URI#id notation
  static class NodeRefFunction extends XQLCollectionFunction {

    /**
     * One factory is shared by every call to this function.
     */
    final static PDOMFactory factory=new PDOMFactory(null);

    public XQLResult call(int contextindex,XQLResult context,Object[] parms) {

      XQLResult all=null;

      // One argument resolves ids in the context node's document, two name the document by URI,
      // and more than two give null.
      if ( parms.length==0||parms.length>2 )
        return null; // bad

      all=new XQLResult();

      PDocument ownerDocument=null;

      // With one argument the owner is the context node itself when it is a PDocument, otherwise
      // its owner document; a non-PDOM context leaves it null.
      if ( parms.length != 2 ) {
        // resolving within existing PDOM
        Node contextNode=context.getSource(contextindex);
        if ( contextNode instanceof PDOMNode ) {
          if ( contextNode instanceof PDocument )
            ownerDocument=(PDocument)contextNode;
          else
            ownerDocument=(PDocument)contextNode.getOwnerDocument();
        }
      }
      else if ( parms[1] instanceof String ) {
        // A failed open leaves ownerDocument null, so bare ids then find nothing, while URI#id
        // forms still resolve.
        try {
          PDOM pdom=factory.openFromURI((String)parms[1]); 
          keepAlive(pdom);
          ownerDocument=(PDocument)pdom.getDocument();
        }
        catch (Exception ex) { }
      }
      else if ( parms[1] instanceof XQLExpression ) {
        XQLResult subResult=new XQLResult();
        ((XQLExpression)parms[1]).eval(contextindex,context,subResult);
        // Only the text of the first item is used as the document URI.
        if ( subResult.getLength() > 0 ) {
          try {
            PDOM pdom=factory.openFromURI(XQL.text(subResult.getItem(0)));
            keepAlive(pdom);
            ownerDocument=(PDocument)pdom.getDocument();
          }
          catch (Exception ex) { }
        }
      }

      // convert parm to one or more string ids
      Object parm1=parms[0];
      String[] ids=null;
      // The id list is either the one literal or the text of every item the expression yields; any
      // other argument type leaves it null and the result empty.
      if ( parm1 instanceof String || parm1 instanceof Number )
        ids=new String[]{parm1.toString()};
      else if ( parm1 instanceof XQLExpression ) {
        XQLResult subResult=new XQLResult();
        ((XQLExpression)parm1).eval(contextindex,context,subResult);
        ids=new String[subResult.getLength()];
        for (int f=0; f<ids.length; f++)
          ids[f]=XQL.text(subResult.getItem(f));
      }
      if ( ids == null )
        ;
      else {
        for (int f=0; f<ids.length; f++) {
          Node found=null;
          // might be full URI#id, or simple ID number in current PDOM
          String id=ids[f];
          // hash > 0 needs text before '#': 'a#17' opens a and looks up node 17, while '17' or
          // '#17' go to ownerDocument; lastIndexOf lets the URL part itself contain '#'.
          int hash=id.lastIndexOf('#');
          if ( hash > 0 ) {
            String url=id.substring(0,hash);
            String nodeId=id.substring(hash+1);
            try {
              PDOM pdom=factory.openFromURI(url);
              keepAlive(pdom);
              found=pdom.getNode(Long.parseLong(nodeId,10));
            }
            catch (Exception ex) { }
          }
          else if ( ownerDocument != null ) {
            try {
              // Ids that are not decimal numbers throw NumberFormatException and are skipped.
              found=(new PDOM(ownerDocument)).getNode(Long.parseLong(id,10));
            }
            catch (Exception ex) { }
          }
          if ( found != null )
            all.add(found,found,context.getBinding(contextindex));
        }
      }
      return all;
    }
  }
}
