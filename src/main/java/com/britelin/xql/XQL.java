/*
 * Holds the static registries behind an XQL query engine: operators and keyword relationships that
 * test two values, and step and named functions that work on one item of an XQLResult, all filled
 * by the static initializer and extended through the add methods. A function gets the item's
 * position, the result it belongs to, and its arguments, which are either literals or
 * XQLExpressions it evaluates against the same position; most return null when the position lies
 * past the end. The value, text, rawText and number helpers turn items into what comparisons,
 * string functions and arithmetic need, and every node the functions create comes from one shared
 * document. The match and execute methods parse a new XQLQuery on each call, and clearCache resets
 * the once() cache together with XQLSource's cache.
 */
package com.britelin.xql;

import com.britelin.jaxp.Serializer;
import com.britelin.util.dom.NodeCopier;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Only static members are used; the private constructor prevents instances, and findFunction and
 * findRelationship consult the step and comparator tables before the other two.
 */
public class XQL {
    /**
     * Functions called by name, such as concat or range; addCollectionFunction and addNodeFunction
     * also write here and can overwrite any entry, built-in or not.
     */
    static Hashtable functions = new Hashtable();
    /**
     * Step functions used in the dotted form, such as .element() or .text(); findFunction checks
     * this table first and the add methods refuse these names, so they cannot be hidden or
     * replaced.
     */
    static Hashtable stepFunctions = new Hashtable();
    /**
     * Keyword relationships such as $contains$ and $regmatch$, plus additions stored under
     * lower-cased names; entries here can be replaced through addRelationship.
     */
    static Hashtable relationships = new Hashtable();
    /**
     * Comparison operators, each stored under its symbol and its $xx$ keyword; findRelationship
     * checks here first and addRelationship refuses these names.
     */
    static Hashtable comparators = new Hashtable();

    /**
     * Results of once(), keyed by the XQLExpression object and kept across every query and
     * document until clearCache empties it.
     */
    static final Hashtable onceCache = new Hashtable();

    /**
     * Owner document for the nodes created here by new:elem, new:attr, new:pi, new:text, the
     * grouped functions and labelled regMatch; built lazily by getDocumentFactory or set with
     * setDocumentFactory, and nodes are created in it but never appended to it.
     */
    static Document documentFactory;

