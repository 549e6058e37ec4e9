/*
 * Runs the query grammar end to end over one small library document and compares the text of each
 * result item. It checks that error messages give the offending token and its 1-based column, and
 * that relationships and functions are looked up by name. It also checks how tightly logical,
 * comparison, path, sibling and union operators bind, index lists with negative and ranged
 * positions, and function calls per context.
 */
package com.britelin.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The grammar in XQLParser.jj, checked through the results of whole queries.
 */
public class XQLParserTest {

	private static Document doc;

	@BeforeClass
	public static void buildDocument() throws Exception {
		String xml = "<lib>"
				+ "<book id='b1'><title>Java Basics</title><author>X</author><price>10</price></book>"
				+ "<book id='b2'><title>Advanced Java</title><author>X</author><author>Y</author><price>30</price></book>"
				+ "<book id='b3'><title>Cooking</title><author>Z</author><price>25</price></book>"
				+ "<mag id='m1'><title>Weekly</title><issue>7</issue></mag>"
				+ "</lib>";
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** The text of each result item, in result order. */
	private static List<String> texts(String query) {
		XQLResult r = XQL.execute(query, doc);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < r.getLength(); i++) {
			out.add(XQL.text(r.getItem(i)));
		}
		return out;
	}

	private static List<String> list(String... s) {
		return Arrays.asList(s);
	}

	/**
	 * Returns the message of the XQLException thrown while the query is constructed; a query that
	 * parses fails the test.
	 */
	private static String error(String query) {
		try {
			new XQLQuery(query);
		} catch (XQLException ex) {
			return ex.getMessage();
		}
		fail("no error for " + query);
		return null;
	}

	private static void assertMentions(String message, String... parts) {
		for (String part : parts) {
			assertTrue("'" + part + "' not in: " + message, message.contains(part));
		}
	}

	@Test
	public void syntaxErrorsNameTokenAndColumn() {
		assertMentions(error("book[title"), "\"<EOF>\"", "line 1");
		// The ] is the 16th character, where an operand was due.
		assertMentions(error("//book[price > ]"), "\"]\"", "column 16");
		// a character no token starts with is reported like any unexpected token
		assertMentions(error("//a # b"), "\"#\"", "column 5");
		assertMentions(error("//book[1.5]"), "1.5", "column 8");
		// $all$ needs a comparison
		assertMentions(error("//book[$all$ author]"), "\"]\"", "column 20");
	}

	@Test
	public void unknownComparatorsAndFunctionsAreNamed() {
		assertMentions(error("//book[title $foo$ 'x']"), "$foo$");
		assertMentions(error("nosuch(title)"), "nosuch");
		assertMentions(error("//book!nosuch2()"), "nosuch2");
		// a relationship added later is found through its $name$ token, in any case
		XQL.addRelationship("$startswith$", new XQLRelationship() {
			public boolean holdsBetween(Object a, Object b) {
				return XQL.text(a).startsWith(XQL.text(b));
			}
		});
		// Only 'Java Basics' starts with Java; 'Advanced Java' merely contains it.
		assertEquals(list("b1"), texts("//book[title $StartsWith$ 'Java']/@id"));
		// $icontains$ ignores case, so both Java titles match 'JAVA'.
		assertEquals(list("b1", "b2"), texts("//book[title $icontains$ 'JAVA']/@id"));
	}

	@Test
	public void logicalOperatorsBindLooserThanComparisons() {
		// ($not$ author = 'Y') $and$ (price > 20); keywords ignore case
		assertEquals(list("b3"), texts("//book[$not$ author = 'Y' $AND$ price > 20]/@id"));
		// price < 15 $or$ (price > 20 $and$ author = 'Z')
		assertEquals(list("b1", "b3"), texts("//book[price < 15 $or$ price > 20 $and$ author = 'Z']/@id"));
		// The two negations cancel, leaving the books that have author Y.
		assertEquals(list("b2"), texts("//book[$not$ ($not$ author = 'Y')]/@id"));
	}

