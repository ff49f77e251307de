package cc.veltaza.foundation.integrations;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Transaction;

/**
 * Redis through a Jedis pool on REDIS_URL (redis://localhost:6379 when unset).
 */
public class RedisUtil {

	private static JedisPool pool;

	public interface WithJedis<T> {
		T process(Jedis jedis);
	}

	public interface WithJedisNull {
		void process(Jedis jedis);
	}

	public interface WithTransaction {
		void process(Transaction transaction);
	}

	public static synchronized JedisPool wake() {
		if (pool == null) {
			JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxTotal(32);
			pool = new JedisPool(config, URI.create(StringUtils.defaultIfBlank(System.getenv("REDIS_URL"), "redis://localhost:6379")));
		}
		return pool;
	}

	public static <T> T execute(WithJedis<T> w) {
		try (Jedis jedis = wake().getResource()) {
			return w.process(jedis);
		}
	}

	public static void jedis(WithJedisNull w) {
		try (Jedis jedis = wake().getResource()) {
			w.process(jedis);
		}
	}

	/**
	 * Runs the queued commands as one MULTI/EXEC.
	 */
	public static void transaction(WithTransaction w) {
		jedis(jedis -> {
			try (Transaction t = jedis.multi()) {
				w.process(t);
				t.exec();
			}
		});
	}

	/**
	 * Whether the server answers a PING.
	 */
	public static boolean isAvailable() {
		try {
			return "PONG".equals(execute(jedis -> jedis.ping()));
		} catch (Exception e) {
			return false;
		}
	}

}
