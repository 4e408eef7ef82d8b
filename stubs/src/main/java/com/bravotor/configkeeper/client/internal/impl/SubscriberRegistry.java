/*
 * Stand-in for the configuration service client: this project's replacement, not the service's own
 * client. See README.md.
 */
package com.bravotor.configkeeper.client.internal.impl;

import com.bravotor.configkeeper.client.ConfigListener;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Watches every subscribed configuration from one daemon thread and hands changed content to its
 * listeners, until shutdown.
 */
public class SubscriberRegistry {

	private static final long POLL_MILLIS = 100L;

	/**
	 * The subscriptions that the running watcher polls, or null when nothing is watched. shutdown
	 * drops the map, and the watcher that polls it then ends.
	 */
	private Map<DefaultConfigManager, Subscription> subscriptions;

	public synchronized void subscribe(DefaultConfigManager configManager, ConfigListener[] listeners) {
		if (subscriptions == null) {
			final Map<DefaultConfigManager, Subscription> watched = new ConcurrentHashMap<DefaultConfigManager, Subscription>();
			subscriptions = watched;
			Thread watcher = new Thread("configkeeper-watcher") {
				@Override
				public void run() {
					watch(watched);
				}
			};
			watcher.setDaemon(true);
			watcher.start();
		}
		subscriptions.put(configManager, new Subscription(configManager.getConfigure(), listeners));
	}

	/**
	 * Stops the watching and forgets the subscriptions.
	 */
	public synchronized void shutdown() {
		subscriptions = null;
	}

	private synchronized boolean isWatched(Map<DefaultConfigManager, Subscription> watched) {
		return watched == subscriptions;
	}

	private void watch(Map<DefaultConfigManager, Subscription> watched) {
		while (isWatched(watched)) {
			for (Map.Entry<DefaultConfigManager, Subscription> entry : watched.entrySet()) {
				String content = entry.getKey().getConfigure();
				Subscription subscription = entry.getValue();
				if (!Objects.equals(content, subscription.content)) {
					subscription.content = content;
					subscription.deliver(content);
				}
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static class Subscription {

		private String content;

		private final ConfigListener[] listeners;

		Subscription(String content, ConfigListener[] listeners) {
			this.content = content;
			this.listeners = listeners;
		}

		void deliver(final String content) {
			for (final ConfigListener listener : listeners) {
				Executor executor = listener.getExecutor();
				if (executor == null) {
					listener.receiveConfig(content);
				} else {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							listener.receiveConfig(content);
						}
					});
				}
			}
		}
	}
}
