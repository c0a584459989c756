/*
 * Holds one RedisTemplate on the injected connection factory, so that other code can read the keys
 * Spring Session keeps in Redis.
 */
package com.ai.ipu.restful.framework.cache;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Keys and hash keys are plain strings, as Spring Session writes its own; values are JDK serialized.
 */
@Component
public class SpringRedisCache {

	private final RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<Object, Object>();

	public SpringRedisCache(RedisConnectionFactory redisConnectionFactory) {
		redisTemplate.setConnectionFactory(redisConnectionFactory);
		redisTemplate.setKeySerializer(new StringRedisSerializer());
		redisTemplate.setHashKeySerializer(new StringRedisSerializer());
		// The template is built by hand and is not a Spring bean, so it must be initialised here.
		// This call also gives values the JDK serializer, since none is set.
		redisTemplate.afterPropertiesSet();
	}

	public RedisTemplate<Object, Object> getRedisTemplate() {
		return redisTemplate;
	}

}
