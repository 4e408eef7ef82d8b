/*
 * Stand-in for the configuration service client: this project's replacement, not the service's own
 * client. See README.md.
 */
package com.bravotor.configkeeper.client.internal.impl;

public class SubscriberFactory {

	private static final SubscriberRegistry REGISTRY = new SubscriberRegistry();

	public static SubscriberRegistry getSingletonSubscriberRegistry() {
		return REGISTRY;
	}
}
