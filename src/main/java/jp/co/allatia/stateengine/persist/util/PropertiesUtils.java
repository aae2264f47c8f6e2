/*
 * Keeps one static Properties table, created on the first load from a file path or stream;
 * getProperty reads that table, so a load must come first.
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

		// Later loads add to the same table, and a duplicate key takes the newest value.
		if (props == null) {
			props = new Properties();
		}

		// propsにプロパティファイルの情報を読み込む
		try (FileInputStream in = new FileInputStream(fileName)) {
			props.load(in);

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void loadFromStream(InputStream in) {
		if (props == null) {
			props = new Properties();
		}
		try {
			// Unlike load, this leaves the stream open; the caller must close it.
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
