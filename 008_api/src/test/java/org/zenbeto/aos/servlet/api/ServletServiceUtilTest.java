/*
 * Checks the static path helpers of ServletServiceUtil. addAuthInfo puts a /Type/info prefix
 * before a path, getAuthInfo reads that pair back from a path or gives null, and stripAuthInfo
 * keeps only what follows the pair.
 */
package org.zenbeto.aos.servlet.api;

import static org.junit.Assert.*;

import org.junit.Test;
import org.zenbeto.aos.service.AuthInfo;

public class ServletServiceUtilTest {

	private final AuthInfo agent = new AuthInfo(AuthInfo.Type.AgentHandle, "h1");

	@Test
	public void publishedPathsGetTheAuthPrefixWithOneSeparator() {
		assertEquals("/AgentHandle/h1/hello", ServletServiceUtil.addAuthInfo(agent, "hello"));
		// A leading slash on the path is not doubled, so "/demo" gets one separator, just as
		// "hello" does.
		assertEquals("/AgentHandle/h1/demo", ServletServiceUtil.addAuthInfo(agent, "/demo"));
		assertEquals("/AgentHandle/h1/", ServletServiceUtil.addAuthInfo(agent, "/"));
	}

	@Test
	public void onlyPathsWithTypeAndInfoNameAClient() {
		assertEquals(agent, ServletServiceUtil.getAuthInfo("/AgentHandle/h1/demo"));
		assertEquals(agent, ServletServiceUtil.getAuthInfo("/AgentHandle/h1"));
		// Empty segments from repeated slashes are skipped, so //AgentID//x still names AgentID x,
		// and the rest of the path is ignored.
		assertEquals(new AuthInfo(AuthInfo.Type.AgentID, "x"), ServletServiceUtil.getAuthInfo("//AgentID//x/a/b/"));
		assertNull(ServletServiceUtil.getAuthInfo("/"));
		// "/" has no segments and "/favicon.ico" has only one, so neither names a client.
		assertNull(ServletServiceUtil.getAuthInfo("/favicon.ico"));
		// A path built by addAuthInfo reads back as the same AuthInfo.
		assertEquals(agent, ServletServiceUtil.getAuthInfo(ServletServiceUtil.addAuthInfo(agent, "hello")));
	}

	@Test
	public void strippingKeepsThePathAfterTheAuth() {
		assertEquals("/hello", ServletServiceUtil.stripAuthInfo("/AgentHandle/h1/hello"));
		assertEquals("/a/b/", ServletServiceUtil.stripAuthInfo("/AgentHandle/h1/a/b/"));
		// With nothing after the auth pair, the remainder is the root "/".
		assertEquals("/", ServletServiceUtil.stripAuthInfo("/AgentHandle/h1"));
	}
}
