/*
 * Groups four mutable hash maps keyed by string. Each getter returns the live map, so callers
 * populate and read them directly and see each other's changes.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.datom.read.CursorRead;

public class ReadComponent implements Serializable {
    private static final long serialVersionUID = -4398518586409244880L;

    private Map<String, CursorRead> readMap = Maps.newHashMap();
    /**
     * The field and its getter share one name, but the map holds many MulityEventRelation entries
     * keyed by string.
     */
    private Map<String, MulityEventRelation> mulityEventRelation = Maps.newHashMap();
    private Map<String, String> aliasMap = Maps.newHashMap();
    /**
     * Two-level lookup: an outer key must be put with its own inner map before that inner map can
     * be read or filled, because none is created on demand.
     */
    private Map<String,Map<String,AttributeClazz>> attributeClazzMap = Maps.newHashMap() ;

    public Map<String, Map<String, AttributeClazz>> getAttributeClazzMap() {
        return attributeClazzMap;
    }
    public Map<String, MulityEventRelation> getMulityEventRelation() {
        return mulityEventRelation;
    }

    public Map<String, CursorRead> getReadMap() {
        return readMap;
    }

    public Map<String, String> getAliasMap() {
        return aliasMap;
    }
}
