/*
 * Creates one temporary folder per JVM in the static initialiser, points the system property
 * configkeeper.dir at it and makes the "test" group subfolder. Tests first reach this class
 * through write, before they build a manager, so the property is set by the time initConfig reads
 * it.
 */
package com.bravotor.platform.common;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * The configuration folder that the tests' managers read, in a new temporary directory.
 */
public final class ConfigkeeperFolder {

	public static final String GROUP = "test";

	private static final File DIR;

	static {
		try {
			DIR = Files.createTempDirectory("configkeeper").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("configkeeper.dir", DIR.getPath());
		new File(DIR, GROUP).mkdirs();
	}

	private ConfigkeeperFolder() {
	}

	/**
	 * Replaces the content of dataId at once, so that a watcher never reads half of it.
	 */
	public static void write(String dataId, String content) throws IOException {
		Path target = new File(new File(DIR, GROUP), dataId).toPath();
		Path next = Files.write(target.resolveSibling(dataId + ".next"), content.getBytes(StandardCharsets.UTF_8));
		// With ATOMIC_MOVE, Files.move throws rather than falling back to a copy where the file
		// system cannot rename atomically.
		Files.move(next, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Waits up to ten seconds for condition to hold; one that throws does not hold yet.
	 */
	public static void await(Callable<Boolean> condition) throws InterruptedException {
		Exception last = null;
		// 200 tries with a 50 ms sleep after each give the ten seconds, plus the time the checks
		// themselves take.
		for (int i = 0; i < 200; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(50);
		}
		fail("condition never held" + (last == null ? "" : ", last: " + last));
	}
}
