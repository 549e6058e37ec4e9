/*
 * Fetches documents over HTTP for an XQL collection function, one thread per URL, returning a
 * result whose slots fill in as downloads finish. call gathers URLs from the first argument and
 * optional name/value pairs for a POST from the rest, reuses cached nodes for GETs, and starts a
 * UrlFetcher per remaining URL plus a FetchWatchdog that fails stalled downloads. Fetchers take a
 * per-URL lock and one of MAX_CONCURRENT slots, check the MIME type, then parse HTML, XML or plain
 * text into DOM. The caches, locks and counters are static, shared by all instances.
 */
package com.britelin.xql;

import com.britelin.jaxp.HTMLDocumentBuilderFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HttpGet extends XQLCollectionFunction {

  /**
   * Shared by all fetcher threads: HTML responses go through htmlFactory, XML responses and
   * plain-text wrappers through xmlFactory.
   */
  static DocumentBuilderFactory htmlFactory=HTMLDocumentBuilderFactory.newInstance();
  static DocumentBuilderFactory xmlFactory=DocumentBuilderFactory.newInstance();

  static {
    // fetched documents must not pull in external entities
    try {
      xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
      xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    }
    catch (Exception ex) { }
  }

  /**
   * Milliseconds a download may go without a new byte before the watchdog fails it; 30 seconds by
   * default.
   */
  long timeout=30000L;

  public HttpGet() { }

  public HttpGet(long timeout) {
    this.timeout=timeout;
  }

  public HttpGet(long timeout,String proxyHost,int proxyPort) {
    this(timeout);
    setProxy(proxyHost,proxyPort);
  }

  public HttpGet(long timeout,String proxyHost,int proxyPort,String agent) {
    this(timeout,proxyHost,proxyPort);
    setAgent(agent);
  }

  public static void setMaxCacheSize(int newMax) {
    // A negative size is taken as its magnitude, e.g. -50 gives 50; with 0 every cacheNode call
    // starts a fresh table, so only the latest node is kept. Both tables are replaced, dropping
    // cached nodes and remembered failures.
    UrlFetcher.maxCacheSize=(newMax > 0) ? newMax:-newMax;
    UrlFetcher.nodeCache=new Hashtable();
    UrlFetcher.knownUrls=new Hashtable();
  }

  public static int getMaxCacheSize() {
    return UrlFetcher.maxCacheSize;
  }

  public static void clearCache() {
    // Reapplies the current size only to replace both tables with empty ones.
    setMaxCacheSize(UrlFetcher.maxCacheSize);
  }

  public XQLResult call(int contextindex,XQLResult context,Object[] parms) {

    // No arguments, an odd number of name/value strings, or no usable URL all give null rather
    // than an empty result.
    if ( parms.length==0 )
      return null; // bad

    Hashtable postingData=null;
    if ( parms.length>1 ) // additional sets of name=value parms?
      if ( (postingData=parseParams(contextindex,context,parms))==null )
        return null;

    Vector urls=collectUrls(contextindex,context,parms);

    if ( urls==null||urls.isEmpty() )
      return null;

    // set up final results - original order is still preserved
    // even though URLs may load asynchronously
    int count=urls.size();
    FlaggedResult all=new FlaggedResult(count);

    // fetch all URLs in parallel.  Results appear in all[] as they load
    UrlFetcher[] fetchers=new UrlFetcher[count];

    try {

      Document tempdoc=xmlFactory.newDocumentBuilder().newDocument();

      for (int f=0; f<count; f++) {

        URL url=(URL)urls.elementAt(f);

        // if previously fetched, use original in results
        Node cached=(postingData==null) ? UrlFetcher.getCachedNode(url):null;

        if ( cached != null ) {
          all.add(cached,cached,context.getBinding(contextindex));
          // A cache hit gets no fetcher, so fetchers[f] stays null and the watchdog ignores that
          // slot.
          all.loaded[f]=true; // no async behavior
        }

        else {

          // create dummy temp node for results, until
          // actual doc loads later
          all.add(tempdoc,tempdoc,context.getBinding(contextindex));

          // creates fetcher that loads and updates results[]
          // when/if the document loads
          fetchers[f]=new UrlFetcher(url,f,all,postingData,this);
        }
      }

      // launch a watchdog that periodically checks the
      // UrlFetcher threads and times out the ones that stall
      new FetchWatchdog(timeout,fetchers);
    }
    catch (Exception ex) { ex.printStackTrace(); }

    // Returned before downloads finish; isAvailable tells which slots are final.
    return all;
  }

  // drops #fragment ids; a bare fragment yields null
  String stripFragment(String url) {
    // e.g. 'page.html#top' becomes 'page.html', while '#top' gives null and is dropped by
    // collectUrls.
    if ( url.startsWith("#") )
      return null;
    int hash=url.indexOf("#");
    if ( hash != -1 )
      return url.substring(0,hash);
    return url;
  }

  // parms[0] could be string or XQLExpression to produce a URL
  Vector collectUrls(int contextindex,XQLResult context,Object[] parms) {

    URL baseURL=null;
    String url=null;
    Vector urls=new Vector();

    // A literal is resolved against the base URL recorded for the context item and kept with any
    // protocol; expression results are kept only when they resolve to http, so https is dropped
    // too.
    if ( parms[0] instanceof String ) {
      url=stripFragment((String)parms[0]);
      if ( url==null )
        return null;
      try {
        try {
          // find base url of the context node
          baseURL=new URL(getBaseURL((Node)(context.getItem(contextindex))));
        }
        catch (MalformedURLException ex) { baseURL=null; }
        urls.addElement(new URL(baseURL,url));
      }
      catch (java.net.MalformedURLException ex) { }
    }
    else if ( parms[0] instanceof XQLExpression ) {
      XQLResult urlresult=new XQLResult();
      ((XQLExpression)parms[0]).eval(contextindex,context,urlresult);
      for (int f=0; f<urlresult.getLength(); f++) {
        try {
          // Each item's base comes from its own source node, so links pulled from different
          // documents resolve against the page each came from.
          baseURL=new URL(getBaseURL(urlresult.sources[f]));
        } // save base of original document node
        catch (MalformedURLException ex) { baseURL=null; }
        url=stripFragment(XQL.text(urlresult.getItem(f)));
        if ( url==null )
          continue;
        try {
          URL successURL=new URL(baseURL,url);
          if ( successURL.getProtocol().equals("http") )
            urls.addElement(successURL);
        }
        catch (java.net.MalformedURLException ex) { }
      }
    }

    return urls;
  }

  public void setProxy(String host,int port) {
    try {
      Properties sys=System.getProperties();
      // These are JVM-wide system properties, so every HttpURLConnection in the process uses the
      // proxy; a null or empty host and ports outside 1–65535 are ignored, and a SecurityException
      // leaves the properties unchanged.
      if ( host != null&&!host.equals("") )
        sys.put("http.proxyHost",host);
      if ( port > 0&&port < 65536 )
        sys.put("http.proxyPort",Integer.toString(port));
      System.setProperties(sys);
    }
    catch (SecurityException ex) { }
  }

  public void setAgent(String agent) {
    try {
      Properties sys=System.getProperties();
      // Also a JVM-wide property; a null agent leaves the current one in place.
      if ( agent != null )
        sys.put("http.agent",agent);
      System.setProperties(sys);
    }
    catch (SecurityException ex) { }
  }

  // executes parms[1]...parms[n] expression/strings, (odd parms are name,
  // even values) to return an Hashtable
  Hashtable parseParams(int contextindex,XQLResult context,Object[] parms) {

    // Strings are taken as given and each expression adds the text of all its items, so one
    // expression can supply several names and values, e.g. 'q' followed by an expression yielding
    // 'x' gives {q=x}.
    Vector temparray=new Vector(parms.length);
    for (int f=1; f<parms.length; f++)
      if ( parms[f] instanceof String )
        temparray.addElement(parms[f]);
      else if ( parms[f] instanceof XQLExpression ) {
        XQLResult partial=new XQLResult();
        ((XQLExpression)parms[f]).eval(contextindex,context,partial);
        for (int v=0; v<partial.getLength(); v++)
          temparray.addElement(XQL.text(partial.getItem(v)));
      }

    // An odd count, e.g. three strings, means a name without a value, and call then returns null.
    if ( (temparray.size()&1)!=0 )
      return null;

    Hashtable result=new Hashtable();
    int q=0;
    // Pairs are read in order; a repeated name keeps its last value because put replaces it.
    while ( q<(temparray.size()-1) )
      result.put(temparray.elementAt(q++),temparray.elementAt(q++));

    return result;
  }

  // ===================================================================

  // watchdog that fails fetchers whose downloads stall
  // longer than the timeout
  static class FetchWatchdog extends Thread {

    UrlFetcher[] fetchers;
    long timeoutMillis;

    static int activeCount=0; // statistics

    FetchWatchdog(long timeoutMillis,UrlFetcher[] fetchers) {
      this.timeoutMillis=timeoutMillis;
      this.fetchers=fetchers;
      // Daemon, so a watchdog never keeps the JVM alive.
      setDaemon(true);
      setPriority(Thread.currentThread().getPriority()+1);
      start();
    }

    public void run() {

      activeCount++;

      // Per fetcher, the last byte count seen and when it last changed; any progress resets the
      // clock.
      int[] lastByteCount=new int[fetchers.length];
      long[] lastByteTime=new long[fetchers.length];
      long now=System.currentTimeMillis();

      for (int f=0; f<fetchers.length; f++) {
        UrlFetcher fetcher=fetchers[f];
        if ( fetcher != null ) {
          lastByteCount[f]=fetcher.bytesRead; // won't be -1 until done
          lastByteTime[f]=now;
        }
      }

      boolean allAreDone=false;

      // Polls every two seconds, so with 30000 ms a fetcher stuck since t=0 passes 30000 at
      // t=30000 (not greater) and fails at the check near t=32000.
      while ( !allAreDone ) {

        try {
          Thread.sleep(2000L);
        }
        catch (InterruptedException ex) { }

        allAreDone=true;

        now=System.currentTimeMillis();

        for (int f=0; f<fetchers.length; f++) {
          UrlFetcher fetcher=fetchers[f];
          if ( fetcher != null&&!fetcher.done ) {
            // Only fetchers past acquireSlot with bytesRead not yet -1 can time out; those still
            // waiting for a URL lock or a slot keep the watchdog running.
            if ( fetcher.connecting&&fetcher.bytesRead>=0 ) {
              int count=fetcher.bytesRead;
              if ( count==lastByteCount[f] ) {
                if ( now-lastByteTime[f] > timeoutMillis ) {
                  // Locking the fetcher orders this against deliver and fail, which lock it too;
                  // once timedOut is set, deliver drops a late document and work returns without
                  // releasing the slot or URL lock a second time.
                  synchronized (fetcher) {
                    if ( fetcher.done ) continue; // finished meanwhile
                    fetcher.fail("TIMEOUT");
                    fetcher.timedOut=true;
                    // The watchdog releases on the stalled fetcher's behalf, so waiting fetchers
                    // proceed while that thread may still be blocked in its read.
                    UrlFetcher.releaseSlot();
                    UrlFetcher.release(fetcher.url);
                  }
                }
                else
                  allAreDone=false;
              }
              else {
                lastByteCount[f]=count;
                lastByteTime[f]=now;
                allAreDone=false;
              }
            }
            else
              allAreDone=false;
          }
        }
      }
    }
  }

  // "overall" result that is filled with "child" results as they
  // cache and load
  static class FlaggedResult extends XQLResult {
    /**
     * One flag per slot, set on a cache hit, a delivery or a failure.
     */
    boolean[] loaded;
    FlaggedResult(int count) {
      super();
      loaded=new boolean[count];
    }
    public boolean isIncremental() {
      return true;
    }
    public boolean isAvailable(int loc) {
      return (loaded==null) ? false:loaded[loc];
    }
  }
  
  // manages fetching of a URL as a thread
  static class UrlFetcher extends WorkerThread {

    /**
     * text/rtf passes the first MIME check in download but matches no parse branch, so such
     * responses end in fail.
     */
    final static String mimeHtml="text/html";
    final static String mimeXml="text/xml";
    final static String mimeAppXml="application/xml";
    final static String mimeRtf="text/rtf";
    final static String mimePlain="text/plain";

    HttpGet owner;

    URL url;
    int index;
    /**
     * Body bytes read so far, or -1 once the fetcher has finished or failed; the watchdog reads it
     * to detect progress.
     */
    int bytesRead;
    FlaggedResult result;
    Node cachedNode;

    boolean done;
    boolean connecting;
    boolean timedOut; // the watchdog failed it and released its slot and URL

    boolean hasPost; // true when POSTing params
    Hashtable params; // present if POST

    /**
     * Maps a URL string to the WaitCounter of the fetcher currently holding that URL.
     */
    static Hashtable lockTable=new Hashtable();
    static Hashtable nodeCache=new Hashtable(); // maps fetched urls to DOM docs
    static Hashtable knownUrls=new Hashtable(); // remembers URLs that failed to load
    /**
     * Applies to nodeCache and knownUrls separately; reaching it empties the whole table rather
     * than evicting one entry.
     */
    static int maxCacheSize=1700; // maximum # of entries per cache

    static final Object slotLock=new Object();
    /**
     * At most 20 fetchers hold a slot at once, across all HttpGet calls.
     */
    static final int MAX_CONCURRENT=20;
    static int activeSlots=0;
    static int waitingCount=0;

    static int pendingBytes=0; // bytes downloaded by all fetchers
    /**
     * addBytes raises maxBytes to the first 100K step above pendingBytes, e.g. 250K pending moves
     * it from 100K to 300K.
     */
    static int maxBytes=100*1024; // raised in 100K steps past pendingBytes

    static int requestCount=0; // statistics

    UrlFetcher(URL url,int index,FlaggedResult result,
      Hashtable params,HttpGet owner) {

      this.url=url;
      this.index=index;
      this.result=result;
      this.owner=owner;
      this.params=params;

      hasPost=(this.params != null);

      // Daemon, so pending downloads never hold the JVM open.
      setDaemon(true);
      start();
    }

    // only one fetcher at a time per URL; the others wait here
    static void acquire(URL url) {

      // The first fetcher for a URL creates the counter and proceeds; later ones bump waiting and
      // block. Counting wakeups means a release that comes before the waiter reaches wait() is not
      // lost.
      WaitCounter waiter=null;
      synchronized (lockTable) {
        waiter=(WaitCounter)lockTable.get(url.toString());
        if ( waiter==null )
          lockTable.put(url.toString(),new WaitCounter());
        else
          waiter.waiting++;
      }

      if ( waiter != null ) {
        try {
          synchronized (waiter) {
            while ( waiter.wakeups==0 )
              waiter.wait();
            waiter.wakeups--;
          }
        }
        catch (Exception ex) { } // just to be sure
      }
    }

    // wakes the next fetcher waiting on this URL
    static void release(URL url) {
      // Hands the URL to exactly one waiter if any exist; otherwise the entry is removed so the
      // next acquire proceeds at once.
      synchronized (lockTable) {
        WaitCounter waiter=(WaitCounter)lockTable.get(url.toString());
        if ( waiter != null&&waiter.waiting > 0 ) {
          waiter.waiting--;
          synchronized (waiter) {
            waiter.wakeups++;
            waiter.notify();
          }
        }
        else
          lockTable.remove(url.toString());
      }
    }

    static Node getCachedNode(URL url) {
      return (Node)nodeCache.get(url.toString());
    }

    static boolean isKnownUrl(URL url) {
      return knownUrls.get(url.toString()) != null;
    }

    static void cacheNode(URL url,Node node) {
      if ( nodeCache.size() >= maxCacheSize )
        nodeCache=new Hashtable(); // pretty primitive!
      nodeCache.put(url.toString(),node);
    }

    public static void markKnown(URL url) {
      if ( knownUrls.size() >= maxCacheSize )
        knownUrls=new Hashtable(); // pretty primitive!
      knownUrls.put(url.toString(),"");
    }

    static void acquireSlot(URL url) {
      synchronized (slotLock) {
        // The loop re-tests after every wake-up because another thread may have taken the freed
        // slot first.
        while ( activeSlots >= MAX_CONCURRENT ) {
          try {
            waitingCount++;
            slotLock.wait();
            waitingCount--;
          }
          catch (Exception ex) { } // just to be sure
        }
        activeSlots++;
      }
    }

    static void releaseSlot() {
      synchronized (slotLock) {
        activeSlots--;
        slotLock.notify();
      }
    }

    // count downloaded bytes
    static void addBytes(int count) {
      synchronized (slotLock) {
        pendingBytes+=count;
        while ( pendingBytes > maxBytes ) {
          // raise the limit in 100K steps
          maxBytes=maxBytes+(100*1024);
        }
      }
    }

    public void work() {

      acquire(url); // don't pound webmasters

      // Checked again after taking the URL lock: a fetcher that waited behind another for the same
      // URL normally finds that one's node cached and sends no request.
      cachedNode=(hasPost) ? null:getCachedNode(url);

      if ( cachedNode != null ) {
        result.set(index,cachedNode,cachedNode);
        result.loaded[index]=true;
        done=true;
      }
      else if ( isKnownUrl(url) ) {
        result.loaded[index]=true; // nothing to show!
        done=true;
      }
      else {

        // hold off until a slot opens up
        acquireSlot(url);

        connecting=true;
        HttpURLConnection connection=null;
        try {

          connection=(HttpURLConnection)url.openConnection();
          download(connection);
        }
        catch (IOException|ClassCastException ex) {
          fail(("FAILED: "+url.toString()+"(Can't open connection)"));
        }

        // Checked under the same lock the watchdog holds while failing, so exactly one side
        // releases the slot and the URL lock.
        synchronized (this) {
          if ( timedOut ) return; // the watchdog released both already
        }
        releaseSlot(); // we're done

        requestCount++;
      }

      release(url); // don't pound webmasters
      done=true;
    }

    public InputStream openPostStream(HttpURLConnection conn) throws
      IOException {

      // Builds name=value pairs joined by '&', encoding values but not names, e.g. {q=a b} gives
      // q=a+b; pair order follows Hashtable enumeration, not argument order.
      StringBuffer parmstring=new StringBuffer();
      Enumeration keys=params.keys();
      while ( keys.hasMoreElements() ) {
        String nextName=(String)keys.nextElement();
        String nextVal=(String)params.get(nextName);
        parmstring.append(nextName);
        parmstring.append("=");
        parmstring.append(URLEncoder.encode(nextVal));
        if ( keys.hasMoreElements() )
          parmstring.append("&");
      }

      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.connect();

      DataOutputStream out=new DataOutputStream(conn.getOutputStream());
      out.writeBytes(parmstring.toString());

      return new BufferedInputStream(conn.getInputStream()); // response
    }

    void download(HttpURLConnection connection) {

      // if not POSTing, send a head request to check MIME type ----
      InputStream in=null;
      try {
        if ( hasPost )
          in=openPostStream(connection);
        else {
          // For a GET, a HEAD request reads status and content type without the body, which is
          // fetched afterwards through url.openStream; statuses above 299 fail.
          connection.setRequestMethod("HEAD");
          connection.connect();
          if ( connection.getResponseCode() > 299 ) {
            fail("HTTP connection failed: ("+connection.getResponseMessage()+
              ")");
            connection.disconnect();
            return;
          }
        }

        String contentType=(connection.getContentType()).toLowerCase();
        // The type is accepted when it contains any of the five MIME strings, e.g. 'text/html;
        // charset=utf-8'.
        if ( (contentType.indexOf(mimeHtml)<0)&&
          (contentType.indexOf(mimeXml)<0)&&
          (contentType.indexOf(mimeAppXml)<0)&&
          (contentType.indexOf(mimePlain)<0)&&
          (contentType.indexOf(mimeRtf)<0) ) {

          fail("Can't handle MIME type "+contentType);
          connection.disconnect();
          return;
        }

        // The length only sizes the first buffer; an unknown or zero length starts at 8192 bytes.
        int contentLength=connection.getContentLength();
        if ( contentLength <= 0 )
          contentLength=8192;

        if ( !hasPost ) {
          connection.disconnect();
          in=new BufferedInputStream(url.openStream());
        }

        // do the actual download -------
        byte[] streamBuffer=new byte[contentLength];
        int total=0;
        bytesRead=0;
        int i;

        // bytesRead advances with every byte, which is what the watchdog watches; a full buffer
        // grows by half, e.g. 8192 to 12288 to 18432.
        while ( (i=in.read())>=0 ) {
          if ( total >= streamBuffer.length ) { // extend array?
            byte[] larger=new byte[(streamBuffer.length*3)/2];
            System.arraycopy(streamBuffer,0,larger,0,streamBuffer.length);
            streamBuffer=larger;
          }
          bytesRead++;
          streamBuffer[total++]=(byte)i;
        }

        addBytes(total); // counted temporarily
        bytesRead=-1; // flag that it's done

        ByteArrayInputStream partialString=new ByteArrayInputStream(
          streamBuffer,0,total);

        // HTML goes to the HTML builder and XML types to the JAXP builder. Plain text is read line
        // by line, each line ending in '\n', and delivered as one text node in a new empty
        // document, so the slot's source is the document and its item the text node.
        if ( contentType.toLowerCase().indexOf(mimeHtml)>=0 ) {
          DocumentBuilder builder=htmlFactory.newDocumentBuilder();
          Document result=builder.parse(partialString);
          deliver(result,result);
        }
        else if ( contentType.toLowerCase().indexOf(mimeXml)>=0||
          contentType.toLowerCase().indexOf(mimeAppXml)>=0 ) {
          // use real XML builder here
          DocumentBuilder builder=xmlFactory.newDocumentBuilder();
          Document result=builder.parse(partialString);
          deliver(result,result);
        }
        else if ( contentType.toLowerCase().indexOf(mimePlain)>=0 ) {
          DataInputStream din=new DataInputStream(partialString);
          StringBuffer result=new StringBuffer();
          String wholeLine="";
          try {
            while ( (wholeLine=din.readLine()) != null )
              result.append(wholeLine).append('\n');
          }
          catch (IOException ex) {
            fail("IO error for "+mimePlain);
            return;
          }
          DocumentBuilder builder=xmlFactory.newDocumentBuilder();
          Document doc=builder.newDocument();
          deliver(doc,doc.createTextNode(result.toString()));
        }
        else
          fail("Can't handle MIME type "+contentType);
      } // end try
      catch (UnknownHostException ex) {
        fail("Unknown Host: "+ex.getMessage());
      }
      catch (ConnectException ex) {
        fail("Connect Exception: "+ex.getMessage());
      }
      catch (NoRouteToHostException ex) {
        fail("No route to host: "+ex.getMessage());
      }
      catch (Exception ex) {
        fail("********* Exception: "+ex+" ***********");
        ex.printStackTrace();
      }
      finally { // cleanup ---
        // Runs after the early returns too, so the stream is closed and the connection dropped on
        // every path.
        try { if ( in != null ) in.close(); }
        catch (Exception ex) { }
        connection.disconnect();
      }
    }

    // stores a loaded document in the results
    synchronized void deliver(Node doc,Node node) {
      if ( timedOut ) return; // too late: the result was failed already
      if ( node != null ) {
        owner.setBaseURL(doc,url.toString()); // remember for future HttpGets
        // The source becomes the document and the item the node; both are the same except for
        // plain text.
        result.set(index,doc,node);
        if ( !hasPost )
          cacheNode(url,node);
      }
      // loaded is set even when node is null, leaving the placeholder in the slot.
      result.loaded[index]=true;
      bytesRead=-1; // flag that it's done
      done=true;
    }

    synchronized void fail(String why) {
      // POST failures are not remembered, so a later POST to the same URL is tried again.
      if ( !hasPost )
        markKnown(url);
      result.loaded[index]=true;
      bytesRead=-1; // flag that it's done
      done=true;
    }
    
    // keeps number of threads waiting on a URL
    static class WaitCounter {
      /**
       * Fetchers that found the URL busy and have not yet been handed a wakeup.
       */
      int waiting=0;
      int wakeups=0; // releases not yet taken by a waiter
      public String toString() {
        return "waiting="+waiting;
      }
    }    
  }  
}
