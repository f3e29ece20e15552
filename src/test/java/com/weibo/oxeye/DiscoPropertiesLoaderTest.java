/*
 * Checks DiscoPropertiesLoader in two cases. It reads the disco address from the disco.properties
 * on the test classpath, and it falls back to DEFAULT_DISCO_SERVER_PORT when the port is not a
 * number.
 */
package com.weibo.oxeye;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.lang.math.NumberUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class DiscoPropertiesLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testDiscoAddress() {
		// src/test/resources/disco.properties
		Assert.assertEquals(new ServiceAddress("localhost", 9999), new DiscoPropertiesLoader().getDiscoAddress());
	}

	@Test
	public void testPortNotANumber() throws Exception {
		File dir = folder.newFolder();
		FileWriter writer = new FileWriter(new File(dir, DiscoPropertiesLoader.DISCO_PROPERTIES_FILE));
		writer.write("disco.server.host=localhost\ndisco.server.port=abc\n");
		writer.close();
		// the loader reads disco.properties through its own class loader, so it is loaded again
		// by one that finds this file first
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), location(DiscoPropertiesLoader.class),
				location(NumberUtils.class), location(LoggerFactory.class) }, null);
		// The null parent keeps the application classpath's disco.properties out of view. The
		// class is used by reflection because this copy is a different class from the imported
		// one.
		Object properties = loader.loadClass(DiscoPropertiesLoader.class.getName()).newInstance();
		Object address = properties.getClass().getMethod("getDiscoAddress").invoke(properties);
		// ServiceAddress.toString gives host:port, so this shows the host was kept while the port
		// "abc" fell back to the default.
		Assert.assertEquals("localhost:" + DiscoPropertiesLoader.DEFAULT_DISCO_SERVER_PORT, address.toString());
		loader.close();
	}

	/**
	 * The directory or jar from which type's class was loaded.
	 */
	private URL location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}
}
