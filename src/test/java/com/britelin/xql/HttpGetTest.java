/*
 * Serves fixed bodies from an in-process HTTP server on a free loopback port and runs docref()
 * queries against it, counting requests per path to see what the fetch cache and the choice of
 * method do. The handler answers HEAD with headers only and answers 404 for unknown paths. The
 * tests cover XML, HTML turned into XHTML elements, plain text as one text node, and POSTed
 * parameters. They also cover parallel fetches whose results keep link order, remembered failures,
 * unparsed types, non-HTTP URLs, and passing the per-URL fetch lock from one acquirer to the next.
 */
package com.britelin.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HttpGetTest {

  HttpServer server;
  ExecutorService pool;
  String base;
  /**
   * Counts requests per path over every method, HEAD included; it is concurrent because handlers
   * run on pool threads.
   */
  Map<String,AtomicInteger> hits=new ConcurrentHashMap<>();
  List<String> finished=new ArrayList<>(); // GETs of the links test, in the order they were answered
  /**
   * Each GET of /2.xml and /3.xml counts it down, and so does /1.xml once it has waited; /1.xml
   * needs two counts.
   */
  CountDownLatch othersAsked=new CountDownLatch(2);
  /**
   * True only when /2.xml and /3.xml were both asked for while /1.xml was still waiting, which
   * needs fetches running at once; it is volatile because a handler thread writes it and the test
   * thread reads it.
   */
  volatile boolean parallel;

  @Before
  public void start() throws Exception {
    // The fetch cache is static, so it is cleared to keep documents and failures from earlier
    // tests from hiding requests.
    HttpGet.clearCache();
    // Port 0 asks for any free port, and base is built from the port actually bound.
    server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    server.createContext("/",this::handle);
    pool=Executors.newCachedThreadPool(); // handlers may wait on each other
    server.setExecutor(pool);
    server.start();
    base="http://127.0.0.1:"+server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  void handle(HttpExchange ex) throws java.io.IOException {
    String path=ex.getRequestURI().getPath();
    String method=ex.getRequestMethod();
    hits.computeIfAbsent(path,k -> new AtomicInteger()).incrementAndGet();
    String type="text/xml";
    String body;
    if ( path.equals("/a.xml") )
      body="<a><b>one</b><c/><b>two</b></a>";
    else if ( path.equals("/p.html") ) {
      type="text/html";
      body="<TITLE>T</TITLE><P>Hello<P>World<DIV><B>bold</B></DIV>";
    }
    else if ( path.equals("/t.txt") ) {
      type="text/plain";
      body="line one\nline two\n";
    }
    else if ( path.equals("/r.rtf") ) {
      type="text/rtf";
      body="{\\rtf1 hi}";
    }
    else if ( path.equals("/echo") ) {
      String form=new String(ex.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);
      // A TreeMap puts the parameters in name order, so 'name' comes before 'other' in the reply.
      Map<String,String> params=new TreeMap<>();
      for (String pair : form.split("&")) {
        String[] nv=pair.split("=",2);
        params.put(URLDecoder.decode(nv[0],"UTF-8"),URLDecoder.decode(nv[1],"UTF-8"));
      }
      StringBuilder xml=new StringBuilder("<echo method='"+method+"'>");
      // Only & is escaped in values; names and other characters go into the markup as sent.
      for (Map.Entry<String,String> e : params.entrySet())
        xml.append("<p name='"+e.getKey()+"'>"+e.getValue().replace("&","&amp;")+"</p>");
      body=xml.append("</echo>").toString();
    }
    else if ( path.matches("/[123]\\.xml") ) {
      // The body is the digit from the path: /2.xml gives <doc>2</doc>.
      body="<doc>"+path.charAt(1)+"</doc>";
      if ( method.equals("GET") ) {
        if ( path.equals("/1.xml") ) // answered only after 2 and 3
          try { parallel=othersAsked.await(10,TimeUnit.SECONDS); } catch (InterruptedException e) { }
        synchronized (finished) { finished.add(path); }
        othersAsked.countDown();
      }
    }
    else {
      ex.sendResponseHeaders(404,-1);
      ex.close();
      return;
    }
    ex.getResponseHeaders().set("Content-Type",type);
    byte[] bytes=body.getBytes(StandardCharsets.UTF_8);
    // A length of -1 means no body is sent.
    if ( method.equals("HEAD") )
      ex.sendResponseHeaders(200,-1);
    else {
      ex.sendResponseHeaders(200,bytes.length);
      try (OutputStream out=ex.getResponseBody()) { out.write(bytes); }
    }
    ex.close();
  }

  static Document context(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static List<String> texts(XQLResult r) {
    List<String> l=new ArrayList<>();
    for (int i=0; i<r.getLength(); i++)
      l.add(XQL.text(r.getItem(i)));
    return l;
  }

  int hits(String path) {
    AtomicInteger n=hits.get(path);
    return (n==null) ? 0:n.get();
  }

  @Test(timeout=20000)
  public void xmlDocument() throws Exception {
    Document ctx=context("<x/>");
    String q="docref('"+base+"/a.xml')/a/b";
    assertEquals(List.of("one","two"),texts(XQL.execute(q,ctx)));
    assertEquals(2,hits("/a.xml")); // HEAD, then GET
    XQLResult r=XQL.execute(q,ctx); // from the cache
    assertEquals(List.of("one","two"),texts(r));
    assertEquals(2,hits("/a.xml"));
    // The fetched document keeps the URL as its document URI.
    assertEquals(base+"/a.xml",r.getSource(0).getOwnerDocument().getDocumentURI());
  }

  @Test(timeout=20000)
  public void htmlPage() throws Exception {
    // The page has uppercase, unclosed tags and no html, head or body; the queries show those
    // built and lowercased, with TITLE placed in head.
    XQLResult r=XQL.execute("docref('"+base+"/p.html')/html/body/p",context("<x/>"));
    assertEquals(List.of("Hello","World"),texts(r));
    Node p=(Node)r.getItem(1);
    assertEquals("http://www.w3.org/1999/xhtml",p.getNamespaceURI());
    assertEquals("p",p.getLocalName());
    assertEquals(List.of("bold"),texts(XQL.execute("docref('"+base+"/p.html')/html/body/div/b",context("<x/>"))));
    assertEquals(List.of("T"),texts(XQL.execute("docref('"+base+"/p.html')/html/head/title",context("<x/>"))));
  }

  @Test(timeout=20000)
  public void plainText() throws Exception {
    XQLResult r=XQL.execute("docref('"+base+"/t.txt')",context("<x/>"));
    assertEquals(1,r.getLength());
    Node text=(Node)r.getItem(0);
    assertEquals(Node.TEXT_NODE,text.getNodeType());
    assertEquals("line one\nline two",XQL.text(text)); // lines stay apart
  }

  @Test(timeout=20000)
  public void postParameters() throws Exception {
    // Arguments after the URL are name and value pairs sent as a form body; the value with a
    // space, & and = comes back unchanged.
    String q="docref('"+base+"/echo','name','a b&c=d','other','x')/echo";
    XQLResult r=XQL.execute(q+"/p",context("<x/>"));
    assertEquals(List.of("a b&c=d","x"),texts(r));
    assertEquals(List.of("POST"),texts(XQL.execute(q+"/@method",context("<x/>"))));
    assertEquals(2,hits("/echo")); // POSTs are not cached
  }

  @Test(timeout=30000)
  public void linksComeBackInOrder() throws Exception {
    Document ctx=context("<links><link>"+base+"/1.xml</link><link>"+base+
      "/2.xml</link><link>"+base+"/3.xml</link></links>");
    XQLResult r=XQL.execute("docref(links/link)/doc",ctx);
    assertEquals(List.of("1","2","3"),texts(r));
    // /1.xml is answered only after the other two were requested, so parallel shows the fetches
    // overlapped while the result still follows link order.
    assertTrue("fetched one at a time",parallel);
    // The first link was the last one answered.
    assertEquals("/1.xml",finished.get(2));
  }

  @Test(timeout=20000)
  public void failedUrlIsRemembered() throws Exception {
    String q="docref('"+base+"/missing.xml')/*";
    assertEquals(0,XQL.execute(q,context("<x/>")).getLength());
    // The 404 costs a single request, and the second query is served from the remembered failure.
    assertEquals(1,hits("/missing.xml"));
    assertEquals(0,XQL.execute(q,context("<x/>")).getLength());
    assertEquals(1,hits("/missing.xml"));
    HttpGet.clearCache();
    XQL.execute(q,context("<x/>"));
    assertEquals(2,hits("/missing.xml"));
  }

  // a type the filter lets through but nothing parses used to leave its slot
  // unavailable, so the query never returned
  @Test(timeout=20000)
  public void unparsedTypeFails() throws Exception {
    assertEquals(0,XQL.execute("docref('"+base+"/r.rtf')/*",context("<x/>")).getLength());
  }

  // likewise a URL whose connection is not HTTP
  @Test(timeout=20000)
  public void nonHttpUrlFails() throws Exception {
    assertEquals(0,XQL.execute("docref('file:///nonexistent/x.xml')/*",context("<x/>")).getLength());
  }

  // a release that came before the waiting fetcher reached wait() was lost,
  // and that fetcher waited for ever
  @Test(timeout=20000)
  public void releaseBeforeWaitWakesTheNextFetcher() throws Exception {
    URL url=new URL(base+"/a.xml");
    // This thread takes the URL's fetch slot, so the second acquirer must wait.
    HttpGet.UrlFetcher.acquire(url);
    // The lock object is looked up by the URL's string form.
    Object waiter=HttpGet.UrlFetcher.lockTable.get(url.toString());
    Thread next=new Thread(() -> HttpGet.UrlFetcher.acquire(url));
    next.setDaemon(true);
    synchronized (waiter) { // next counts itself, then is held before wait()
      next.start();
      // Polls until the second thread is blocked on the monitor held here.
      while ( next.getState()!=Thread.State.BLOCKED )
        Thread.sleep(10);
      // The release happens while this thread still holds the monitor, so the second thread cannot
      // be inside wait() yet.
      HttpGet.UrlFetcher.release(url);
    }
    next.join(5000);
    // The second thread finishing shows that the release reached it.
    assertFalse("next fetcher still waiting",next.isAlive());
    // Frees the slot that the second thread took.
    HttpGet.UrlFetcher.release(url);
  }
}
