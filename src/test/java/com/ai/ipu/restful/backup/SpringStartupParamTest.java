/*
 * Checks how transSpringStartupParam turns user arguments and the ssn cache of ipu-cache.xml into
 * Spring arguments. Results are compared as sets, so order does not matter. Every case except the
 * first writes its own ipu-cache.xml to a temporary directory and points the thread's context
 * class loader at it. The first case reads the ipu-cache.xml already on the class path.
 */
package com.ai.ipu.restful.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SpringStartupParamTest {

	/**
	 * The store type and pool values expected whenever the cache sets no pool attrs.
	 */
	private static final String[] REDIS_DEFAULTS = { "--spring.session.store-type=redis",
			"--spring.redis.pool.max-active=1200", "--spring.redis.pool.max-idle=400",
			"--spring.redis.pool.max-wait=-1", "--spring.redis.pool.min-idle=1" };

	@Test
	public void standaloneKeepsUserArgumentsAndDefaultsThePool() throws Exception {
		Set<String> expected = set(REDIS_DEFAULTS);
		expected.addAll(set("--server.port=8081", "--spring.redis.database=0", "--spring.redis.host=127.0.0.1",
				"--spring.redis.port=6379"));
		// Of the user arguments only --server.port survives. --spring.redis.port=1 gives way to
		// the configured 6379, and --debug is dropped.
		assertEquals(expected, set(SpringStartupParam.transSpringStartupParam(
				new String[] { "--server.port=8081", "--spring.redis.port=1", "--debug" })));
	}

	@Test
	public void otherClientTypeGivesTheClusterNodes() throws Exception {
		Set<String> expected = set(REDIS_DEFAULTS);
		expected.addAll(set("--spring.redis.cluster.nodes=hostA:7000,hostB:7001",
				"--spring.redis.cluster.timeout=5", "--spring.redis.cluster.max-redirects=3"));
		// A clientType other than Jedis gives the cluster nodes, joined with commas, in place of
		// host and port, plus fixed timeout and redirect values.
		assertEquals(expected, transWith("<cache name='ssn' type='redis'><server ip='hostA' port='7000'/>"
				+ "<server ip='hostB' port='7001'/><attr name='clientType' value='Lettuce'/></cache>"));
	}

	@Test
	public void authAndPoolAreTakenWithClientTypeInAnyCase() throws Exception {
		Set<String> expected = set("--spring.session.store-type=redis", "--spring.redis.database=0",
				"--spring.redis.host=hostA", "--spring.redis.port=7000", "--spring.redis.password=secret",
				"--spring.redis.pool.max-active=10", "--spring.redis.pool.max-idle=5",
				"--spring.redis.pool.max-wait=-1", "--spring.redis.pool.min-idle=2");
		// JEDIS in upper case still counts as Jedis. auth becomes the password, poolSize becomes
		// max-active, and maxIdle and minIdle replace their defaults.
		assertEquals(expected, transWith("<cache name='ssn' type='redis'><server ip='hostA' port='7000'/>"
				+ "<attr name='clientType' value='JEDIS'/><attr name='auth' value='secret'/>"
				+ "<attr name='poolSize' value='10'/><attr name='maxIdle' value='5'/>"
				+ "<attr name='minIdle' value='2'/></cache>"));
	}

	@Test
	public void refusesAnotherTypeAndNoServer() throws Exception {
		try {
			// A type other than redis is expected to throw IpuException, while a redis cache with
			// no server throws IllegalArgumentException.
			transWith("<cache name='ssn' type='memcache'><server ip='hostA' port='7000'/></cache>");
			fail("a cache type other than redis must be refused");
		} catch (IpuException e) {
		}
		try {
			transWith("<cache name='ssn' type='redis'/>");
			fail("a cache without a server must be refused");
		} catch (IllegalArgumentException e) {
		}
	}

	private static Set<String> set(String... args) {
		Set<String> set = new HashSet<String>(Arrays.asList(args));
		// Fails if an argument appears twice, which the set comparison alone would hide.
		assertEquals("no argument twice", args.length, set.size());
		return set;
	}

	/**
	 * Runs transSpringStartupParam with no user arguments on an ipu-cache.xml holding only this cache.
	 */
	private static Set<String> transWith(String cache) throws Exception {
		Path dir = Files.createTempDirectory("ipu-cache");
		Files.write(dir.resolve("ipu-cache.xml"), ("<caches>" + cache + "</caches>").getBytes(StandardCharsets.UTF_8));
		Thread thread = Thread.currentThread();
		ClassLoader original = thread.getContextClassLoader();
		// The null parent stops the loader from finding any other ipu-cache.xml first. The finally
		// block puts the original loader back for later tests.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, null));
		try {
			return set(SpringStartupParam.transSpringStartupParam(new String[0]));
		} finally {
			thread.setContextClassLoader(original);
		}
	}

}
