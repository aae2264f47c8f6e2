/*
 * Reads a CSV file and publishes each data row as its own Pub/Sub message holding a one-element
 * JSON array of events. The Publisher constructor first loads publisher.properties, then this
 * constructor loads csv.properties, and a failed check in either one throws. publish counts the
 * file's physical lines so it can spot the footer, then reads the records, skipping an optional
 * header. Each column is paired by position with the comma-separated names in
 * colume_event_property_name and the types in columetype.
 */
package jp.co.allatia.publisher;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.util.JacksonUtils;
import jp.co.allatia.stateengine.util.NumberUtils;
import jp.co.allatia.stateengine.util.PropertiesUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CsvPublisher extends Publisher {
    private static Logger log = LogManager.getLogger(CsvPublisher.class);

    private String csvFileFullPath;

    /**
     * 引数: CSVファイルのパス
     */
    public static void main(String[] args) {
        new CsvPublisher(args[0]).publish();
    }

    public CsvPublisher(String csvFileFullPath) {
        this.csvFileFullPath = csvFileFullPath;
        if (log.isDebugEnabled()) log.debug("csvFileFullPath:" + csvFileFullPath);

        // This runs after the Publisher constructor has already loaded and checked
        // publisher.properties.
        PropertiesUtils.load(System.getenv("CONF") + File.separator + "csv.properties");
        if (!Checker.checkCsvProp(csvFileFullPath)) {
            throw new RuntimeException("csv.properties設定不正。");
        }
    }

    /**
     * Counts the file's lines, whether or not the last one ends in a newline.
     */
    private int getFileLineNumber(File file) throws IOException {
        LineNumberReader lnr = new LineNumberReader(new FileReader(file));
        // Skipping to the end makes the reader consume every character; getLineNumber then gives
        // the number of line terminators seen, so a last line with no trailing newline is not
        // counted.
        lnr.skip(Long.MAX_VALUE);
        int lineNo = lnr.getLineNumber();
        lnr.close();
        return lineNo;
    }

    @Override
    public void publish() {
        CSVReader reader = null;
        try {
            int linenumbers = getFileLineNumber(new File(csvFileFullPath));
            if (log.isDebugEnabled()) log.debug("CSVファイルトータル行数：" + linenumbers);
            reader = new CSVReader(new FileReader(csvFileFullPath));
            String[] nextLine;
            int i = 0;
            while ((nextLine = reader.readNext()) != null) {
                if (log.isDebugEnabled()) log.debug("CSVファイル " + (i + 1) + "行目");
                // Only the first record can be the header.
                if (i == 0 && PropertiesUtils.getProperty("hasheader").equals("true")) {
                    if (log.isDebugEnabled()) log.debug("ヘッダーあり、スキップヘッダー");
                    i++;
                    continue;
                }
                // stop at the footer line when the file is configured to have one
                if (i + 1 == linenumbers && PropertiesUtils.getProperty("hasfooter").equals("true")) {
                    if (log.isDebugEnabled()) log.debug("フッターあり、スキップフッター");
                    break;
                }

                String eventStr = createJacksonEvent(nextLine);

                try {
                    // A publish failure aborts the whole run, and rows sent before it stay
                    // published.
                    publishOneTime(eventStr, PropertiesUtils.getProperty("totopic"), PropertiesUtils.getProperty("projectid"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                if (log.isDebugEnabled()) log.debug((i + 1) + "行目投入しました。");
                i++;

            }
            reader.close();
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        } finally {
            // This close covers the exception paths and ignores any error from closing.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    private String createJacksonEvent(String[] line) {
        // The published JSON is an array with this single Event, whose createTime is the moment
        // the row is converted.
        List<Event> enents = Lists.newArrayList();
        Event event = new Event();
        event.setEventName(PropertiesUtils.getProperty("eventname"));
        event.setNamespace(PropertiesUtils.getProperty("namespace"));
        event.setCreateTime(LocalDateTime.now());
        Map<String, Object> detail = Maps.newHashMap();
        int i = 0;
        String[] eventNames = PropertiesUtils.getProperty("colume_event_property_name").split(",");
        for (String linestr : line) {
            // Column i takes its name from position i of the name list, so a row with more columns
            // than names runs past the array.
            detail.put(eventNames[i], convert(linestr, i));
            i++;
        }
        event.setProperty(detail);
        enents.add(event);
        String eventStr = JacksonUtils.writeValueAsString(enents);
        return eventStr;
    }

    private Object convert(String str, int index) {
        // The type list is split again for each column, and index picks the same position as the
        // name; with columetype "string,number", column 1 goes through NumberUtils. Any other type
        // throws with the 1-based column number.
        String type = PropertiesUtils.getProperty("columetype").split(",")[index];
        if (type.equals("string")) {
            return str;
        } else if (type.equals("date")) {
            return TypeConverter.convert(str).toLocalDate();
        } else if (type.equals("datetime")) {
            return TypeConverter.convert(str).toLocalDateTime();
        } else if (type.equals("number")) {
            return NumberUtils.toNumber(str);
        } else if (type.equals("bool")) {
            return Boolean.valueOf(str);
        } else {
            throw new RuntimeException("変換できないデータ:" + str + " " + (index + 1) + "列目");
        }
    }

}
