package cc.veltaza.foundation.providers.queue;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each queue class.
 */
public class QueueRegistry {

	private static final Map<Class<?>, Queue<?>> queues = new HashMap<>();

	@SuppressWarnings("unchecked")
	public static synchronized <Q extends Queue<?>> Q getInstance(Class<Q> type) {
		return (Q) queues.computeIfAbsent(type, t -> {
			try {
				return type.getConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create queue " + type.getName(), e);
			}
		});
	}

}
