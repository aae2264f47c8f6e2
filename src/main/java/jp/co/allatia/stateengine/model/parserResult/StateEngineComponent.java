/*
 * Keeps a serializable, mutable map from string keys to StateEngine instances, exposed live
 * through its getter.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.engine.StateEngine;

public class StateEngineComponent<M extends StateEngine<M, S, T, C>, S, T, C> implements Serializable {
    private static final long serialVersionUID = 3791279817494432802L;

    /**
     * LinkedHashMap keeps groups in the order they were put, so iteration follows insertion order.
     */
    private Map<String, StateEngine<M, S, T, C>> stateEngineGroups = Maps.newLinkedHashMap();

    public Map<String, StateEngine<M, S, T, C>> getStateEngineGroups() {
        return stateEngineGroups;
    }

}
