/*
 * Starts the real program once in this JVM on a free port, then drives it over HTTP with clients
 * that keep their cookies. It checks both the JSON the endpoints return and the Redis hash named
 * ipu. The static fields are set once in startProgram and shared by every test. Each test makes
 * its account unique with System.nanoTime so that runs against the same Redis do not collide.
 */
package com.ai.ipu.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ai.ipu.restful.framework.SpringSessionManager;
import com.ai.ipu.restful.framework.cache.SpringRedisCache;
import com.ai.ipu.restful.spring.SpringBeanUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs the program as it is started, on a random port with the Redis of ipu-cache.xml.
 */
public class IpuSessionTest {

	private static String baseUrl;

	private static HashOperations<Object, Object, Object> ipu;

	@BeforeClass
	public static void startProgram() throws Exception {
		IpuRestfulApplication.main(new String[] { "--server.port=0" });
		// Port 0 lets the server pick a free port, and Spring Boot publishes the chosen one as
		// local.server.port.
		baseUrl = "http://127.0.0.1:" + SpringBeanUtil.getBean(Environment.class).getProperty("local.server.port");
		ipu = SpringBeanUtil.getBean(SpringRedisCache.class).getRedisTemplate().opsForHash();
	}

	@Test
	public void loginKeepsTheSessionAndMapsIt() throws Exception {
		Client client = new Client();
		String account = "account" + System.nanoTime();
		String ipuSessionId = client.get("/login?account=" + account + "&context=hello");
		Map<?, ?> session = client.session();
		assertEquals(ipuSessionId, session.get("ipuSessionId"));
		assertEquals(account, session.get("account"));
		assertEquals("hello", session.get("context"));
		// The ipu hash is expected to map the account to its IPU session id, and that id to the
		// Spring session id carried by the SESSION cookie.
		assertEquals(ipuSessionId, ipu.get("ipu", account));
		assertEquals(client.cookie, "SESSION=" + ipu.get("ipu", ipuSessionId));
	}

	@Test
	public void aContextOtherThanAStringIsReadBack() throws Exception {
		// Binds a mock request to this thread so these calls, made outside any HTTP request, have
		// a request to use. The finally block resets it so it cannot leak into later tests.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		try {
			Map<String, String> context = Collections.singletonMap("name", "Alice");
			SpringSessionManager.createIpuSession("account" + System.nanoTime(), context);
			assertEquals(context, SpringSessionManager.getIpuContext());
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	public void aSecondLoginOfTheAccountReplacesTheFirst() throws Exception {
		Client first = new Client();
		String account = "account" + System.nanoTime();
		String firstId = first.get("/login?account=" + account + "&context=one");
		String secondId = new Client().get("/login?account=" + account + "&context=two");
		// The first client's old cookie now resolves to the second login's id, and the first id's
		// entry is gone from the hash.
		assertEquals(secondId, first.session().get("ipuSessionId"));
		assertFalse(ipu.hasKey("ipu", firstId));
	}

	@Test
	public void logoutRemovesTheMappings() throws Exception {
		Client client = new Client();
		String account = "account" + System.nanoTime();
		String ipuSessionId = client.get("/login?account=" + account + "&context=hello");
		client.get("/logout?account=" + account);
		assertNull(client.session().get("ipuSessionId"));
		assertFalse(ipu.hasKey("ipu", account));
		assertFalse(ipu.hasKey("ipu", ipuSessionId));
		// Logging out an account that never logged in must still answer 200, because get asserts
		// that status.
		client.get("/logout?account=never" + System.nanoTime());
	}

	@Test
	public void attrIsReadFromSpringSessionInRedis() throws Exception {
		Client client = new Client();
		String account = "account" + System.nanoTime();
		client.get("/login?account=" + account + "&context=hello");
		// The session attribute IpuAccount is expected to hold the account given at login.
		assertEquals(account, client.get("/attr?key=IpuAccount"));
	}

	/**
	 * A caller that keeps its session cookie; a request that does not answer 200 fails.
	 */
	private static class Client {

		private String cookie;

		String get(String path) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			// getResponseCode sends the request, so the Cookie header has to be set before this
			// line.
			assertEquals(200, connection.getResponseCode());
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				// Keeps only the name=value part, so "SESSION=abc; Path=/" becomes "SESSION=abc".
				// A later Set-Cookie replaces it.
				cookie = setCookie.split(";", 2)[0];
			}
			return StreamUtils.copyToString(connection.getInputStream(), StandardCharsets.UTF_8);
		}

		Map<?, ?> session() throws Exception {
			return new ObjectMapper().readValue(get("/session"), Map.class);
		}

	}

}
