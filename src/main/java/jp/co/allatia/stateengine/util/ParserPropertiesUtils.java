/*
 * Reads a UTF-8 properties file into a String map: load keys it by property name, while
 * getNameValue inverts it so each value maps back to its name. Both wrap any IOException, such as
 * a missing file, in a RuntimeException.
 */
package jp.co.allatia.stateengine.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ファイルのロード
 *
 */
public class ParserPropertiesUtils {

    /**
     * ファイルのロード
     * 
     * @param fileName
     *            ファイル名
     * 
     */
    public static Map<String, String> load(String fileName) {
        Map<String, String> ret = new HashMap<>();
        Properties p = null;
        try {
            @SuppressWarnings("resource")
            FileInputStream in = new FileInputStream(fileName);
            p = new Properties();
            p.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Copies keys and values as strings so callers get a Map<String, String> instead of the
        // Object-typed Properties.
        for (Map.Entry<Object, Object> item : p.entrySet()) {
            ret.put(item.getKey().toString(), item.getValue().toString());
        }
        return ret;
    }

    /**
     * get Name Value
     * 
     * @param file
     * @return values
     */
    public static Map<String, String> getNameValue(File file) {
        Map<String, String> contains = new HashMap<>();
        Properties p = null;
        try {
            p = new Properties();
            p.load(new InputStreamReader(new FileInputStream(file),
                    "UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<Object, Object> item : p.entrySet()) {
            // When two names share a value, only one survives, depending on the Properties
            // iteration order.
            contains.put(item.getValue().toString(), item.getKey().toString());
        }
        return contains;
    }

}