	@Test
	public void comparisonsTakeUnionsAndLiterals() {
		// (author | title) = 'Cooking', not author | (title = 'Cooking')
		assertEquals(list("b3"), texts("//book[author | title = 'Cooking']/@id"));
		// $any$ needs one author equal to X, which holds for b1 and b2.
		assertEquals(list("b1", "b2"), texts("//book[$any$ author $eq$ 'X']/@id"));
		// Prices compare as numbers: 10 is below 10.5, while 30 and 25 are not.
		assertEquals(list("b1"), texts("//book[price<10.5]/@id"));
		// 25 is included and 10 is not.
		assertEquals(list("b2", "b3"), texts("//book[price >= 25]/@id"));
		// The minus sign makes a negative literal, which is below every price.
		assertEquals(list("b1", "b2", "b3"), texts("//book[price > -1]/@id"));
		// an expression on the right: its first value, X
		assertEquals(list("b1", "b2"), texts("//book[author = /lib/book/author]/@id"));
	}

	@Test
	public void pathsBindTighterThanSiblingsAndUnions() {
		// Union output is in document order, so the book titles come before mag, whose text joins
		// title and issue into Weekly7.
		assertEquals(list("Java Basics", "Advanced Java", "Cooking", "Weekly7"), texts("/lib/mag | //book/title"));
		assertEquals(list("Java Basics", "Advanced Java", "Cooking", "Weekly"), texts("(/lib/mag | //book)/title"));
		assertEquals(list("7"), texts("/lib//mag/issue"));
		// | and $intersect$ share one level, left to right
		assertEquals(list("b2"), texts("(//book[@id = 'b1'] $union$ //book[@id = 'b2'] $intersect$ //book[price > 20])/@id"));
		// ; pairs a title with the author right after it, ;; with every later author
		assertEquals(list("Java Basics", "X", "Advanced Java", "X", "Cooking", "Z"), texts("//title;//author"));
		// b2 has two authors after its title, so ;; yields both X and Y.
		assertEquals(list("Java Basics", "X", "Advanced Java", "X", "Y", "Cooking", "Z"), texts("//title;;//author"));
		// ; binds tighter than |, so the issue comes after the pairs.
		assertEquals(list("Java Basics", "X", "Advanced Java", "X", "Cooking", "Z", "7"), texts("//title;//author | //issue"));
	}

	@Test
	public void indexListsAndPostfixOrder() {
		assertEquals(list("b1"), texts("//book[0]/@id"));
		assertEquals(list("b3"), texts("//book[-1]/@id"));
		// 1 to -1 runs from the second item to the last.
		assertEquals(list("b2", "b3"), texts("//book[1 $to$ -1]/@id"));
		// The index list picks b3 and then b1, yet the items come back in document order.
		assertEquals(list("b1", "b3"), texts("//book[2 $to$ -1, 0]/@id"));
		// -2 is the second book, so -2 to 1 is just b2.
		assertEquals(list("b2"), texts("//book[-2 $to$ 1]/@id"));
		// per parent: the last author of each book
		assertEquals(list("X", "Y", "Z"), texts("//author[-1]"));
		// postfix operators apply left to right
		assertEquals(list("b2"), texts("//book[price > 15][0]/@id"));
		// Taking b1 first leaves price 10, which fails the later filter.
		assertEquals(list(), texts("//book[0][price > 15]/@id"));
	}

	@Test
	public void functionCalls() {
		// !fn runs on the step's items, per context: one count per parent
		assertEquals(list("3"), texts("//book!count()"));
		// Counts are per parent book: 1, 2 and 1 authors.
		assertEquals(list("1", "2", "1"), texts("//author!count()"));
		// Each price gets 6 and -2.5 added: 10 gives 13.5, 30 gives 33.5, 25 gives 28.5.
		assertEquals(list("13.5", "33.5", "28.5"), texts("//book/price!plus(6, -2.5)"));
		// concat joins b1's title, the literal and b1's author.
		assertEquals(list("Java Basics by X"), texts("//book[0]/concat(title, ' by ', author)"));
		assertEquals(list("Weekly"), texts("//mag/title!text()"));
	}
}
