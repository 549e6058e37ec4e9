/*
 * Exercises the public query entry points on a three-book library: path and filter queries, match,
 * and writing results under a DOM element or to a Serializer. It covers optional steps, blocks and
 * renaming, queries over several documents, user-registered functions and relationships, and the
 * built-in node, value, constructor, regular-expression and grouping functions. It also covers
 * once() caching until XQL.clearCache, variable bindings through paths and unions, ordering and
 * duplicates in OrderedXQLResult, and the difference between any and $all$ comparisons.
 */
package com.britelin.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.britelin.jaxp.Serializer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XQLQueryTest
{

	/**
	 * b3 has no title and b2 is the only book with two authors, and several expected results
	 * depend on both.
	 */
	static final String LIBRARY = "<library>"
			+ "<book id='b1'><title>Learning XML</title><author>Ray</author><price>39.95</price></book>"
			+ "<book id='b2'><title>XML Nutshell</title><author>Harold</author><author>Means</author><price>29.99</price></book>"
			+ "<book id='b3'><author>Nobody</author><price>10</price></book>"
			+ "</library>";

	static Document parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** The text of each item, joined by |. */
	static String texts(XQLResult r)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < r.getLength(); i++)
			s.append(i == 0 ? "" : "|").append(XQL.text(r.getItem(i)));
		return s.toString();
	}

	static String names(XQLResult r)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < r.getLength(); i++)
			s.append(i == 0 ? "" : "|").append(((Node) r.getItem(i)).getNodeName());
		return s.toString();
	}

	static String query(String q, Node node)
	{
		return texts(XQL.execute(q, node));
	}

	@Test
	public void queriesPathsAttributesFiltersAndComparisons() throws Exception
	{
		Document doc = parse(LIBRARY);
		assertEquals("Learning XML|XML Nutshell", query("//book/title", doc));
		assertEquals("b1|b2|b3", query("/library/book/@id", doc));
		assertEquals("XML Nutshell", query("//book[author = 'Means']/title", doc));
		assertEquals("b2|b3", query("//book[price < 30]/@id", doc));
		assertEquals("Nobody", query("//book[@id = 'b3']/author", doc));
		// ns:* matches only elements in ns's namespace urn:a; nsx:b and the unprefixed nsb are
		// skipped although their names start with ns.
		assertEquals("1", query("/r/ns:*", parse("<r xmlns:ns='urn:a' xmlns:nsx='urn:b'><ns:a>1</ns:a><nsx:b>2</nsx:b><nsb>3</nsb></r>")));
	}

	@Test
	public void matchTellsWhetherTheQueryHoldsAtTheNode() throws Exception
	{
		Element library = parse(LIBRARY).getDocumentElement();
		// True because book/title yields items when run from the library element.
		assertTrue(XQL.match("book/title", library));
		assertFalse(XQL.match("magazine", library));
	}

	@Test
	public void executeUnderAParentCopiesNodesSetsAttributesAndAddsText() throws Exception
	{
		Document doc = parse(LIBRARY);
		Document target = parse("<out/>");
		Element out = target.getDocumentElement();
		// A copy of the title lands under out, owned by target, and the @id item becomes an
		// attribute of out.
		XQL.execute("//book[@id = 'b1']/title | //book[@id = 'b1']/@id", doc, out);
		// A plain value is appended as text: price 39.95 through int() gives 39.
		XQL.execute("//book[@id = 'b1']/price!int()", doc, out);
		assertEquals("b1", out.getAttribute("id"));
		assertEquals("title", out.getFirstChild().getNodeName());
		assertSame(target, out.getFirstChild().getOwnerDocument());
		// The title text and the appended 39 run together.
		assertEquals("Learning XML39", out.getTextContent());
	}

	@Test
	public void executeToASerializerWritesNodesAndValues() throws Exception
	{
		Document doc = parse(LIBRARY);
		StringWriter out = new StringWriter();
		Serializer ser = new Serializer(out);
		XQL.execute("//book[@id = 'b2']/title", doc, ser);
		// The count 3 is written as bare text after the serialized title.
		XQL.execute("//book!count()", doc, ser);
		assertEquals("<title>XML Nutshell</title>3", out.toString());
	}

	@Test
	public void optionalMarksAndBlocksShapeTheResult() throws Exception
	{
		Document doc = parse(LIBRARY);
		// ? keeps a book together with its title only where a title exists, so b3 drops out.
		assertEquals("book|title|book|title", names(XQL.execute("//book?/title", doc)));
		// ?? keeps b3 as well, with no title after it.
		assertEquals("book|title|book|title|book", names(XQL.execute("//book??/title", doc)));

		// The braces return copies of each book that hold only the listed parts.
		XQLResult books = XQL.execute("//book{title, @id}", doc);
		assertEquals("book|book|book", names(books));
		Element b2 = (Element) books.getItem(1);
		assertEquals("b2", b2.getAttribute("id"));
		assertEquals("<title>XML Nutshell</title>", serialize(b2.getFirstChild()));
		// b3 has an id but no title, so its copy has no children.
		assertFalse(((Element) books.getItem(2)).hasChildNodes());

		// -> renames each built element to entry.
		XQLResult entries = XQL.execute("//book{author} -> entry", doc);
		assertEquals("entry|entry|entry", names(entries));
		// b2's entry holds both authors, whose texts join to HaroldMeans.
		assertEquals("HaroldMeans", ((Node) entries.getItem(1)).getTextContent());
	}

	@Test
	public void multiNodeQueryRunsOverEveryDocumentWithContext() throws Exception
	{
		Document a = parse("<r><t>a1</t><s><s><t>a2</t></s></s></r>");
		Document b = parse("<r><x/><t>b1</t><t>b2</t></r>");
		// context() gives back each starting node, here the two documents.
		XQLResult docs = new MultiNodeXQLQuery("context()").execute(new Node[] { a, b });
		assertEquals(2, docs.getLength());
		assertSame(a, docs.getItem(0));
		assertSame(b, docs.getItem(1));
		// The nodes of each document stay together, in document order.
		assertEquals("a1|a2|b1|b2", texts(new MultiNodeXQLQuery("//t").execute(new Node[] { a, b })));
	}

	@Test
	public void userFunctionsAndRelationshipsAreCalledByName() throws Exception
	{
		XQL.addNodeFunction("shout", new XQLNodeFunction()
		{
			public Object call(int pos, XQLResult e, Object[] args)
			{
				return XQL.text(e.getItem(pos)).toUpperCase();
			}
		});
		// $longer$ holds when the text has more characters than the number.
		XQL.addRelationship("$longer$", (a, b) -> XQL.text(a).length() > XQL.number(b));
		Document doc = parse(LIBRARY);
		assertEquals("LEARNING XML|XML NUTSHELL", query("//title!shout()", doc));
		// Ray (3) and Means (5) are not longer than 5; Harold and Nobody have 6.
		assertEquals("Harold|Nobody", query("//author[. $longer$ 5]", doc));
	}

	@Test
	public void builtInNodeFunctions() throws Exception
	{
		Document doc = parse(LIBRARY);
		// Only b1 and b2 have titles, so only those books are found.
		assertEquals("b1|b2", query("//title!ancestor('book')/@id", doc));
		assertEquals("Harold|Means", query("//book[@id = 'b2']!element('author')", doc));
		// node(-1) is b2's last child, its price.
		assertEquals("29.99", query("//book[@id = 'b2']!node(-1)", doc));
		// end() holds for the last author in each book.
		assertEquals("Ray|Means|Nobody", query("//author[end()]", doc));
		assertEquals("id|id|id", query("//@id!nodeName()", doc));
		// index() counts among b2's authors from 0.
		assertEquals("0|1", query("//book[@id = 'b2']/author!index()", doc));
		assertEquals("b1|b2", query("//title!parent()/@id", doc));
	}

	@Test
	public void valueFunctions() throws Exception
	{
		Document doc = parse(LIBRARY);
		assertEquals("Harold, Means", query("//book[@id = 'b2']!merge(author, ', ')", doc));
		// 10 times 2 times 3, printed as a double.
		assertEquals("60.0", query("//book[@id = 'b3']/price!mult(2, 3)", doc));
		// int() drops the fraction of 39.95.
		assertEquals("39", query("//book[@id = 'b1']/price!int()", doc));
		assertEquals("Nobody-10", query("concat(//book[@id = 'b3']/author, '-', //book[@id = 'b3']/price)", doc));
		// Splitting gives Learning, XML, XML, Nutshell, and unique drops the second XML.
		assertEquals("Learning|XML|Nutshell", query("unique(//title!split(., ' '))", doc));
	}

	@Test
	public void newFunctionsConstructNodes() throws Exception
	{
		Document doc = parse(LIBRARY);
		Element item = (Element) XQL.execute("new:elem('item', //book[@id = 'b1']/@id, //book[@id = 'b1']/title, 'x')", doc).getItem(0);
		assertEquals("<item id=\"b1\"><title>Learning XML</title>x</item>", serialize(item));
		assertEquals("k=\"v\"", serialize((Node) XQL.execute("new:attr('k', 'v')", doc).getItem(0)));
		assertEquals("Ray", query("new:text(//book[@id = 'b1']/author)", doc));
	}

	@Test
	public void regularExpressions() throws Exception
	{
		Document doc = parse(LIBRARY);
		assertEquals("XML Nutshell", query("//title[. $regmatch$ '^X']", doc));
		assertEquals("Learning XML", query("//title[. $iregmatch$ 'xml$']", doc));
		// Each XML in a title is replaced by Y.
		assertEquals("Learning Y|Y Nutshell", query("//title!regSubst('XML', 'Y')", doc));
		// Every uppercase run becomes one item: L and XML from the first title, XML and N from the
		// second.
		assertEquals("L|XML|XML|N", query("//title!regMatch('[A-Z]+')", doc));
		// A pattern that does not compile matches nothing, not even through the one compiled before.
		assertEquals("", query("//title[. $regmatch$ '(']", doc));
	}

	@Test
	public void groupingFunctions() throws Exception
	{
		Document doc = parse("<r><a/><b/><c/><a/><b/><d/></r>");
		// A run needs an a followed by a b sibling; c and d break it and belong to no argument.
		assertEquals("a|b|a|b", names(XQL.execute("sequence(//a, //b)", doc)));
		XQLResult groups = XQL.execute("grouped-sequence('g', //a, //b)", doc);
		assertEquals("<g><a/><b/></g>|<g><a/><b/></g>", serialize(groups.getItem(0)) + "|" + serialize(groups.getItem(1)));
		assertEquals("a|b|c|a|b|d", names(XQL.execute("range(//a, //d)", doc)));
		assertEquals("a|c|d", names(XQL.execute("range(//a, //c, //d)", doc)));
		groups = XQL.execute("grouped-range('g', //a, //c)", doc);
		assertEquals(1, groups.getLength());
		// The second a has no c after it, so only one group is built, from the first a through c.
		assertEquals("<g><a/><b/><c/></g>", serialize(groups.getItem(0)));
	}

	@Test
	public void sequencesKeepOnlyRunsWhoseSiblingsAreInTheirArguments() throws Exception
	{
		Document doc = parse("<doc><h>A</h><p>1</p><h>B</h><x>no</x><h>C</h><p>2</p></doc>");
		// h B is followed by x, which no argument names, so B is dropped.
		assertEquals("A|1|C|2", query("/doc!sequence(h, p)", doc));
		XQLResult groups = XQL.execute("/doc!grouped-sequence('g', h, p)", doc);
		assertEquals(2, groups.getLength());
		assertEquals("<g><h>A</h><p>1</p></g>|<g><h>C</h><p>2</p></g>", serialize(groups.getItem(0)) + "|" + serialize(groups.getItem(1)));
		// $v is set only on the h items, so the p items show an empty value before '-'.
		assertEquals("A-A|-1|C-C|-2", query("/doc!sequence(h[$v := .], p)!concat($v, '-', .)", doc));
	}

	@Test
	public void onceKeepsItsFirstResultUntilClearCache() throws Exception
	{
		XQLQuery q = new XQLQuery("once(//title)");
		Document first = parse("<r><title>first</title></r>");
		Document second = parse("<r><title>second</title></r>");
		assertEquals("first", texts(q.execute(first)));
		// The second document's title is ignored because once() returns its cached result.
		assertEquals("first", texts(q.execute(second)));
		XQL.clearCache();
		// After XQL.clearCache the query runs again on the given document.
		assertEquals("second", texts(q.execute(second)));
	}

	@Test
	public void variableBindingsAreCarriedThroughAPath() throws Exception
	{
		Document doc = parse(LIBRARY);
		// $t is bound per book, so only b2's authors pass the later filter.
		assertEquals("Harold|Means", query("//book[$t := title]/author[$t = 'XML Nutshell']", doc));
		// b3 has no title, which leaves $t empty before ':Nobody'.
		assertEquals("Learning XML:Ray|XML Nutshell:Harold|XML Nutshell:Means|:Nobody",
				query("//book[$t := title]/author!concat($t, ':', .)", doc));
		// A union hands its ordered result, with the one binding all items share, to the next step.
		assertEquals("b1:Learning XML|b1:XML Nutshell", query("(/library[$v := book[0]/@id]/book | /none)/title!concat($v, ':', .)", doc));
	}

	@Test
	public void orderedResultStaysInDocumentOrderAfterADuplicate() throws Exception
	{
		NodeList n = parse("<r><n0/><n1/><n2/><n3/><n4/><n5/><n6/><n7/></r>").getDocumentElement().getChildNodes();
		OrderedXQLResult r = new OrderedXQLResult(new XQLQuery("."));
		// Nodes are added in the order 3, 2, 5, 6, 7, 7, 1, 7, 4, yet they are read back by source
		// in document order.
		for (int i : new int[] { 3, 2, 5, 6 })
			r.add(n.item(i), n.item(i), null);
		r.add(n.item(7), "x", null);
		r.add(n.item(7), "y", null);
		r.add(n.item(1), n.item(1), null);
		r.add(n.item(7), "y", null); // a duplicate, found after the first entry of its node
		r.add(n.item(4), n.item(4), null);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < r.getLength(); i++)
			s.append(r.getSource(i).getNodeName());
		// Nine adds leave eight items: the repeated (n7, y) adds nothing, while x and y keep n7
		// twice.
		assertEquals("n1n2n3n4n5n6n7n7", s.toString());
	}

	@Test
	public void allNeedsEveryValueWhereAnyNeedsOne() throws Exception
	{
		Document doc = parse(LIBRARY);
		// Without $all$, one author other than Means is enough, so b2 passes through Harold.
		assertEquals("b1|b2|b3", query("//book[author != 'Means']/@id", doc));
		// $all$ excludes b2, whose author Means fails the test.
		assertEquals("b1|b3", query("//book[$all$ author != 'Means']/@id", doc));
		// With no magazine values, $all$ matches nothing.
		assertEquals("", query("//book[$all$ magazine != 'Means']/@id", doc));
	}

	static String serialize(Object node)
	{
		StringWriter out = new StringWriter();
		new Serializer(out).write((Node) node);
		return out.toString();
	}
}
