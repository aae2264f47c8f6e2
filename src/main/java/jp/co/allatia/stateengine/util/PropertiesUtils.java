/*
 * Keeps one process-wide Properties object that callers fill from files or streams and then query
 * by key. The file overload opens the file and hands it to the stream overload, which closes the
 * stream and loads under a lock on the shared object. Failures in either overload become a
 * RuntimeException wrapping the IOException.
 */
package jp.co.allatia.stateengine.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * プロパティ保持クラス.
 * <p>
 * プロセス全体で一つのプロパティを保持する。読み込むたびに追加され、同じキーは後から読んだ値で上書きされる。
 */
public class PropertiesUtils {

    private static final Properties props = new Properties();

    private PropertiesUtils() {
    }

    /**
     * 未読込またはキーが無い場合はnullを返す。
     */
    public static String getProperty(String key) {
        return props.getProperty(key);
    }

    public static boolean containsKey(String key) {
        return props.containsKey(key);
    }

    /**
     * ファイルパスを指定してプロパティを読み込む。
     */
    public static void load(String fileName) {
        // propsにプロパティファイルの情報を読み込む
        try (FileInputStream in = new FileInputStream(fileName)) {
            load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ストリームからプロパティを読み込む。呼び出し元はクラスパスのストリームを渡したまま使わないので、ここで閉じる。
     */
    public static void load(InputStream in) {
        // The try-with-resources closes the caller's stream even when loading fails.
        try (InputStream is = in) {
            // Two loads cannot interleave, so a key present in both keeps the value from whichever
            // load ran last.
            synchronized (props) {
                props.load(is);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
