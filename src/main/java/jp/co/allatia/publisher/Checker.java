/*
 * Checks, through PropertiesUtils, the settings needed for publishing. checkCommon covers the
 * common keys, and checkCsvProp covers the CSV keys, the existence of the CSV file and matching
 * column counts. Every failure is logged and reported as false instead of being thrown.
 */
package jp.co.allatia.publisher;

import java.io.File;

import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * publisher.properties と csv.properties の設定チェック.
 */
public class Checker {

    private static Logger log = LogManager.getLogger(Checker.class);

    private Checker() {
    }

    /**
     * publisher.properties の必須キーをチェックする.
     */
    public static boolean checkCommon() {
        return hasKeys("projectid", "totopic");
    }

    /**
     * csv.properties の必須キーとCSVファイルの存在をチェックする.
     */
    public static boolean checkCsvProp(String csvFileFullPath) {
        // Returns early when a key is missing, so the split below never runs on a null or empty
        // value.
        if (!hasKeys("hasheader", "hasfooter", "eventname", "namespace", "colume_event_property_name", "columetype")) {
            return false;
        }
        if (!new File(csvFileFullPath).isFile()) {
            log.error("CSVファイルが存在しません。" + csvFileFullPath);
            return false;
        }
        // The counts of comma-separated entries must match, so "a,b,c" against "string,int,string"
        // passes (3 = 3). String.split drops trailing empty strings, so "a,b," counts as 2.
        if (PropertiesUtils.getProperty("colume_event_property_name").split(",").length
                != PropertiesUtils.getProperty("columetype").split(",").length) {
            log.error("colume_event_property_name と columetype の数が合いません。");
            return false;
        }
        return true;
    }

    /**
     * Every key is checked instead of stopping at the first gap, so one run logs all the missing
     * keys.
     */
    private static boolean hasKeys(String... keys) {
        boolean ok = true;
        for (String key : keys) {
            if (StringUtils.isEmpty(PropertiesUtils.getProperty(key))) {
                log.error("設定がありません。key:" + key);
                ok = false;
            }
        }
        return ok;
    }
}
