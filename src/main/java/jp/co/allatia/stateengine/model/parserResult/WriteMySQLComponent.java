/*
 * Holds a serializable, mutable map from string keys to WriteMySQLCloud entries; the getter
 * returns it live, so callers add and read entries directly.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLCloud;

public class WriteMySQLComponent implements Serializable {
    private static final long serialVersionUID = 1683692936067888383L;

    private Map<String, WriteMySQLCloud> writeMysqlMap = Maps.newHashMap();


    public Map<String, WriteMySQLCloud> getWriteMysqlMap() {
        return writeMysqlMap;
    }

}
