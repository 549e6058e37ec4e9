/*
 * Command-line runner that opens every FILE argument as a PDOM document through one factory with
 * no base, so relative paths resolve against the working directory. It runs QUERY over the
 * documents and prints each result item, serialized as XML, on its own line. A single document
 * goes through XQLQuery; several go through MultiNodeXQLQuery over the array, in argument order.
 */
import com.britelin.jaxp.Serializer;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMSourceManager;
import com.britelin.pdom.PDOMXQLFunctions;
import com.britelin.xql.MultiNodeXQLQuery;
import com.britelin.xql.XQL;
import com.britelin.xql.XQLException;
import com.britelin.xql.XQLQuery;
import com.britelin.xql.XQLResult;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Runs a query over XML files opened as PDOM documents and writes each result item on a line:
 * java -cp "target/classes:target/lib/*" example/Query.java QUERY FILE...
 */
public class Query {

  public static void main(String[] args) throws Exception {
    if ( args.length < 2 ) {
      System.err.println("usage: Query QUERY FILE...");
      // Exit status 2 marks wrong usage and 1 marks a query error.
      System.exit(2);
    }
    new PDOMSourceManager();
    new PDOMXQLFunctions();
    PDOMFactory factory=new PDOMFactory(null);
    Node[] docs=new Node[args.length-1];
    for (int f=1; f<args.length; f++)
      docs[f-1]=factory.openFromURI(args[f]).getDocument();

    XQLResult result;
    try {
      if ( docs.length==1 )
        result=new XQLQuery(args[0]).execute(docs[0]);
      else
        result=new MultiNodeXQLQuery(args[0]).execute(docs);
    }
    catch (XQLException ex) {
      System.err.println(ex.getMessage());
      System.exit(1);
      // Lets the compiler treat result as assigned below, because it cannot know that exit never
      // returns.
      return;
    }

    PrintWriter out=new PrintWriter(System.out);
    Serializer ser=new Serializer(out);
    for (int f=0; f<result.getLength(); f++) {
      Object item=result.getItem(f);
      ser.write((item instanceof Node) ? (Node)item:XQL.getDocumentFactory().createTextNode(XQL.text(item)));
      out.println();
    }
    out.flush();
  }
}
