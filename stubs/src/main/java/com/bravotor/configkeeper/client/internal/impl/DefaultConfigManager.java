/*
 * Stand-in for the configuration service client: this project's replacement, not the service's own
 * client. See README.md.
 */
package com.bravotor.configkeeper.client.internal.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads one configuration, kept as a file.
 */
public class DefaultConfigManager {

	private final File file;

	public DefaultConfigManager(File file) {
		this.file = file;
	}

	/**
	 * @return the content as it is now, or null when there is no such file
	 */
	public String getConfigure() {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
