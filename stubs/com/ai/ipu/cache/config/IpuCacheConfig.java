/*
 * Stand-in for the outside library's IpuCacheConfig, which no registry serves here: only the members
 * this project calls, read from ipu-cache.xml on the class path of the thread's context class loader,
 * in this form:
 * <caches>
 *   <cache name="ssn" type="redis">
 *     <server ip="127.0.0.1" port="6379"/>
 *     <attr name="clientType" value="Jedis"/>
 *   </cache>
 * </caches>
 */
package com.ai.ipu.cache.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IpuCacheConfig {

	private static final String CONFIG_FILE = "ipu-cache.xml";

	public static String getCacheType(String cacheName) throws Exception {
		Element cache = getCache(cacheName);
		return cache == null ? null : cache.getAttribute("type");
	}

	public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
		List<Map<String, String>> servers = new ArrayList<Map<String, String>>();
		NodeList nodes = getCache(cacheName).getElementsByTagName("server");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			Map<String, String> server = new HashMap<String, String>();
			server.put("ip", node.getAttribute("ip"));
			server.put("port", node.getAttribute("port"));
			servers.add(server);
		}
		return servers;
	}

	/**
	 * The value of the cache's attr of that name, or null when it has none.
	 */
	public static String getCacheAttr(String cacheName, String attrName) throws Exception {
		NodeList attrs = getCache(cacheName).getElementsByTagName("attr");
		for (int i = 0; i < attrs.getLength(); i++) {
			Element attr = (Element) attrs.item(i);
			if (attrName.equals(attr.getAttribute("name"))) {
				return attr.getAttribute("value");
			}
		}
		return null;
	}

	public static String getCacheDefaultAttr(String cacheName, String attrName, String defaultValue) throws Exception {
		String value = getCacheAttr(cacheName, attrName);
		return value == null ? defaultValue : value;
	}

	private static Element getCache(String cacheName) throws Exception {
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE)) {
			NodeList caches = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("cache");
			for (int i = 0; i < caches.getLength(); i++) {
				Element cache = (Element) caches.item(i);
				if (cacheName.equals(cache.getAttribute("name"))) {
					return cache;
				}
			}
			return null;
		}
	}

}
