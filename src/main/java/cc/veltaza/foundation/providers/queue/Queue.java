package cc.veltaza.foundation.providers.queue;

import cc.veltaza.foundation.integrations.JsonUtil;
import cc.veltaza.foundation.integrations.RedisUtil;

import com.google.common.reflect.TypeToken;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job queue kept in Redis. notify adds a job to the list named by getQueueName; the threads that
 * start runs take jobs off it and hand each to process. A job whose process throws is tried again
 * after the retry lock timeout, until it has been tried maxAttempts times.
 */
public abstract class Queue<T> {

	private static final Logger log = LoggerFactory.getLogger(Queue.class);

	public static class Job<T> {
		public String key;
		public T data;
		public int attempts;

		@Override
		public String toString() {
			return JsonUtil.toJson(this);
		}
	}

	private Class<?> jobType = TypeToken.of(getClass()).resolveType(Queue.class.getTypeParameters()[0]).getRawType();
	private int retryLockTimeoutSeconds = 60;
	private int maxAttempts = 1;
	private int threads;

	public abstract void process(Job<T> job);

	public String getQueueName() {
		return getClass().getSimpleName();
	}

	public void setJobType(Class<?> jobType) {
		this.jobType = jobType;
	}

	public void setRetryLockTimeoutSeconds(int seconds) {
		this.retryLockTimeoutSeconds = seconds;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public void notify(T data) {
		notify(null, data);
	}

	public void notify(String key, T data) {
		Job<T> job = new Job<>();
		job.key = key;
		job.data = data;
		push(job);
	}

	void push(Job<T> job) {
		String json = JsonUtil.toJson(job);
		RedisUtil.jedis(jedis -> jedis.lpush(getQueueName(), json));
	}

	/**
	 * Starts the worker threads, once; later calls only return the queue.
	 */
	public synchronized Queue<T> start(int count) {
		for (; threads < count; threads++) {
			Thread thread = new Thread(this::work, getQueueName() + "-" + threads);
			thread.setDaemon(true);
			thread.start();
		}
		return this;
	}

	void work() {
		while (true) {
			try {
				requeueDueRetries();
				List<String> popped = RedisUtil.execute(jedis -> jedis.brpop(1, getQueueName()));
				if (popped != null && popped.size() == 2) {
					run(read(popped.get(1)));
				}
			} catch (Exception e) {
				log.error("Queue {} could not take a job", getQueueName(), e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	void run(Job<T> job) {
		job.attempts++;
		try {
			process(job);
		} catch (Exception e) {
			log.error("Queue {} failed job {} (attempt {} of {})", getQueueName(), job, job.attempts, maxAttempts, e);
			if (job.attempts < maxAttempts) {
				String json = JsonUtil.toJson(job);
				RedisUtil.jedis(jedis -> jedis.zadd(getQueueName() + ":retry", System.currentTimeMillis() + retryLockTimeoutSeconds * 1000L, json));
			}
		}
	}

	void requeueDueRetries() {
		RedisUtil.jedis(jedis -> {
			for (String json : jedis.zrangeByScore(getQueueName() + ":retry", 0, System.currentTimeMillis())) {
				if (jedis.zrem(getQueueName() + ":retry", json) == 1) {
					jedis.lpush(getQueueName(), json);
				}
			}
		});
	}

	Job<T> read(String json) {
		try {
			return JsonUtil.mapper.readValue(json, JsonUtil.mapper.getTypeFactory().constructParametricType(Job.class, jobType));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
