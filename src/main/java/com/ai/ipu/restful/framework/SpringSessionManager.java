/*
 * Links a login account to a generated IPU session id. The id, account and context are kept in the
 * current HttpSession, and two mappings sit in one Redis hash keyed "ipu": account to IPU session
 * id, and IPU session id to HTTP session id. createIpuSession clears the account's previous
 * mappings first, so the hash holds one IPU session id per account. getIpuSessionId reads the
 * account from the HTTP session and then looks it up in the hash, so it returns the account's
 * latest id, even one created from another HTTP session.
 */
package com.ai.ipu.restful.framework;

import com.ai.ipu.restful.framework.cache.SpringRedisCache;
import com.ai.ipu.restful.spring.SpringBeanUtil;
import com.ai.ipu.restful.web.ServletManager;

import java.security.SecureRandom;

import javax.servlet.http.HttpSession;

import org.springframework.data.redis.core.RedisTemplate;

public class SpringSessionManager {

	private static final String IPU_ROOT_DIR = "ipu";

	public static final String IPU_SESSION_ID = "IpuSessionId";
	private static final String IPU_ACCOUNT = "IpuAccount";
	private static final String IPU_CONTEXT = "IpuContext";

	/**
	 * This is resolved when the class loads, so the Spring context must be ready before the class
	 * is first used.
	 */
	private static final SpringRedisCache springRedisCache = SpringBeanUtil.getBean(SpringRedisCache.class);

	private static final int SESSION_RANDOM_DIGITS = 32;

	private static final SecureRandom SESSION_RANDOM = new SecureRandom();

	/**
	 * 创建IPU Session
	 * 
	 * @param account
	 *            登录标识
	 * @param context
	 *            用户信息
	 * @return IPU Session Id
	 */
	public static String createIpuSession(String account, Object context) throws Exception {
		clearIpuSession(account);
		// session id = 32位随机数+当前毫秒
		String ipuSessionId = randomDigits(SESSION_RANDOM_DIGITS) + String.valueOf(System.currentTimeMillis());
		// 保存ipusessionid、account、context到spring session
		HttpSession httpSession = ServletManager.getSession();
		httpSession.setAttribute(IPU_SESSION_ID, ipuSessionId);
		httpSession.setAttribute(IPU_ACCOUNT, account);
		httpSession.setAttribute(IPU_CONTEXT, context);
		// 保存account-ipusessionid到spring cache
		springRedisCachePut(account, ipuSessionId);
		// 保存ipusessionid-sessionid到spring cache
		springRedisCachePut(ipuSessionId, httpSession.getId());
		return ipuSessionId;
	}

	/**
	 * 删除IPU Session
	 * 
	 * @param account
	 *            登录标识
	 */
	public static void clearIpuSession(String account) throws Exception {
		// 获取account对应的ipusessionid
		String ipuSessionId = (String) springRedisCacheGet(account);
		// An account with no stored id has nothing to remove.
		if (ipuSessionId == null || "".equals(ipuSessionId)) {
			return;
		}
		// 获取ipusessionid对应的spring sessionid
		String sessionId = (String) springRedisCacheGet(ipuSessionId);
		// 清除ipusessionid-sessionid映射
		springRedisCacheRemove(ipuSessionId);
		// 清除account-ipusessionid映射
		springRedisCacheRemove(account);
	}

	/**
	 * 获取IPU Session Id
	 */
	public static String getIpuSessionId() throws Exception {
		HttpSession httpSession = ServletManager.getSession();
		String account = (String) httpSession.getAttribute(IPU_ACCOUNT);
		// Returns null when no account has logged in on this HTTP session.
		if (account == null) {
			return null;
		}
		return (String) springRedisCacheGet(account);
	}

	/**
	 * 获取用户ACCOUNT
	 */
	public static String getAccount() {
		HttpSession httpSession = ServletManager.getSession();
		return (String) httpSession.getAttribute(IPU_ACCOUNT);
	}

	/**
	 * 获取用户context
	 */
	public static Object getIpuContext() {
		HttpSession httpSession = ServletManager.getSession();
		return httpSession.getAttribute(IPU_CONTEXT);
	}

	/**
	 * 从redis中读取spring session里指定属性的值
	 */
	public static String getSessionAttr(String attrKey) {
		HttpSession httpSession = ServletManager.getSession();
		// Reads Spring Session's own Redis hash for this session, where each attribute field is
		// named "sessionAttr:" plus the attribute key. The stored value must be a String, or the
		// cast throws.
		String sessionKey = "spring:session:sessions:" + httpSession.getId();
		RedisTemplate<Object, Object> redisTemplate = springRedisCache.getRedisTemplate();
		return (String) redisTemplate.opsForHash().get(sessionKey, "sessionAttr:" + attrKey);
	}

	private static String randomDigits(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(10) yields one digit from 0 to 9. Because the result is built as a string,
			// leading zeros are kept.
			sb.append(SESSION_RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	private static void springRedisCachePut(String key, Object value) {
		// All mappings share the single hash "ipu", so account names and IPU session ids are
		// fields in the same namespace.
		springRedisCache.getRedisTemplate().opsForHash().put(IPU_ROOT_DIR, key, value);
	}

	private static Object springRedisCacheGet(String key) {
		return springRedisCache.getRedisTemplate().opsForHash().get(IPU_ROOT_DIR, key);
	}

	private static void springRedisCacheRemove(String key) {
		springRedisCache.getRedisTemplate().opsForHash().delete(IPU_ROOT_DIR, key);
	}

}
