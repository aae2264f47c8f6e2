/*
 * Holds one process-wide Properties object that every load call merges into, so a later file
 * overrides equal keys from an earlier one. getProperty reads that object and needs a load first,
 * because the object stays null until then.
 */
package jp.co.allatia.stateengine.persist.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {

	private static Properties props;

	public static String getProperty(String key) {
		return props.getProperty(key);
	}

	public static void load(String fileName) {
		if (null == props) {
			props = new Properties();
		}
		try {
			FileInputStream in = new FileInputStream(fileName);
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void loadFromStream(InputStream in) {
		if (null == props) {
			props = new Properties();
		}
		try {
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
