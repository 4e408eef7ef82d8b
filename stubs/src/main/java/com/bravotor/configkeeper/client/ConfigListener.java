/*
 * Stand-in for the configuration service client: this project's replacement, not the service's own
 * client. See README.md.
 */
package com.bravotor.configkeeper.client;

import java.util.concurrent.Executor;

/**
 * Receives the content of a subscribed configuration each time it changes.
 */
public interface ConfigListener {

	/**
	 * @param content the new content, or null when the configuration was removed
	 */
	void receiveConfig(String content);

	/**
	 * @return where receiveConfig runs, or null to run it on the watching thread
	 */
	Executor getExecutor();
}
