/*
 * Runs as a Beam DoFn that ignores its input element and emits nothing. Each element triggers a
 * reload of the housekeeping properties and then a full delete pass over Datastore. Each
 * duration_to value must be a date-function expression. It is turned into a local-date string: one
 * common threshold plus per-name thresholds. These are passed to a new DatastoreDao, which deletes
 * entities inside a begin/commit pair.
 */
package jp.co.allatia.gcp.dataflow.housekeep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateConverter;

import com.google.common.collect.Maps;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * datastoreデータ削除.
 *
 */
public class DeleteDataTransform extends DoFn<String, String> {

    private static final long serialVersionUID = 6415335491702924449L;

    /** ログユーティリティ. */
    private static final Logger log = LogManager.getLogger(DeleteDataTransform.class);

    /**
     * 共通削除時間.
     */
    private static final String COMMON_DURATION_TO = "common.duration_to";
    /**
     * 個別削除時間キーの接尾辞.
     */
    private static final String DURATION_TO = ".duration_to";

    /** ハウスキープのプロパティーファイル. */
    private static final String PROP_FILE = "houseKeep.properties";
    /**
     * 共通削除時間設定値.
     */
    private String common_duration_to;
    /**
     * 個別削除時間設定.
     */
    private Map<String, String> personalDurSet = Maps.newHashMap();

    /**
     * 設定を読み込み、期限切れデータを削除する.
     * @param c 処理コンテキスト
     */
    @ProcessElement
    public void processElement(ProcessContext c) {
        // Settings are reloaded for every element; personalDurSet is never cleared, so names from
        // earlier loads stay with their last values.
        this.loadConf();

        this.deleteRecord();
    }

    /**
     * データ削除処理
     */
    private void deleteRecord() {
        // A new DAO per element reloads its own properties and creates its own Datastore client.
        DatastoreDao dao = new DatastoreDao();

        dao.beginTransaction();
        dao.deleteRecord(common_duration_to, personalDurSet);
        // Rethrows the last DatastoreException once the configured commit retries are used up.
        dao.endTransaction();

    }

    /**
     *
     * 設定読み込み
     *
     */
    private void loadConf() {

        // Stores the current time in the thread-local time tag before any date-function value is
        // converted.
        ThreadLocalTimeTag.getThreadInstance().setNow(LocalDateTime.now());

        Properties prop = new Properties();
        try {
            // The file is read as UTF-8 from the $CONF folder, or without CONF from the classpath;
            // a missing file fails loading.
            InputStream in = StringUtils.isNotEmpty(System.getenv("CONF"))
                    ? new FileInputStream(System.getenv("CONF") + File.separator + PROP_FILE)
                    : DatastoreDao.class.getResourceAsStream("/" + PROP_FILE);
            prop.load(new InputStreamReader (in, "utf-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);

        }

        // Every key is logged; common.duration_to and keys ending in .duration_to are turned into
        // thresholds.
        for (Object key : prop.keySet()) {
            String value = prop.getProperty(key.toString());
            if (log.isInfoEnabled()) {
                log.info("設定ファイル key 「" + key.toString() + "」 value「" + value + "」");
            }

            if (COMMON_DURATION_TO.equals(key.toString()) && StringUtils.isNotEmpty(value)) {
                common_duration_to = dateConverter(COMMON_DURATION_TO, value);
                if (log.isInfoEnabled()) {
                    log.info("common.duration_toの設定値：「" + common_duration_to + "」");
                }
            }
            // common.duration_to also ends with the suffix, so "common" is stored as a per-name
            // threshold as well.
            if (key.toString().endsWith(DURATION_TO)) {
                // Cuts at the first ".duration_to": "foo.duration_to" gives "foo"; a key of just
                // ".duration_to" gives an empty name and is skipped.
                String name = key.toString().substring(0, key.toString().indexOf(DURATION_TO));
                if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value)) {
                    personalDurSet.put(name, dateConverter(name, value));
                    if (log.isInfoEnabled()) {
                        log.info(name + "の個別設定値：「" + personalDurSet.get(name) + "」");
                    }
                }
            }

        }

    }

    /**
     * 日付関数文字列を日付文字列に変換する.
     * @param name 設定名
     * @param value 日付関数文字列
     */
    private String dateConverter(String name, String value) {
        // Values not recognised as a date function stop loading with IllegalArgumentException
        // naming the setting.
        if (!isDateFunction(value)) {
            throw new IllegalArgumentException(name + "のduration_to値設定不正:" + value);
        }
        // The resulting LocalDate text is what DatastoreDao compares against entity lifetimes;
        // ObjectUtils.toString turns null into an empty string.
        return ObjectUtils.toString(TypeConverter.convert(value).toLocalDate());
    }

    /**
     * 日付関数文字列かどうかを判定する.
     * @param inputObject 判定対象
     */
    private static boolean isDateFunction(Object inputObject) {
        if (inputObject instanceof String) {
            // find() accepts a match anywhere in the string, not only the whole value; non-String
            // input returns false.
            for (Pattern pattern : LocalDateConverter.DATE_FUNCTION_STR) {
                Matcher matcher = pattern.matcher((String) inputObject);
                if (matcher.find()) {
                    return true;
                }

            }
        }
        return false;
    }

}
