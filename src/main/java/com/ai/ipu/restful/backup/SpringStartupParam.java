/*
 * Reads the Redis settings of the cache named "ssn" from the IPU cache configuration and merges
 * them into Spring Boot startup arguments, so Spring Session is stored in Redis.
 * transSpringStartupParam turns the "key=value" arguments into a Properties object, then runs the
 * setters in a fixed order: type check, servers, password, pool. The setters write the same
 * "--"-prefixed keys that users pass on the command line, so a value from the cache configuration
 * replaces a user value with the same key. The merged Properties is then turned back into a
 * "key=value" array.
 */
package com.ai.ipu.restful.backup;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jsoup.helper.StringUtil;

public class SpringStartupParam {

	private static final String DEFAULT_CACHE_NAME = "ssn";

	public static final String REDIS_CACHE_NAME = "--redis.cache.name";

	public static final String SPRING_SESSION_STORE_TYPE = "--spring.session.store-type";
	public static final String SPRING_REDIS_DATABASE = "--spring.redis.database";
	public static final String SPRING_REDIS_HOST = "--spring.redis.host";
	public static final String SPRING_REDIS_PORT = "--spring.redis.port";

	public static final String SPRING_REDIS_CLUSTER_NODES = "--spring.redis.cluster.nodes";
	public static final String SPRING_REDIS_CLUSTER_TIMEOUT = "--spring.redis.cluster.timeout";
	public static final String SPRING_REDIS_CLUSTER_MAX_REDIRECTS = "--spring.redis.cluster.max-redirects";

	public static final String SPRING_REDIS_PASSWORD = "--spring.redis.password";

	public static final String SPRING_REDIS_POOL_MAX_ACTIVE = "--spring.redis.pool.max-active";
	public static final String SPRING_REDIS_POOL_MAX_IDLE = "--spring.redis.pool.max-idle";
	public static final String SPRING_REDIS_POOL_MAX_WAIT = "--spring.redis.pool.max-wait";
	public static final String SPRING_REDIS_POOL_MIN_IDLE = "--spring.redis.pool.min-idle";

	private static Properties arrayTransProp(String[] args) {

		Properties springProperties = new Properties();
		for (String arg : args) {
			// Arguments without "=" are dropped. The split limit of 2 keeps any later "=" in the
			// value, so "--a=b=c" gives key "--a" and value "b=c". With duplicate keys, the last
			// one wins.
			if (arg.contains("=")) {
				String[] params = arg.split("=", 2);
				springProperties.put(params[0], params[1]);
			}
		}

		return springProperties;
	}

	private static String[] propTransArray(Properties springProperties) {

		// The output follows the hash order of the Properties keys, so the arguments can come back
		// in a different order than they were given.
		String[] args = new String[springProperties.size()];
		Iterator<?> it = springProperties.keySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			String key = (String) it.next();
			args[i] = key + "=" + springProperties.getProperty(key);
			i++;
		}

