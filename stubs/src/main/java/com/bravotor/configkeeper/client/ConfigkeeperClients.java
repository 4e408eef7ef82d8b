/*
 * Stand-in for the configuration service client: this project's replacement, not the service's own
 * client. See README.md.
 */
package com.bravotor.configkeeper.client;

import com.bravotor.configkeeper.client.internal.impl.DefaultConfigManager;
import com.bravotor.configkeeper.client.internal.impl.SubscriberFactory;

import java.io.File;

/**
 * The service is a folder on this machine, named by the system property configkeeper.dir: the
 * content of dataId in group is the file &lt;dir&gt;/&lt;group&gt;/&lt;dataId&gt;.
 */
public class ConfigkeeperClients {

	public static final String DIR_PROPERTY = "configkeeper.dir";

	/**
	 * Subscribes the listeners to dataId in group and returns the manager that reads its current
	 * content. A missing configuration does not throw: getConfigure() returns null for it.
	 */
	public static DefaultConfigManager createSafeConfigManager(String dataId, String group, ConfigListener[] listeners) {
		File file = new File(new File(System.getProperty(DIR_PROPERTY), group), dataId);
		DefaultConfigManager configManager = new DefaultConfigManager(file);
		SubscriberFactory.getSingletonSubscriberRegistry().subscribe(configManager, listeners);
		return configManager;
	}
}
