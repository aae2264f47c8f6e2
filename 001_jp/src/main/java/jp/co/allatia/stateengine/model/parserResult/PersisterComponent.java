/*
 * Holds persister definitions taken from the DSL, each in a string-keyed hash map: per-key
 * attribute class maps, persister configurations, and three tables of get, head and put
 * operations. Callers fill the maps through the getters, which return the live maps. Only the
 * configuration map can be replaced as a whole.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.engine.config.PersisterConfig;
import jp.co.allatia.stateengine.model.command.Operation;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PersisterComponent implements Serializable {

    private static final long serialVersionUID = -5627525000847361856L;

    private Map<String, Map<String, AttributeClazz>> persisterAttributeClazzMap = Maps.newHashMap();

    private Map<String, PersisterConfig> persisterConfig = Maps.newHashMap();

    private Map<String, Operation> getOperation = Maps.newHashMap();

    private Map<String, Operation> headOperation = Maps.newHashMap();

    private Map<String, Operation> putOperation = Maps.newHashMap();

    public Map<String, Operation> getGetOperation() {
        return getOperation;
    }

    public Map<String, PersisterConfig> getPersisterConfig() {
        return persisterConfig;
    }

    /**
     * Replaces the map itself, so a map obtained earlier from getPersisterConfig no longer
     * reflects this component's contents.
     */
    public void setPersisterConfig(Map<String, PersisterConfig> persisterConfig) {
        this.persisterConfig = persisterConfig;
    }

    public Map<String, Map<String, AttributeClazz>> getAttributeClazzMap() {
        return persisterAttributeClazzMap;
    }

    public Map<String, Operation> getPutOperation() {
        return putOperation;
    }

    public Map<String, Operation> getHeadOperation() {
        return headOperation;
    }
    @Override
    public String toString(){
        // Reflection lists every field, including all five maps, with one field per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