		return args;
	}

	private static void setCacheType(Properties springProperties, String cacheName) throws Exception {
		String cacheType = IpuCacheConfig.getCacheType(cacheName);
		// Anything other than "redis" stops startup before any Redis key is added to the
		// arguments.
		if (!"redis".equals(cacheType)) {
			throw new IpuException("只支持redis保存spring session信息！请检查ipu-cache.xml里的type");
		}
		springProperties.put(SPRING_SESSION_STORE_TYPE, "redis");
	}

	private static void setCacheCluster(Properties springProperties, String cacheName) throws Exception {
		List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);
		if (null == clusterList || clusterList.isEmpty()) {
			throw new IllegalArgumentException("请确认ipu-cache.xml里server是否配置正确");
		}

		// "Jedis" is passed as the default value. Matching ignores case, and any other value takes
		// the cluster branch.
		String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
		if ("Jedis".equalsIgnoreCase(clientType)) {
			// 单机模式：使用database：0、host、port
			Map<String, String> server = clusterList.get(0);
			springProperties.put(SPRING_REDIS_DATABASE, String.valueOf(0));
			springProperties.put(SPRING_REDIS_HOST, server.get("ip"));
			springProperties.put(SPRING_REDIS_PORT, server.get("port"));
		} else {
			// 分片模式：使用cluster
			StringBuffer nodes = new StringBuffer();
			// Joins every server as ip:port, with a comma after each one except the last; for
			// example servers a:1 and b:2 give "a:1,b:2".
			for (int j = 0; j < clusterList.size(); j++) {
				Map<String, String> server = clusterList.get(j);
				if (j == clusterList.size() - 1) {
					nodes.append(server.get("ip")).append(":").append(server.get("port"));
				} else {
					nodes.append(server.get("ip")).append(":").append(server.get("port")).append(",");
				}
			}
			springProperties.put(SPRING_REDIS_CLUSTER_NODES, nodes.toString());
			// The cluster timeout is fixed at 5 and max redirects at 3; neither is read from the
			// cache configuration.
			springProperties.put(SPRING_REDIS_CLUSTER_TIMEOUT, String.valueOf(5));
			springProperties.put(SPRING_REDIS_CLUSTER_MAX_REDIRECTS, String.valueOf(3));
		}
	}

	/**
	 * A blank auth sets no password: Spring refuses an argument with an empty value.
	 */
	private static void setCachePassword(Properties springProperties, String cacheName) throws Exception {
		String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
		if (!StringUtil.isBlank(auth)) {
			springProperties.put(SPRING_REDIS_PASSWORD, auth);
		}
	}

	private static void setCachePool(Properties springProperties, String cacheName) throws Exception {
		String strPoolSize = IpuCacheConfig.getCacheAttr(cacheName, "poolSize");
		String strMaxIdle = IpuCacheConfig.getCacheAttr(cacheName, "maxIdle");
		String strMinIdle = IpuCacheConfig.getCacheAttr(cacheName, "minIdle");
		// A blank attribute falls back to the defaults 1200 max-active, 400 max-idle and 1
		// min-idle. A value that is not numeric throws NumberFormatException.
		int poolSize = StringUtil.isBlank(strPoolSize) ? 1200 : Integer.parseInt(strPoolSize);
		int maxIdle = StringUtil.isBlank(strMaxIdle) ? 400 : Integer.parseInt(strMaxIdle);
		int minIdle = StringUtil.isBlank(strMinIdle) ? 1 : Integer.parseInt(strMinIdle);
		springProperties.put(SPRING_REDIS_POOL_MAX_ACTIVE, String.valueOf(poolSize));
		springProperties.put(SPRING_REDIS_POOL_MAX_IDLE, String.valueOf(maxIdle));
		// Max-wait is always -1, whatever the cache configuration says.
		springProperties.put(SPRING_REDIS_POOL_MAX_WAIT, String.valueOf(-1));
		springProperties.put(SPRING_REDIS_POOL_MIN_IDLE, String.valueOf(minIdle));
	}

	/**
	 * 将ipu-cache.xml中redis相关参数装入spring启动参数。
	 *
	 * @param args
	 *            字符串数组格式的参数，key=value形式
	 * @return 使用ipu-cache.xml中redis相关参数覆盖后的用户参数。
	 */
	public static String[] transSpringStartupParam(String[] args) throws Exception {
		// The cache name is fixed, so every call reads the same "ssn" entry.
		String cacheName = DEFAULT_CACHE_NAME;
		Properties springProperties = arrayTransProp(args);
		// The type check must run first, so that a non-Redis configuration fails before the
		// server, password and pool lookups.
		setCacheType(springProperties, cacheName);
		setCacheCluster(springProperties, cacheName);
		setCachePassword(springProperties, cacheName);
		setCachePool(springProperties, cacheName);
		return propTransArray(springProperties);
	}

}
