package bralabex.data.redis;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * {@link RedisTemplate} with string as keys.
 *
 */
public class StringKeyRedisTemplate extends RedisTemplate<String, Object> {

    /**
     * Constructs a new <code>RedisTemplate</code> instance.
     */
    public StringKeyRedisTemplate() {
        // Only the key serializer is replaced, so keys are written as UTF-8 strings while values
        // keep the template's default serializer.
        setKeySerializer(StringRedisSerializer.UTF_8);
    }

    /**
     * Constructs a new <code>RedisTemplate</code> instance ready to be used.
     *
     * @param redisConnectionFactory connection factory for creating new connections
     */
    public StringKeyRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        // Delegating to this() first sets the key serializer before the connection factory is
        // assigned.
        this();
        setConnectionFactory(redisConnectionFactory);
    }
}
