/*
 * Runs the query parser against one record holding a=1 and n=7, covering precedence, grouping,
 * negation, key case, numeric comparison and syntax errors.
 */
package org.zenbeto.aos.directoryservice.backend.matcher;

import static org.junit.Assert.*;

import org.junit.Test;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.DSRecordEntryMode;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;

public class ParserTest {

	private final DSRecord record = new DSRecord("o", "r", null);
	{
		record.addEntry(new DSRecordEntry(DSRecordEntryMode.READ_WRITE, "a", "1"));
		record.addEntry(new DSRecordEntry(DSRecordEntryMode.READ_WRITE, "n", "7"));
	}

	private boolean matches(String query) throws QuerySyntaxException {
		return new Parser().parse(query).matches(record);
	}

	@Test
	public void equalBindsTighterAndOrKeepsAndOnItsRight() throws Exception {
		// toString gives prefix form, with the operator first and its operands in parentheses, so
		// = binds tighter than &.
		assertEquals("&(=(ST,va),=(x,y))", new Parser().parse("ST=va&x=y").toString());
		// Read as a=1 | (b=2 & c=3), this is true from a=1 alone, although b and c are absent.
		assertTrue(matches("a=1|b=2&c=3"));
		// Likewise a=2 | (a=1 & b=2) is false, because b is absent and a is not 2.
		assertFalse(matches("a=2|a=1&b=2"));
	}

	@Test
	public void parenthesesGroup() throws Exception {
		assertFalse(matches("(a=1|b=2)&c=3"));
		assertTrue(matches("(a=2|n=7)&(a=1)"));
	}

	@Test
	public void notNegatesAndStacks() throws Exception {
		assertTrue(matches("!a=2"));
		assertFalse(matches("!a=1"));
		assertTrue(matches("!!a=1"));
		assertTrue(matches("a=1&!n=8"));
		assertFalse(matches("a=1&!n=7"));
		assertTrue(matches("a=2|!n=8"));
	}

	@Test
	public void keysMatchIgnoringCaseValuesExactlyAndSpacesAreIgnored() throws Exception {
		assertTrue(matches("A = 1"));
		// Values must match in full, so "x1" is not "1".
		assertFalse(matches("a=x1"));
	}

	@Test
	public void comparisonsReadNumbers() throws Exception {
		assertTrue(matches("n>5"));
		assertFalse(matches("n<5"));
		assertTrue(matches("n<10&a=1"));
		assertTrue(matches("a=2|n>6"));
	}

	@Test
	public void malformedQueriesAreSyntaxErrors() {
		// An empty query, a missing operand, unbalanced parentheses, a trailing operator and an
		// unknown operator sign each raise QuerySyntaxException.
		for (String q : new String[] { "a=", "=1", "(a=1", "a=1)", "a=1&", "a#1", "" }) {
			try {
				new Parser().parse(q);
				fail(q);
			} catch (QuerySyntaxException expected) {
			}
		}
	}
}