    static {
        // Equality picks its rule from the type of the right operand b: a Number compares
        // number(a) numerically, a Boolean needs an equal Boolean on the left, a String compares
        // with the trimmed text(a), and anything else compares value(a) with value(b). Example: an
        // attribute with value space 42 space against the number 42 gives number(a) = 42.0, so it
        // holds; against the string 42 text(a) is 42, so that holds too.
        XQLRelationship r0 = 
            new XQLRelationship() {
                public boolean holdsBetween( Object a, Object b ) {
                    if ( b instanceof Number ) {
                        // A non-numeric a gives NaN here, and NaN equals nothing, so such items
                        // never match a number.
                        return number(a) == ((Number)b).doubleValue();
                    } else if ( b instanceof Boolean ) {
                        return b.equals(a);
                    } else if ( b instanceof String ) {
                        return text(a).equals(b);
                    } else {
                        // value passes strings, numbers and booleans through and turns nodes into
                        // text, so two nodes compare by their text; a Number on the left never
                        // equals a node on the right because Number.equals rejects a String.
                        return value(a).equals(value(b));
                    }
                }
            };
        comparators.put( "=", r0 );
        comparators.put( "$eq$", r0 );

        r0 = 
            new XQLRelationship() {
                // The exact negation of equality for each type of b; because NaN != x is true, a
                // non-numeric a counts as unequal to every number.
                public boolean holdsBetween( Object a, Object b ) {
                    if ( b instanceof Number ) {
                        return number(a) != ((Number)b).doubleValue();
                    } else if ( b instanceof Boolean ) {
                        return !(b.equals(a));
                    } else if ( b instanceof String ) {
                        return !(text(a).equals(b));
                    } else {
                        return !(value(a).equals(value(b)));
                    }
                }
            };
        comparators.put( "!=", r0 );
        comparators.put( "$ne$", r0 );

        r0 = 
            new XQLRelationship() {
                // Numeric when b is a Number; otherwise both sides go through text and
                // String.compareTo, which orders by character codes, so the text 10 is less than 9
                // and uppercase letters sort before lowercase ones. A Boolean b is compared as its
                // text, true or false.
                public boolean holdsBetween( Object a, Object b ) {
                    if ( b instanceof Number ) {
                        return number(a) < ((Number)b).doubleValue();
                    } else {
                        return (text(a).compareTo(text(b))) < 0;
                    }
                }
            };
        comparators.put( "<", r0 );
        comparators.put( "$lt$", r0 );

        r0 = 
            new XQLRelationship() {
                // Same rule as less-than with equality allowed: numeric for a Number b, otherwise
                // character-code order of the two texts.
                public boolean holdsBetween( Object a, Object b ) {
                    if ( b instanceof Number ) {
                        return number(a) <= ((Number)b).doubleValue();
                    } else {
                        return (text(a).compareTo(text(b))) <= 0;
                    }
                }
            };
        comparators.put( "<=", r0 );
        comparators.put( "$le$", r0 );

        r0 = 
            new XQLRelationship() {
                // Mirror of less-than: numeric when b is a Number, else compareTo of the two texts
                // must be positive, so the text b is greater than the text abc.
                public boolean holdsBetween( Object a, Object b ) {
                    if ( b instanceof Number ) {
                        return number(a) > ((Number)b).doubleValue();
                    } else {
                        return (text(a).compareTo(text(b))) > 0;
                    }
                }
            };
        comparators.put( ">", r0 );
        comparators.put( "$gt$", r0 );

        r0 = 
            new XQLRelationship() {
                // Numeric for a Number b, otherwise the text comparison must be zero or positive;
                // NaN on the left makes every numeric ordering test false.
                public boolean holdsBetween( Object a, Object b ) {
                    if ( b instanceof Number ) {
                        return number(a) >= ((Number)b).doubleValue();
                    } else {
                        return (text(a).compareTo(text(b))) >= 0;
                    }
                }
            };
        comparators.put( ">=", r0 );
        comparators.put( "$ge$", r0 );

        r0 = 
            new XQLRelationship() {
                // Case-insensitive equality always works on text, even for numbers: a Double 1.0
                // has the text 1.0, so it does not equal the string 1.
                public boolean holdsBetween( Object a, Object b ) {
                    return text(a).equalsIgnoreCase(text(b));
                }
            };
        comparators.put( "$ieq$", r0 );

        r0 = 
            new XQLRelationship() {
                // Negation of $ieq$, still comparing text whatever the operand types.
                public boolean holdsBetween( Object a, Object b ) {
                    return !text(a).equalsIgnoreCase(text(b));
                }
            };
        comparators.put( "$ine$", r0 );

        r0 = 
            new XQLRelationship() {
                // Both texts are lower-cased with the default locale before compareTo, so B and a
                // compare as b and a, and B sorts after a.
                public boolean holdsBetween( Object a, Object b ) {
                    return (text(a).toLowerCase().compareTo(text(b).toLowerCase())) < 0;
                }
            };
        comparators.put( "$ilt$", r0 );

        r0 = 
            new XQLRelationship() {
                // Lower-cased text comparison that also holds when the two texts are equal apart
                // from case.
                public boolean holdsBetween( Object a, Object b ) {
                    return (text(a).toLowerCase().compareTo(text(b).toLowerCase())) <= 0;
                }
            };
        comparators.put( "$ile$", r0 );

        r0 = 
            new XQLRelationship() {
                // True when the lower-cased text of a sorts after that of b.
                public boolean holdsBetween( Object a, Object b ) {
                    return (text(a).toLowerCase().compareTo(text(b).toLowerCase())) >  0;
                }
            };
        comparators.put( "$igt$", r0 );

        r0 = 
            new XQLRelationship() {
                // True when the lower-cased text of a sorts after or equal to that of b.
                public boolean holdsBetween( Object a, Object b ) {
                    return (text(a).toLowerCase().compareTo(text(b).toLowerCase())) >= 0;
                }
            };
        comparators.put( "$ige$", r0 );

        // testText CONTAINS val
        r0 = 
            new XQLRelationship() {
                // Substring test on trimmed text; an empty text(b) is found at index 0, so it
                // holds for every a.
                public boolean holdsBetween( Object a, Object b ) {
                    return (text(a).indexOf(text(b)) >= 0);
                }
            };
        relationships.put( "$contains$", r0 );

        // testText ICONTAINS val
        r0 = 
            new XQLRelationship() {
                // Same as $contains$ after lower-casing both sides with the default locale.
                public boolean holdsBetween( Object a, Object b ) {
                    return (text(a).toLowerCase().indexOf(text(b).toLowerCase()) >= 0);
                }
            };
        relationships.put( "$icontains$", r0 );

        // testText REGMATCH "expr"
        r0 = makeRegexRelationship(0);
        // The right operand is the pattern and the left is the text searched;
        // makeRegexRelationship compiles it and caches the last one.
        relationships.put( "$regmatch$", r0 );

        // testText IREGMATCH "expr"
        r0 = makeRegexRelationship( RE.REG_ICASE );
        // Same as $regmatch$ with gnu.regexp's case-insensitive flag added.
        relationships.put( "$iregmatch$", r0 );


        // .ancestor()
        stepFunctions.put( "ancestor" ,
            new XQLCollectionFunction() {
                // Returns at most one node, the nearest proper ancestor that passes the single
                // argument; the starting node itself is never tested, and any other argument
                // count, a non-node item or no match gives null. DOM attributes have no parent
                // node, so an attribute item finds nothing.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( args.length != 1 ) {
                        return null;
                    }
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object f = args[0];
                    Object obj;

                    // A string argument matches the exact node name, including any prefix, of each
                    // ancestor in turn from the parent upward.
                    if ( f instanceof String ) {
                        obj = e.values[pos];
                        if ( obj instanceof Node ) {
                            Node n2;
                            VarBinding binding = e.getBinding(pos);
                            XQLResult res = new XQLResult();

                            String name = (String)f;
                            n2 = ((Node)obj).getParentNode();
                            while ( n2 != null ) {
                                if ( n2.getNodeName().equals(name) ) {
                                    res.add( n2, n2, binding );
                                    return res;
                                }
                                n2 = n2.getParentNode();
                            }
                        }
                        return null;

                    } else if ( f instanceof XQLExpression ) {
                        obj = e.values[pos];
                        if ( obj instanceof Node ) {
                            Node n2;
                            VarBinding binding = e.getBinding(pos);
                            XQLExpression xexpr = (XQLExpression)(args[0]);
                            XQLResult res = new XQLResult();

                            n2 = ((Node)obj).getParentNode();
                            while ( n2 != null ) {
                                // Emptying res before each add makes the candidate the only item
                                // at position 0 when the predicate runs, so the returned result
                                // holds just the matching ancestor.
                                res.length = 0;
                                res.add( n2, n2, binding );
                                if ( xexpr.effectiveBoolean(0,res) ) {
                                    return res;
                                }
                                n2 = n2.getParentNode();
                            }
                        }
                        return null;

                    } else {
                        return null;
                    }
                }
            });


        // .attribute()
        stepFunctions.put( "attribute" , 
            new XQLCollectionFunction() {
                // With an argument, returns the attribute whose name equals its text, via
                // getNamedItem; without one, every attribute in the map's order. Each item keeps
                // the owning node as its source and the Attr as its value. A node with no
                // attribute map, such as a text node, or a non-node item gives null, while a
                // missing named attribute gives an empty result.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    if ( obj instanceof Node ) {
                        NamedNodeMap map = ((Node)obj).getAttributes();
                        if ( map != null ) {
                            VarBinding binding = e.getBinding(pos);
                            XQLResult result = new XQLResult();
                            if ( args.length != 0 ) {
                                Node attr = map.getNamedItem(args[0].toString());
                                if ( attr != null ) {
                                    result.add( (Node)obj, attr, binding );
                                }
                            } else {
                                int len = map.getLength();
                                for( int i=0; i<len; i++ ) {
                                    result.add( (Node)obj, map.item(i), binding );
                                }
                            }
                            return result;
                        }
                    }
                    return null;
                }
            });
        
        // .element()
        stepFunctions.put( "element" ,
            new XQLCollectionFunction() {
                // Collects the child elements, optionally only those whose full node name equals
                // the argument's text; other child types are skipped and grandchildren are not
                // visited. An empty result means no such child, while null means the item is not a
                // node.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    if ( obj instanceof Node ) {
                        Node child = ((Node)obj).getFirstChild();
                        XQLResult result = new XQLResult();
                        VarBinding binding = e.getBinding(pos);
                        if ( args.length == 0 ) {
                            while ( child != null ) {
                                if ( child instanceof Element ) {
                                    result.add( child, child, binding );
                                }
                                child = child.getNextSibling();
                            }

                        } else {
                            String name = args[0].toString().intern();
                            while ( child != null ) {
                                if ( child instanceof Element ) {
                                    if ( child.getNodeName().equals(name) ) {
                                        result.add( child, child, binding );
                                    }
                                }
                                child = child.getNextSibling();
                            }
                        }
                        return result;
                    }
                    return null;
                }
            });

        
        // .comment()
        stepFunctions.put( "comment" ,
            new XQLCollectionFunction() {
                // Collects the direct comment children; arguments are ignored, and an empty result
                // means none were found.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    if ( obj instanceof Node ) {
                        Node child = ((Node)obj).getFirstChild();
                        XQLResult result = new XQLResult();
                        VarBinding binding = e.getBinding(pos);
                        while ( child != null ) {
                            if ( child instanceof Comment ) {
                                result.add( child, child, binding );
                            }
                            child = child.getNextSibling();
                        }
                        return result;
                    }
                    return null;
                }
            });

        // .node()
        stepFunctions.put( "node" , 
            new XQLCollectionFunction() {
                // With no arguments, returns every child of any type. With numeric arguments, each
                // one descends a level: a value of zero or more picks that child counting from the
                // first, a negative value counts back from the last. Example: node(1,-1) takes the
                // second child, then that child's last child. A non-number argument or an index
                // past either end gives null.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    if ( obj instanceof Node ) {
                        if ( args.length == 0 ) {
                            Node child = ((Node)obj).getFirstChild();
                            XQLResult result = new XQLResult();
                            VarBinding binding = e.getBinding(pos);
                            while ( child != null ) {
                                result.add( child, child, binding );
                                child = child.getNextSibling();
                            }
                            return result;
                        } else {
                            Node n2 = (Node)obj;
                            for( int k=0; k<args.length; k++ ) {
                                Object f = args[k];
                                if ( f instanceof Number ) {
                                    int i = ((Number)f).intValue();
                                    // Counts down until i reaches zero: for i=1 the loop passes
                                    // the first child and stops on the second.
                                    if ( i >= 0 ) {
                                        n2 = n2.getFirstChild();
                                        while ( n2 != null ) {
                                            if ( i-- == 0 ) {
                                                break;
                                            }
                                            n2 = n2.getNextSibling();
                                        }
                                    } else {
                                        // Counts up toward zero from the end: -1 stops on the last
                                        // child, -2 on the one before it.
                                        n2 = n2.getLastChild();
                                        while ( n2 != null ) {
                                            if ( ++i == 0 ) {
                                                break;
                                            }
                                            n2 = n2.getPreviousSibling();
                                        }
                                    }
                                    if ( n2 == null ) {
                                        return null;
                                    }
                                } else {
                                    return null;
                                }
                            }
                            // The single node found is both the source and the value of the
                            // result.
                            return new XQLResult(n2,n2,e.getBinding(pos));
                        }
                    }
                    return null;
                }
            });


        // .pi()
        stepFunctions.put( "pi" ,
            new XQLCollectionFunction() {
                // Collects the direct processing-instruction children; arguments are ignored.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    if ( obj instanceof Node ) {
                        Node child = ((Node)obj).getFirstChild();
                        VarBinding binding = e.getBinding(pos);
                        XQLResult result = new XQLResult();
                        while ( child != null ) {
                            if ( child instanceof ProcessingInstruction ) {
                                result.add( child, child, binding );
                            }
                            child = child.getNextSibling();
                        }
                        return result;
                    }
                    return null;
                }
            });


        // .textNode()
        stepFunctions.put( "textNode" ,
            new XQLCollectionFunction() {
                // Collects direct Text children; CDATA sections count too because the DOM
                // CDATASection interface extends Text.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    if ( obj instanceof Node ) {
                        Node child = ((Node)obj).getFirstChild();
                        VarBinding binding = e.getBinding(pos);
                        XQLResult result = new XQLResult();
                        while ( child != null ) {
                            if ( child instanceof Text ) {
                                result.add( child, child, binding );
                            }
                            child = child.getNextSibling();
                        }
                        return result;
                    }
                    return null;
                }
            });


        // .text()
        stepFunctions.put( "text" , 
            new XQLNodeFunction() {
                // Returns the trimmed text of the current item as computed by text.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return text(e.values[pos]);
                }
            });

        // .value()
        stepFunctions.put( "value" , 
            new XQLNodeFunction() {
                // Returns the item itself when it is a string, number or boolean, otherwise its
                // text.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return value(e.values[pos]);
                }
            });

        // .nodeName()
        stepFunctions.put( "nodeName" ,
            new XQLNodeFunction() {
                // Gives the full node name only for elements and attributes; every other item,
                // including text nodes, gives null.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    if ( obj instanceof Element || obj instanceof Attr ) {
                        return ((Node)obj).getNodeName();
                    }
                    return null;
                }
            });

        // .rawText()
        stepFunctions.put( "rawText" , 
            new XQLNodeFunction() {
                // Returns the untrimmed text from rawText, keeping the whitespace that text drops.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return rawText(e.values[pos]);
                }
            });

        // .count()
        stepFunctions.put( "count" , 
            new XQLNodeFunction() {
                // Yields the size of the result only when called for its last item and null for
                // every other position, so for three items only pos 2 produces 3. An empty result
                // yields null because no position equals -1.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos == (e.length)-1 ) {
                        return new Integer( e.length );
                    } else {
                        return null;
                    }
                }
            });

        // .end()
        stepFunctions.put( "end" , 
            new XQLNodeFunction() {
                // Answers TRUE only at the last position and null elsewhere, the same null that
                // .false() returns.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos == e.length-1 ) {
                        return Boolean.TRUE;
                    } else {
                        return null;
                    }
                }
            });

        // .index()
        stepFunctions.put( "index" ,
            new XQLNodeFunction() {
                // The zero-based position of the current item.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return new Integer( pos );
                }
            });

        // .baseName()
        stepFunctions.put( "baseName" , 
            new XQLNodeFunction() {
                // Reads the source node at pos rather than the value, and gives its local name for
                // elements and attributes, falling back to the full node name when the local name
                // is null, as DOM gives for nodes made by createElement. Other node types give
                // null.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Node fn = e.sources[pos];
                    short type = fn.getNodeType();
                    if ( type == Node.ELEMENT_NODE ||
                         type == Node.ATTRIBUTE_NODE ) {
                        String s = fn.getLocalName();
                        if ( s == null ) {
                            s = fn.getNodeName();
                        }
                        return s;
                    }
                    return null;
                }
            });
 
        // .namespace()
        stepFunctions.put( "namespace" ,
            new XQLNodeFunction() {
                // Namespace URI of the source node for elements and attributes, with an empty
                // string for no namespace and null for other node types.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Node fn = e.sources[pos];
                    short type = fn.getNodeType();
                    if ( type == Node.ELEMENT_NODE ||
                         type == Node.ATTRIBUTE_NODE ) {
                        String s = fn.getNamespaceURI();
                        if ( s == null ) {
                            s = "";
                        }
                        return s;
                    }
                    return null;
                }
            });
 
        // .prefix()
        stepFunctions.put( "prefix" ,
            new XQLNodeFunction() {
                // Prefix of the source node for elements and attributes; an unprefixed name gives
                // an empty string, other node types null.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Node fn = e.sources[pos];
                    short type = fn.getNodeType();
                    if ( type == Node.ELEMENT_NODE ||
                         type == Node.ATTRIBUTE_NODE ) {
                        String s = fn.getPrefix();
                        if ( s == null ) {
                            s = "";
                        }
                        return s;
                    }
                    return null;
                }
            });
 
        // .nodeType()
        stepFunctions.put( "nodeType" ,
            new XQLNodeFunction() {
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    short type;
                    if ( obj instanceof Node ) {
                        type = ((Node)obj).getNodeType();
                    } else {
                        return new Integer(-1);
                    }

                    // The codes are the DOM node type numbers, except that CDATA is reported as
                    // text. Non-nodes and node types not listed give -1.
                    switch( type ) {
                    case Node.ELEMENT_NODE:
                      return new Integer(Node.ELEMENT_NODE);

                    case Node.ATTRIBUTE_NODE:
                      return new Integer(Node.ATTRIBUTE_NODE);

                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                      return new Integer(Node.TEXT_NODE);

                    case Node.COMMENT_NODE:
                      return new Integer(Node.COMMENT_NODE);

                    case Node.PROCESSING_INSTRUCTION_NODE:
                      return new Integer(Node.PROCESSING_INSTRUCTION_NODE);

                    case Node.DOCUMENT_NODE:
                      return new Integer(Node.DOCUMENT_NODE);

                    default:
                      return new Integer(-1);
                    }
                }
            });

        // .nodeTypeString()
        stepFunctions.put( "nodeTypeString" , 
            new XQLNodeFunction() {
                // Names the node type as a word; a non-node item gives an empty string, and node
                // types not listed, such as an entity reference, fall out of the switch to the
                // implementation class name of the node.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    Object obj = e.values[pos];
                    short type;
                    if ( obj instanceof Node ) {
                        type = ((Node)obj).getNodeType();
                    } else {
                        return "";
                    }

                    switch( type ) {
                    case Node.ELEMENT_NODE:
                      return "element";

                    case Node.ATTRIBUTE_NODE:
                      return "attribute";

                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                      return "text";

                    case Node.COMMENT_NODE:
                      return "comment";

                    case Node.PROCESSING_INSTRUCTION_NODE:
                      return "processing_instruction";

                    case Node.DOCUMENT_NODE:
                      return "document";

                    default:
                    }
                    return obj.getClass().getName();
                }
            });

        // .true()
        stepFunctions.put( "true" , 
            new XQLNodeFunction() {
                // Always TRUE, whatever the position or arguments.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    return Boolean.TRUE;
                }
            });

        // .false()
        stepFunctions.put( "false" , 
            new XQLNodeFunction() {
                // Always null, the same value .end() gives away from the last item.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    return null;
                }
            });

        // concat((),(),...)
        // concat(text1, text2, ...)
        functions.put( "concat" ,
            new XQLNodeFunction() {
                // Builds one string from all arguments in order: an expression contributes the
                // text of every item it yields for the current position, a literal its own text.
                // Example: an expression yielding a and b followed by the literal ! gives ab!.
                // Each piece is trimmed by text and no separator is added.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    String s = "";
                    // XXX: text is actually concatenated
                    // rawText should also be provided!!!
                    for( int i=0; i<args.length; i++ ) {
                        if ( args[i] instanceof XQLExpression ) {
                            XQLResult es = new XQLResult();
                            ((XQLExpression)args[i]).eval( pos, e, es );
                            for( int k=0; k<es.getLength(); k++ ) {
                                s += text(es.getItem(k));
                            }
                        } else {
                            s += text(args[i]);
                        }
                    }
                    return s;
                }
            });
    
        // merge((),text)
        functions.put( "merge" ,
            new XQLNodeFunction() {
                // Joins the texts of the first argument's items with the second argument, which
                // must be a literal string; no items give an empty string. Example: items a, b, c
                // with a comma separator give a,b,c. A first argument that is not an expression,
                // or any count other than two, gives null.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length || args.length != 2 ) {
                        return null;
                    }
                    String s = "";
                    if ( !(args[1] instanceof String) ) {
                        return null;                        
                    }
                    String su = args[1].toString();
                    if ( args[0] instanceof XQLExpression ) {
                        XQLResult es = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, es );
                        for( int k=0; k<es.getLength(); k++ ) {
                            if ( s == "" ) { 
                                s = text(es.getItem(k));
                            } else {
                                s = s + su + text(es.getItem(k));
                            }
                        }
                        return s;
                    } else {
                        return null;
                    }
                }
            });
        
        // list(expr)
        // list(expr1, expr2, ...)
        functions.put( "list" , 
            new XQLCollectionFunction() {
                // Concatenates the items of every argument into one result in argument order; an
                // expression's items keep their own sources and bindings, while a literal becomes
                // an item with the current item's source and binding.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    XQLResult s = new XQLResult();
                    for( int i=0; i<args.length; i++ ) {
                        if ( args[i] instanceof XQLExpression ) {
                            XQLResult es = new XQLResult();
                            ((XQLExpression)args[i]).eval( pos, e, es );
                            s.add(es);
                        } else {
                            s.add(e.getSource(pos),args[i],e.getBinding(pos));
                        }
                    }
                    return s;
                }
            });

        // split((),text)
        functions.put( "split" ,
            new XQLCollectionFunction() {
                // Splits the text of each item of the first argument at the characters of the
                // literal second argument, and each token keeps the source and binding of the item
                // it came from. StringTokenizer treats every character of the separator as a
                // delimiter and skips empty tokens, so a,,b with a comma gives a and b, and a
                // comma-space separator splits at either character.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length || args.length != 2 ) {
                        return null;
                    }
                    if ( !(args[1] instanceof String) ) {
                        return null;                        
                    }
                    String su = args[1].toString();
                    XQLResult res = new XQLResult();
                    XQLResult es = null;
                    if ( args[0] instanceof XQLExpression ) {
                        es = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, es );
                    } else {
                        return null;
                    }
                    for( int k=0; k<es.getLength(); k++ ) {
                        String s = text(es.getItem(k));
                        StringTokenizer tok = new StringTokenizer( s, su );
                        while ( tok.hasMoreTokens() ) {
                            res.add(es.getSource(k),tok.nextToken(),es.getBinding(k));
                        }
                    }
                    return res;
                }
            });

        // plus(int)
        // plus(int1,int2,...)
        functions.put( "plus" , 
            new XQLNodeFunction() {
                // Starts from the current item as a number and adds every argument, all items of
                // an expression included. Example: current item 2 with literals 3 and 4 gives 9.0;
                // one non-numeric operand makes the Double result NaN.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    double s = number( e.getItem(pos) );
                    for( int i=0; i<args.length; i++ ) {
                        if ( args[i] instanceof XQLExpression ) {
                            XQLResult es = new XQLResult();
                            ((XQLExpression)args[i]).eval( pos, e, es );
                            for( int j=0; j<es.getLength(); j++ ) {
                                s += number(es.getItem(j));
                            }
                        } else {
                            s += number(args[i]);
                        }
                    }
                    return new Double(s);
                }
            });

        // minus(int)
        functions.put( "minus" , 
            new XQLNodeFunction() {
                // Subtracts each argument in turn from the current item's number: 10 with 3 and 2
                // gives 5.0.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    double s = number( e.getItem(pos) );
                    for( int i=0; i<args.length; i++ ) {
                        if ( args[i] instanceof XQLExpression ) {
                            XQLResult es = new XQLResult();
                            ((XQLExpression)args[i]).eval( pos, e, es );
                            for( int j=0; j<es.getLength(); j++ ) {
                                s -= number(es.getItem(j));
                            }
                        } else {
                            s -= number(args[i]);
                        }
                    }
                    return new Double(s);
                }
            });

        // div(int)
        functions.put( "div" , 
            new XQLNodeFunction() {
                // Divides the current item's number by each argument in turn: 10 by 4 gives 2.5;
                // dividing by zero gives Infinity, or NaN for 0 by 0, as double arithmetic does.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    double s = number( e.getItem(pos) );
                    for( int i=0; i<args.length; i++ ) {
                        if ( args[i] instanceof XQLExpression ) {
                            XQLResult es = new XQLResult();
                            ((XQLExpression)args[i]).eval( pos, e, es );
                            for( int j=0; j<es.getLength(); j++ ) {
                                s /= number(es.getItem(j));
                            }
                        } else {
                            s /= number(args[i]);
                        }
                    }
                    return new Double(s);
                }
            });

        // mult(int)
        functions.put( "mult" , 
            new XQLNodeFunction() {
                // Multiplies the current item's number by each argument: 2 with 3 and 4 gives
                // 24.0; with no arguments the number itself is returned as a Double.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    double s = number( e.getItem(pos) );
                    for( int i=0; i<args.length; i++ ) {
                        if ( args[i] instanceof XQLExpression ) {
                            XQLResult es = new XQLResult();
                            ((XQLExpression)args[i]).eval( pos, e, es );
                            for( int j=0; j<es.getLength(); j++ ) {
                                s *= number(es.getItem(j));
                            }
                        } else {
                            s *= number(args[i]);
                        }
                    }
                    return new Double(s);
                }
            });

        // int(arg) converts arg to an int value
        functions.put( "int" , 
            new XQLNodeFunction() {
                // Converts the current item, the first item of an expression argument, or a
                // literal argument to int by a Java cast, which truncates toward zero: 3.9 gives 3
                // and -3.9 gives -3. NaN, such as from non-numeric text, gives 0, and values
                // beyond the int range clamp to its limits. An expression with no items gives
                // null.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    if ( args.length == 0 ) {
                        return new Integer((int)number( e.getItem(pos) ));
                    } else if ( args[0] instanceof XQLExpression ) {
                        XQLResult es = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, es );
                        if ( es.getLength() == 0 ) {
                            return null;
                        } else {
                            return new Integer((int)number(es.getItem(0)));
                        }
                    } else {
                        return new Integer((int)number(args[0]));
                    }
                }
            });


        // url()
        functions.put( "url" , 
            new XQLNodeFunction() {
                // Returns what getBaseURL finds for the current node, or an empty string for
                // non-node items and when it finds nothing.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    String s = null;
                    if ( e.values[pos] instanceof Node ) {
                        s = getBaseURL((Node)e.values[pos]);
                    }
                    return s != null ? s : "";
                }
            });
        
        // unique(expr)
        functions.put( "unique" , 
            new XQLCollectionFunction() {
                // Evaluates its first argument and drops repeats, comparing items by rawText, so
                // whitespace differences keep items apart. The first occurrence survives with its
                // source and binding, and order is kept: a, b, a gives a, b. A missing or literal
                // argument gives null.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    if ( args.length == 0 ) {
                        return null;
                    }
                    if ( !(args[0] instanceof XQLExpression) ) {
                        return null;
                    }
                    XQLResult arg = new XQLResult();
                    XQLResult res = new XQLResult();
                    ((XQLExpression)args[0]).eval( pos, e, arg );
                    // compares results as raw text
                    Hashtable found = new Hashtable();

                    for( int i=0; i<arg.length; i++ ) {
                        Object item = arg.values[i];
                        String s = rawText(item);
                        if ( found.get(s) == null ) {
                            // Only the key matters; the empty-string value just marks it as seen.
                            found.put(s, "");
                            res.add(arg.sources[i], item, arg.getBinding(i));
                        }
                    }
                    return res;
                }
            });


        // new:elem(qName,content,...)
        functions.put( "new:elem" , 
            new XQLNodeFunction() {
                // Creates an element in the factory document named by the first argument, the
                // untrimmed rawText of an expression's first item or a literal's text. Every later
                // argument adds content: attribute items become attributes, other nodes are copied
                // in, and anything else becomes a text node. A name expression with no items gives
                // null. The element is returned without a parent.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length || args.length < 1 ) {
                        return null;
                    }
                    String name = null;
                    if ( args[0] instanceof XQLExpression ) {
                        XQLResult qName = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, qName );
                        if ( qName.getLength() == 0 ) {
                            return null;
                        }
                        name = rawText(qName.getItem(0));
                    } else {
                        name = args[0].toString();
                    }

                    Document doc = getDocumentFactory();
                    Element node = doc.createElement(name);
                    for( int i=1; i<args.length; i++ ) {
                        if ( args[i] instanceof XQLExpression ) {
                            XQLResult content = new XQLResult();
                            ((XQLExpression)args[i]).eval( pos, e, content );
                            for( int k=0; k<content.getLength(); k++ ) {
                                Object item = content.getItem(k);
                                if ( item instanceof Attr ) {
                                    Attr at = (Attr)item;
                                    // Only name and value are copied; a later attribute of the
                                    // same name replaces the earlier one.
                                    node.setAttribute(at.getNodeName(), at.getValue());
                                } else if ( item instanceof Node ) {
                                    // The node goes through NodeCopier.copy with the factory
                                    // document instead of being appended itself, since appendChild
                                    // would move a node out of its own tree and rejects a node
                                    // owned by another document.
                                    node.appendChild( NodeCopier.copy(doc,(Node)item,true) );
                                } else {
                                    node.appendChild( doc.createTextNode(item.toString()) );
                                }
                            }
                        } else {
                            // A literal argument is added as text exactly as written.
                            node.appendChild( doc.createTextNode(args[i].toString()) );
                        }
                    }
                    return node;
                }
            });
        // new:attr(qName,value)
        functions.put( "new:attr" , 
            new XQLNodeFunction() {
                // Creates a parentless attribute from exactly two arguments; each side uses the
                // rawText of an expression's first item or a literal's text, and an expression
                // with no items gives null.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length || args.length != 2 ) {
                        return null;
                    }
                    String name = null;
                    String value = null;
                    if ( args[0] instanceof XQLExpression ) {
                        XQLResult qName = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, qName );
                        if ( qName.getLength() == 0 ) {
                            return null;
                        }
                        name = rawText(qName.getItem(0));
                    } else {
                        name = args[0].toString();
                    }
                    if ( args[1] instanceof XQLExpression ) {
                        XQLResult val = new XQLResult();
                        ((XQLExpression)args[1]).eval( pos, e, val );
                        if ( val.getLength() == 0 ) {
                            return null;
                        }
                        value = rawText(val.getItem(0));
                    } else {
                        value = args[1].toString();
                    }

                    Document doc = getDocumentFactory();
                    Attr at = doc.createAttribute(name);
                    // Only the value is trimmed; the name is used as found.
                    at.setValue(value.trim());
                    return at;
                }
            });
        // new:pi(target,value)
        functions.put( "new:pi" , 
            new XQLNodeFunction() {
                // Creates a processing instruction from a target and data, taken like new:attr's
                // name and value but without trimming.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length || args.length != 2 ) {
                        return null;
                    }
                    String name = null;
                    String value = null;
                    if ( args[0] instanceof XQLExpression ) {
                        XQLResult qName = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, qName );
                        if ( qName.getLength() == 0 ) {
                            return null;
                        }
                        name = rawText(qName.getItem(0));
                    } else {
                        name = args[0].toString();
                    }
                    if ( args[1] instanceof XQLExpression ) {
                        XQLResult val = new XQLResult();
                        ((XQLExpression)args[1]).eval( pos, e, val );
                        if ( val.getLength() == 0 ) {
                            return null;
                        }
                        value = rawText(val.getItem(0));
                    } else {
                        value = args[1].toString();
                    }

                    Document doc = getDocumentFactory();
                    return doc.createProcessingInstruction(name,value);
                }
            });
        // string(expr)
        functions.put( "string" , 
            new XQLNodeFunction() {
                // Concatenates the text of every item of one expression argument without
                // separators, or returns a literal's text. A bad position, a wrong argument count
                // or an empty expression all give an empty string instead of null.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length || args.length != 1 ) {
                        return "";
                    }
                    if ( args[0] instanceof XQLExpression ) {
                        XQLResult val = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, val );
                        if ( val.getLength() == 0 ) {
                            return "";
                        }
                        StringBuffer s = new StringBuffer();
                        for (int i=0; i<val.getLength(); i++) {
                            s.append(text(val.getItem(i)));
                        }
                        return s.toString();
                    } else {
                        return args[0].toString();
                    }
                }
            });
        // new:text(expr)
        functions.put( "new:text" ,
            new XQLNodeFunction() {
                // Always returns a new text node; a bad position or argument count gives an empty
                // one instead of null. An expression contributes the joined text of all its items.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    String text = "";
                    if ( pos < e.length && args.length == 1 ) {
                        if ( args[0] instanceof XQLExpression ) {
                            XQLResult es = new XQLResult();
                            ((XQLExpression)args[0]).eval( pos, e, es );
                            StringBuffer s = new StringBuffer();
                            for( int k=0; k<es.getLength(); k++ ) {
                                s.append(text(es.getItem(k)));
                            }
                            text=s.toString();
                        } else {
                            text = args[0].toString();
                        }
                    }
                    Document doc = getDocumentFactory();
                    return doc.createTextNode(text);
                }
            });

        // sequence(expr1, expr2, ...)
        functions.put( "sequence" , 
            new XQLCollectionFunction() {
                // Finds runs of adjacent siblings that start at a node of the first argument. Each
                // run is that node plus its next len-1 siblings, the j-th of which must be an item
                // of argument j; siblings of any node type count, so whitespace text between
                // elements takes a slot in the run. At least two arguments are needed, and every
                // one must be an expression.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    int len;
                    if ( pos >= e.length || (len = args.length) < 2 ) {
                        return null;
                    }
                    for( int i=0; i<len; i++ ) {
                        if ( !(args[i] instanceof XQLExpression) ) {
                            return null;
                        }
                    }

                    // eval and get contents of all arguments
                    OrderedXQLResult[] exps = new OrderedXQLResult[len];
                    for( int i=0; i<len; i++ ) {
                        exps[i] = new OrderedXQLResult(getXQLQuery());
                        ((XQLExpression)args[i]).eval(pos,e,exps[i]);
                        exps[i].removeNonNodeItems();
                    }

                    XQLResult res = new XQLResult();
                    XQLResult exp0 = exps[0];

                    // pos_s holds, per argument, the index where the next search starts; npos_s
                    // collects the new values for the current candidate and is copied into pos_s
                    // only when its run is accepted; binds keeps each member's binding.
                    int[]  pos_s = new int[len]; 
                    int[] npos_s = new int[len]; 
                    VarBinding[] binds = new VarBinding[len]; 

                    Node nex, nex2;
                    int k = exp0.getLength();

                    // Each pass tries the start node at pos_s[0] of the first argument.
                    while ( pos_s[0] < k ) {
                        npos_s[0] = pos_s[0]+1;
                        binds[0] = exp0.getBinding(pos_s[0]);

                        // heads first holds the start and its next len-1 siblings of any type, the
                        // run that must be checked.
                        Node[] heads = new Node[len];
                        nex = heads[0] = (Node)exp0.getItem(pos_s[0]);
                        nex =  nex.getNextSibling();
                        int i = 1;
                        while ( i<len && nex != null ) {
                            heads[i++] = nex;
                            nex = nex.getNextSibling();
                        }
                        // Too few following siblings ends the whole search, returning the runs
                        // found so far; later start nodes are not tried.
                        if ( i != len ) {
                            return res;
                        }

                        // Moves npos_s[0] past first-argument items that lie inside this run, so
                        // an accepted run is not started again from one of its own members.
                        // Example: with every p element as the first argument and two arguments, a
                        // run of p1 and p2 sets npos_s[0] to 2, so the next candidate is p3.
                        for( int j=1; j < len; j++ ) {
                           npos_s[j] = pos_s[j];
                           if ( npos_s[0] < k ) {
                             nex = (Node)exp0.getItem(npos_s[0]);
                             if ( nex == heads[j] || nex.equals(heads[j]) ) {
                               npos_s[0]++;
                             }
                           }
                        }
                        int j;
                        // For each j from 1, looks for heads[j] in argument j starting at
                        // pos_s[j]; the first hit records its index and binding, and the first
                        // miss stops the checks.
                        for( j=1; j < len; j++ ) {
                           nex = heads[j];
                           // heads[j] is set again only when found, so the run is complete only
                           // if every head is an item of its own argument.
                           heads[j] = null;
                           int n = exps[j].getLength();
                           for( int l=pos_s[j]; l < n; l++ ) {
                               nex2 = (Node)exps[j].getItem(l);
                               if ( (nex2 == nex || nex2.equals(nex)) ) {
                                   heads[j] = nex;
                                   npos_s[j] = l;
                                   binds[j] = exps[j].getBinding(l);
                                   break;
                               }
                           }
                           if ( heads[j] == null ) {
                             break;
                           }
                        }
                        // All members found: each run member is added with its own binding and
                        // every cursor moves forward. Otherwise only the start cursor advances by
                        // one.
                        if ( j == len ) {
                          for( j=0; j < len; j++ ) {
                            res.add(heads[j],heads[j],binds[j]);
                            pos_s[j] = npos_s[j];
                          }
                        } else {
                          pos_s[0]++;
                        }
                    }
                    return res;
                }
            });

        // grouped-sequence(name, expr1, expr2, ...)
        functions.put( "grouped-sequence" , 
            new XQLCollectionFunction() {
                // Matches runs of siblings as sequence does, with the first argument naming the
                // wrapper and the rest being the member expressions. Each accepted run is appended
                // as deep copies to a new element in the factory document, which becomes one
                // result item with the current item's binding. The name is the trimmed text of an
                // expression's first item, unlike new:elem's rawText.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    int len = args.length-1;
                    if ( pos >= e.length || len < 2 ) {
                        return null;
                    }
                    String name = null;
                    if ( args[0] instanceof XQLExpression ) {
                        XQLResult qName = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, qName );
                        if ( qName.getLength() == 0 ) {
                            return null;
                        }
                        name = text(qName.getItem(0));
                    } else {
                        name = args[0].toString();
                    }
                    for( int i=0; i<len; i++ ) {
                        if ( !(args[i+1] instanceof XQLExpression) ) {
                            return null;
                        }
                    }

                    // eval and get contents of all arguments
                    OrderedXQLResult[] exps = new OrderedXQLResult[len];
                    // Argument i+1 fills exps[i], because the name argument is not a member
                    // expression.
                    for( int i=0; i<len; i++ ) {
                        exps[i] = new OrderedXQLResult(getXQLQuery());
                        ((XQLExpression)args[i+1]).eval(pos,e,exps[i]);
                        exps[i].removeNonNodeItems();
                    }

                    Document doc = getDocumentFactory();
                    XQLResult res = new XQLResult();

                    XQLResult exp0 = exps[0];

                    int[]  pos_s = new int[len]; 
                    int[] npos_s = new int[len]; 
                    Node nex, nex2;
                    int k = exp0.getLength();
                    VarBinding[] binds = new VarBinding[len]; 

                    while ( pos_s[0] < k ) {
                        npos_s[0] = pos_s[0]+1;

                        Node[] heads = new Node[len];
                        binds[0] = exp0.getBinding(pos_s[0]);
                        nex = heads[0] = (Node)exp0.getItem(pos_s[0]);
                        nex =  nex.getNextSibling();
                        int i = 1;
                        while ( i<len && nex != null ) {
                            heads[i++] = nex;
                            nex = nex.getNextSibling();
                        }
                        // As in sequence, running out of following siblings returns the groups
                        // found so far.
                        if ( i != len ) {
                            return res;
                        }

                        for( int j=1; j < len; j++ ) {
                           npos_s[j] = pos_s[j];
                           if ( npos_s[0] < k ) {
                             nex = (Node)exp0.getItem(npos_s[0]);
                             if ( nex == heads[j] || nex.equals(heads[j]) ) {
                               npos_s[0]++;
                             }
                           }
                        }
                        int j;
                        for( j=1; j < len; j++ ) {
                           nex = heads[j];
                           heads[j] = null;
                           int n = exps[j].getLength();
                           for( int l=pos_s[j]; l < n; l++ ) {
                               nex2 = (Node)exps[j].getItem(l);
                               if ( (nex2 == nex || nex2.equals(nex)) ) {
                                   heads[j] = nex;
                                   npos_s[j] = l;
                                   break;
                               }
                           }
                           if ( heads[j] == null ) {
                             break;
                           }
                        }
                        // Copies keep the original run in place; the new element has no parent.
                        if ( j == len ) {
                          Node elem = doc.createElement(name);
                          for( j=0; j < len; j++ ) {
                              elem.appendChild(NodeCopier.copy(doc,heads[j],true));
                              pos_s[j] = npos_s[j];
                          }
                          res.add(elem,elem,e.getBinding(pos));
                        } else {
                          pos_s[0]++;
                        }
                    }
                    return res;
                }
            });


        // range(expr1, expr2)
        // range(expr1, expr2, expr3)
        functions.put( "range" , 
            new XQLCollectionFunction() {
                // Finds sibling ranges: each start node from the first argument is followed
                // through its next siblings until one is found in the last argument, the end set.
                // With two arguments every sibling in between joins the group; with three, only
                // those also in the middle argument do, the rest being skipped. Each complete
                // group is appended item by item to the result, and a start with no end among its
                // following siblings adds nothing. Fewer than two or more than three arguments, a
                // literal argument, or an empty start or end set gives null.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    int len = args.length;
                    if ( pos >= e.length || len < 2 || len > 3 ) {
                        return null;
                    }
                    if ( !(args[0] instanceof XQLExpression) ) {
                        return null;
                    }
                    if ( !(args[1] instanceof XQLExpression) ) {
                        return null;
                    }
                    if ( len == 3 && !(args[2] instanceof XQLExpression) ) {
                        return null;
                    }

                    XQLResult res = new XQLResult();
                    XQLResult elem1 = new XQLResult();
                    OrderedXQLResult elem2 = new OrderedXQLResult(getXQLQuery());
                    Node nex = null;
                    Node nex2;
                    int k, l;

                    ((XQLExpression)args[0]).eval(pos, e, elem1);
                    ((XQLExpression)args[(len == 3) ? 2 : 1]).eval(pos, e, elem2);
                    elem1.removeNonNodeItems();

                    if ( elem1.getLength() == 0 || elem2.getLength() == 0 ) {
                        return null;
                    }

                    OrderedXQLResult inBetweens = null;
                    k = elem1.getLength(); 
                    if ( len == 3 ) {
                        inBetweens = new OrderedXQLResult(getXQLQuery());
                        ((XQLExpression)args[1]).eval(pos, e, inBetweens);
                    }
                    for( int j=0; j < k; ) {

                        // The start node keeps its own binding, which with two arguments is also
                        // given to every in-between node.
                        VarBinding binds = elem1.getBinding(j);
                        Node start = (Node)elem1.getItem(j++);
                        l = j;
                        XQLResult grp = new XQLResult();
                        grp.add(start,start,binds);

                    inRange:
                        for( nex = start.getNextSibling();
                              nex != null;
                              nex = nex.getNextSibling() ) {

                            // l tracks the next start node in order; when the walk passes it, l
                            // moves on, so after a complete group the outer loop resumes beyond
                            // the starts it covered. Example: siblings s1 a s2 b e with starts s1
                            // and s2 and end e give one group s1 a s2 b e, and s2 starts no group
                            // of its own.
                            if ( l < k && 
                                (((nex2 = (Node)elem1.getItem(l)) == nex || 
                                    nex2.equals(nex)) ) ) {
                                l++;
                            }

                            // The end test comes first, so a node in both the end set and the
                            // middle set closes the range.
                            int m = elem2.indexOf(nex,nex);
                            if ( m >= 0) {
                                grp.add(nex,nex,elem2.getBinding(m));
                                res.add(grp);
                                j=l;
                                break inRange;
                            } else if ( len == 3 ) {
                                m = inBetweens.indexOf(nex,nex);
                                if ( m >= 0) {
                                    grp.add(nex,nex,inBetweens.getBinding(m));
                                }
                            } else {
                                grp.add(nex,nex,binds);
                            }
                        }
                    }
                    return res;
                }
            });


        // grouped-range(name, expr1, expr2)
        // grouped-range(name, expr1, expr2, expr3)
        functions.put( "grouped-range" , 
            new XQLCollectionFunction() {
                // Like range, with the first argument naming a wrapper element: each complete
                // group is copied into a new element of the factory document, which becomes one
                // result item with the current item's binding. The name is the trimmed text of an
                // expression's first item. Group members are added with null bindings, and only
                // their nodes are copied into the wrapper.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    int len = args.length-1;
                    if ( pos >= e.length || len < 2 || len > 3 ) {
                        return null;
                    }
                    String name = null;
                    if ( args[0] instanceof XQLExpression ) {
                        XQLResult qName = new XQLResult();
                        ((XQLExpression)args[0]).eval( pos, e, qName );
                        if ( qName.getLength() == 0 ) {
                            return null;
                        }
                        name = text(qName.getItem(0));
                    } else {
                        name = args[0].toString();
                    }
                    if ( !(args[1] instanceof XQLExpression) ) {
                        return null;
                    }
                    if ( !(args[2] instanceof XQLExpression) ) {
                        return null;
                    }
                    if ( len == 3 && !(args[3] instanceof XQLExpression) ) {
                        return null;
                    }

                    XQLResult res = new XQLResult();
                    XQLResult elem1 = new XQLResult();
                    OrderedXQLResult elem2 = new OrderedXQLResult(getXQLQuery());
                    Node nex, nex2;
                    int k, l;

                    ((XQLExpression)args[1]).eval(pos, e, elem1);
                    ((XQLExpression)args[(len == 3) ? 3 : 2]).eval(pos, e, elem2);
                    elem1.removeNonNodeItems();

                    if ( elem1.getLength() == 0 || elem2.getLength() == 0 ) {
                        return null;
                    }

                    Document doc = getDocumentFactory();
                    OrderedXQLResult inBetweens = null;
                    k = elem1.getLength(); 
                    if ( len == 3 ) {
                        inBetweens = new OrderedXQLResult(getXQLQuery());
                        ((XQLExpression)args[2]).eval(pos, e, inBetweens);
                    }
                    // A start with no end among its following siblings produces no element, and
                    // the loop goes on with the next start.
                    for( int j=0; j < k; ) {
                        Node start = (Node)elem1.getItem(j++);
                        l = j;
                        XQLResult grp = new XQLResult();
                        grp.add(start,start,null);

                    inRange:
                        for( nex = start.getNextSibling();
                              nex != null;
                              nex = nex.getNextSibling() ) {

                            if ( l < k && (
                                 (((nex2 = (Node)elem1.getItem(l)) == nex || 
                                     nex2.equals(nex)) ) ) ) {
                                l++;
                            }

                            int m = elem2.indexOf(nex,nex);
                            if ( m >= 0) {
                                grp.add(nex,nex,null);

                                Node elem = doc.createElement(name);
                                for( m=0; m < grp.getLength(); m++) {
                                   // Each member was added with itself as source, so getSource
                                   // yields the node to copy.
                                   elem.appendChild(NodeCopier.copy(doc,grp.getSource(m),true));
                                }
                                res.add(elem,elem,e.getBinding(pos));
                                j=l;
                                break inRange;
                            } else if ( len == 3 ) {
                                m = inBetweens.indexOf(nex,nex);
                                if ( m >= 0) {
                                    grp.add(nex,nex,null);
                                }
                            } else {
                                grp.add(nex,nex,null);
                            }
                        }
                    }
                    return res;
                }
            });

        // .parent() gets the parent node
        functions.put( "parent" ,
            new XQLNodeFunction() {
                // Parent of the source node, not of the value; null for a root and for attributes,
                // which have no parent in DOM.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return e.getSource(pos).getParentNode();
                }
            });


        // .nextSibling()
        functions.put( "nextSibling" ,
            new XQLNodeFunction() {
                // Following sibling of the source node, or null for the last child or an
                // attribute.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return e.getSource(pos).getNextSibling();
                }
            });

        // .prevSibling()
        functions.put( "prevSibling" ,
            new XQLNodeFunction() {
                // Preceding sibling of the source node, or null when there is none.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return e.getSource(pos).getPreviousSibling();
                }
            });

        // .firstChild()
        functions.put( "firstChild" ,
            new XQLNodeFunction() {
                // First child of the source node, or null when it has none.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return e.getSource(pos).getFirstChild();
                }
            });

        // .lastChild()
        functions.put( "lastChild" ,
            new XQLNodeFunction() {
                // Last child of the source node, or null when it has none.
                public Object call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    return e.getSource(pos).getLastChild();
                }
            });


        // regMatch("expr")
        // regMatch(pattern,expr)
        // regMatch(pattern,grp1lab,grp2lab,...)
        functions.put( "regMatch" , makeRegMatchFunction(0) );

        // iregMatch(..)
        functions.put( "iregMatch" , makeRegMatchFunction( RE.REG_ICASE ) );

        // regSubst(pattern,newValue)
        functions.put( "regSubst" , makeRegSubstFunction(0) );

        // iregSubst(pattern,newValue)
        functions.put( "iregSubst" , makeRegSubstFunction( RE.REG_ICASE ) );


        // once(expr)
        functions.put( "once" , 
            new XQLCollectionFunction() {
                // The first call for a given expression object evaluates it at that position and
                // caches the result; every later call returns that same result object, whatever
                // the position or node, until clearCache runs. Any other argument shape gives
                // null.
                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    if ( args.length == 1 &&
                         (args[0] instanceof XQLExpression) ) {

                        XQLExpression expr = (XQLExpression)args[0];
                        XQLResult res = (XQLResult)onceCache.get(expr);
                        if ( res != null ) {
                            return res;
                        }
                        res = new XQLResult();
                        expr.eval(pos,e,res);
                        onceCache.put(expr,res);
                        return res;
                    }
                    return null;
                }
            });

        // docref()
        functions.put( "docref" , new HttpGet(30000L) );
    }


    /**
     * Keeps strings, numbers and booleans as they are and converts everything else, nodes
     * included, to its trimmed text.
     */
    public static Object value( Object obj ) {
        if ( obj instanceof String ) {
            return obj;
        } else if ( obj instanceof Number ) {
            return obj;
        } else if ( obj instanceof Boolean ) {
            return obj;
        }
        return text(obj);
    }


    /**
     * Dispatches nodes to text(Node) and returns strings as given; other objects use toString, so
     * a Double one gives 1.0, and a null argument throws NullPointerException.
     */
    public static String text( Object obj ) {
        if ( obj instanceof Node ) {
            return text((Node)obj);
        } else if ( obj instanceof String ) {
            return ((String)obj);
        }
        return obj.toString();
    }


    /**
     * Numbers convert directly; anything else is parsed from its untrimmed rawText by
     * Double.valueOf, which ignores surrounding whitespace and accepts forms such as 1e3. Any
     * failure gives NaN: 7 with spaces around it gives 7.0, while 12px or a null item gives NaN.
     */
    public static double number( Object obj ) {
        try {
            if ( obj instanceof Number ) {
                return ((Number)obj).doubleValue();
            } else {
                String num = rawText(obj);
                return (Double.valueOf(num)).doubleValue();
            }
        } catch (Exception e) {
            return Double.NaN;
        }
    }


    /**
     * Text, CDATA and attribute nodes give their trimmed value. Other nodes collect the trimmed
     * text of all descendant text and CDATA nodes through appendText, which places a space between
     * two pieces only when no element separates them. Example: <a>x<!--c-->y</a> gives x y, while
     * <a> x <b>y</b> z</a> gives xyz.
     */
    public static String text( Node node ) {
        short type = node.getNodeType();
        if ( type == Node.TEXT_NODE ||
             type == Node.CDATA_SECTION_NODE ||
             type == Node.ATTRIBUTE_NODE ) {
            // node is text
            return node.getNodeValue().trim();
        }

        StringBuffer buf = new StringBuffer();
        appendText(node,buf,false);
        return buf.toString();
    }


    /**
     * Returns whether the last piece appended at this level was text. Entering an element resets
     * the flag, so text after an element is joined without a space; a non-element, non-text child
     * such as a comment or entity reference passes the flag through its own children and back.
     */
    static boolean appendText( Node node, StringBuffer buf, boolean foundText ) {
        Node child = node.getFirstChild();
        while ( child != null ) {
            short type = child.getNodeType();
            if ( type == Node.ELEMENT_NODE ) {
                foundText = false;
                appendText(child,buf,false);
            } else if ( type == Node.TEXT_NODE ||
                        type == Node.CDATA_SECTION_NODE ) {
                if ( foundText ) {
                    buf.append(' ');
                }
                // Whitespace-only text trims to nothing but still sets the flag, so the next text
                // piece gets a leading space.
                buf.append( child.getNodeValue().trim() );
                foundText = true;
            } else {
                foundText = appendText(child,buf,foundText);
            }
            child = child.getNextSibling();
        }
        return foundText;
    }


    /**
     * Like text(Object) but keeps whitespace, returning a string unchanged and other non-nodes
     * through toString.
     */
    public static String rawText( Object obj ) {
        if ( obj instanceof Node ) {
            return rawText((Node)obj);
        } else if ( obj instanceof String ) {
            return ((String)obj);
        }
        return obj.toString();
    }


    /**
     * Text, CDATA and attribute nodes give their exact value; other nodes give every descendant
     * text and CDATA value concatenated in document order without separators. Example: <a> x
     * <b>y</b></a> gives space, x, space, y with the whitespace kept.
     */
    public static String rawText( Node node ) {
        short type = node.getNodeType();
        if ( type == Node.TEXT_NODE ||
             type == Node.CDATA_SECTION_NODE ||
             type == Node.ATTRIBUTE_NODE ) {
            // node is text
            return node.getNodeValue();
        }

        StringBuffer buf = new StringBuffer();
        appendRawText(node,buf);
        return buf.toString();
    }


    /**
     * Recurses into every non-text child; comments and processing instructions have no children in
     * DOM, so they add nothing, and attributes are not children, so their values are never
     * included.
     */
    static void appendRawText( Node node, StringBuffer buf ) {
        Node child = node.getFirstChild();
        while ( child != null ) {
            short type = child.getNodeType();
            if ( type == Node.TEXT_NODE ||
                 type == Node.CDATA_SECTION_NODE ) {
                buf.append( child.getNodeValue() );
            } else {
                appendRawText(child,buf);
            }
            child = child.getNextSibling();
        }
    }


    /**
     * Builds a relationship whose right operand is the pattern, compiled with the given flags plus
     * REG_DOT_NEWLINE, and which holds when the pattern matches anywhere in text(a). The last
     * pattern and its compiled RE live in the instance and are shared by every use of this
     * relationship.
     */
    private static XQLRelationship makeRegexRelationship( final int flags ) {
        return new XQLRelationship() {
                String p;
                RE re;

                public boolean holdsBetween( Object a, Object b ) {
                    // A reference comparison: text of a String returns that same String, so the
                    // cache hits when the same string object comes back, while a node or other
                    // operand yields a new string and recompiles on every call.
                    if ( b != p ) {
                        p = text(b);
                        try {
                          // Every pattern built in this class lets '.' match a newline too.
                          re = new RE( p, flags|RE.REG_DOT_NEWLINE);
                        } catch (Exception e) {
                            p = null; // compile again next time, not reuse a stale or null re
                            return false;
                        }
                    }
                    return (re.getMatch(text(a)) != null);
                }
            };
    }


    /**
     * Builds a function replacing every match of the literal pattern in the current item's text
     * with the literal second argument, returning one string item with the current source and
     * binding. Expression arguments or fewer than two give null, as does a pattern that fails to
     * compile. The compiled pattern is cached and rebuilt only when the first argument differs by
     * equals.
     */
    private static XQLCollectionFunction makeRegSubstFunction( final int flags ) {
        return new XQLCollectionFunction() {
                String p;
                RE re;
                int sub;

                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    if ( args.length < 2 ) {
                        return null;
                    }
                    if ( args[0] instanceof XQLExpression ) {
                        return null;
                    }
                    if ( args[1] instanceof XQLExpression ) {
                        return null;
                    }
                    if ( !args[0].equals(p) ) {
                        p = text(args[0]);
                        try {
                            re = new RE( p, flags|RE.REG_DOT_NEWLINE );
                        } catch (Exception e2) {
                            p = null;
                            return null;
                        }
                    }
                    String s = text(e.values[pos]);
                    Node node = e.sources[pos];
                    VarBinding binding = e.getBinding(pos);
                    XQLResult result = new XQLResult();
                    result.add( node, re.substituteAll( s, args[1].toString() ), binding );
                    
                    return result;
                }
            };

    }


    /**
     * Builds a function returning every match of the literal pattern in the current item's text,
     * as strings or labelled elements depending on the capture groups and the other arguments. The
     * compiled pattern and its group count are cached until a different pattern string arrives; a
     * pattern that fails to compile gives null.
     */
    private static XQLCollectionFunction makeRegMatchFunction( final int flags ) {
        return new XQLCollectionFunction() {
                String p = "";
                RE re;
                int sub;

                public XQLResult call( int pos, XQLResult e, Object[] args ) {
                    if ( pos >= e.length ) {
                        return null;
                    }
                    if ( args.length == 0 ) {
                        return null;
                    }
                    if ( args[0] instanceof XQLExpression ) {
                        return null;
                    }

                    if ( !args[0].equals(p) ) {
                        p = text(args[0]);
                        try {
                            re = new RE( p, flags|RE.REG_DOT_NEWLINE );
                            sub = re.getNumSubs();
                        } catch (Exception e2) {
                            p = null;
                            return null;
                        }
                    }
                    String s = text(e.values[pos]);
                    Node node = e.sources[pos];
                    VarBinding binding = e.getBinding(pos);
                    XQLResult result = new XQLResult();
                       REMatch[] m2 = re.getAllMatches(s);
                       if ( m2 == null ) {
                         return null;
                       }

                       // No capture groups: each whole match becomes a string item, or, with a
                       // second argument, a text-only element named by it.
                       if ( sub == 0 ) {
                         String lab = 
                           (args.length == 1) 
                           ? null : args[1].toString();
                         if ( lab == null ) {
                           for( int k=0; k<m2.length; k++ ) {
                              result.add(node,m2[k].toString(),binding);
                           }
                         } else {
                           Document doc = getDocumentFactory();
                           for( int k=0; k<m2.length; k++ ) {
                             Node elem = doc.createElement(lab);
                             elem.appendChild( doc.createTextNode(m2[k].toString()) );
                             result.add(node,elem,binding);
                           }
                         }
                       } else if ( args.length-1 == sub ) {
                         // check if all labels provided
                         Document doc = getDocumentFactory();
                         // One label per group: each match yields an element per group named by
                         // its label, match by match. Example: pattern (\d+)-(\d+) with labels
                         // from and to on 1-2 3-4 gives from 1, to 2, from 3, to 4.
                         for( int k=0; k<m2.length; k++ ) {
                           REMatch rem = m2[k];
                           for( int i = 1; i<=sub; i++ ) {
                             Node elem = doc.createElement(args[i].toString());
                             elem.appendChild( doc.createTextNode(rem.toString(i)) );
                             result.add(node,elem,binding);
                           }
                         }
                       } else {
                         // select all groups
                         for( int k=0; k<m2.length; k++ ) {
                           // Labels absent or not one per group: every group of every match is
                           // added as a plain string, in match then group order.
                           REMatch rem = m2[k];
                           for( int i = 1; i<=sub; i++ ) {
                              result.add(node,rem.toString(i),binding);
                           }
                         }
                       }
                    
                    return result;
                }
            };

    }


    /**
     * Creates the shared document on first use, with no synchronization, and turns any parser
     * configuration failure into a RuntimeException; later calls return the same document.
     */
    public static Document getDocumentFactory() {
        if ( documentFactory == null ) {
          try {
            documentFactory = DocumentBuilderFactory.newInstance().
                                            newDocumentBuilder().
                                            newDocument();
          } catch (Exception e) {
            throw new RuntimeException("Instantiation of a DocumentBuilder failed");
          }
        }
        return documentFactory;
    }


    /**
     * Replaces the owner document used for every node created afterwards; null makes the next
     * getDocumentFactory call build a fresh one.
     */
    public static void setDocumentFactory( Document doc ) {
        documentFactory = doc;
    }


    /**
     * Registers a function in the named-function table. Only step-function names are refused,
     * silently; any name already in that table, built-ins such as concat or once included, is
     * overwritten.
     */
    public static void addCollectionFunction( String name, XQLCollectionFunction f ) {
        if ( stepFunctions.get(name) != null ) {
            return;  // keep standard functions
        }
        functions.put( name, f );
    }


    /**
     * Same rule as addCollectionFunction, for functions that yield one value per item.
     */
    public static void addNodeFunction( String name, XQLNodeFunction f ) {
        if ( stepFunctions.get(name) != null ) {
            return;  // keep standard functions
        }
        functions.put( name, f );
    }


    /**
     * Looks up a step function first and a named function second, returning null for an unknown
     * name; the result is untyped because it may be either function kind.
     */
    static Object findFunction( String name ) {
        Object r = stepFunctions.get(name);
        if ( r == null ) {
            r = functions.get(name);
        }
        return r;
    }


    /**
     * Stores the relationship under its lower-cased name; a comparator name is silently refused,
     * while a keyword relationship such as $contains$ can be replaced.
     */
    public static void addRelationship( String name, XQLRelationship f ) {
        String lname = name.toLowerCase();
        if ( comparators.get(lname) != null ) {
            return;  // keep standard relationships
        }
        relationships.put( lname, f );
    }


    /**
     * Case-insensitive lookup, comparators first: $CONTAINS$ finds the $contains$ entry; unknown
     * names give null.
     */
    static XQLRelationship findRelationship( String name ) {
        name = name.toLowerCase();
        Object r = comparators.get(name);
        if ( r == null ) {
            r = relationships.get(name);
        }
        return (XQLRelationship)r;
    }


    private XQL() {
    }


    /**
     * Parses the query anew on each call and delegates matching to XQLQuery.
     */
    public static boolean match( final String query, final Node node ) {
        return (new XQLQuery(query)).match(node);
    }


    /**
     * Parses the query each time and returns what XQLQuery.execute produces for the node.
     */
    public static XQLResult execute( final String query, final Node node ) {
        return (new XQLQuery(query)).execute(node);
    }


    /**
     * Delegates to XQLQuery with an additional parent node argument; nothing is returned.
     */
    public static void execute( final String query, final Node node, final Node parent ) {
        (new XQLQuery(query)).execute(node,parent);
    }


    /**
     * Delegates to XQLQuery with a Serializer for the output; nothing is returned.
     */
    public static void execute( final String query, final Node node, final Serializer ser ) {
        (new XQLQuery(query)).execute(node,ser);
    }


    /**
     * Empties the once() cache and XQLSource's cache together; until it runs, once() keeps
     * returning results computed for earlier nodes.
     */
    static public void clearCache() {
        onceCache.clear();
        XQLSource.clearCache();
    }


    /**
     * Reports XQLSource.cpos as it stands.
     */
    static public int getCachedSources() {
        return XQLSource.cpos;
    }
}
