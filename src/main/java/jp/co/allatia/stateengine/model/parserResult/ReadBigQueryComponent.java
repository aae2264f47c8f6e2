/*
 * Holds a serializable, mutable map from string keys to ReadBigQuery entries; the getter returns
 * the live map, so callers fill and read it directly.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.ReadBigQuery;

public class ReadBigQueryComponent implements Serializable {
    private static final long serialVersionUID = -2224096206166635878L;

    private Map<String, ReadBigQuery> readBigQueryMap = Maps.newHashMap();

    public Map<String, ReadBigQuery> getReadBigQueryMap() {
        return readBigQueryMap;
    }

}
