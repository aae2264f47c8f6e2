/*
 * Gathers everything parsed from a DSL source into one serializable object: a separate component
 * for each kind of definition (events, datoms, rules, state engines, variants, effectors, effects,
 * persists, persisters, reads, collects and templates), a name-to-class map, an import namespace
 * map and a license key. Every component and map is built when the model is constructed, and none
 * of them has a setter. The getters therefore always hand back the same non-null instances, and
 * parsing code fills them in place. Only the license key is assigned afterwards, through its
 * setter.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;

/**
 * dslの情報をJavaObjectで取り扱う材膜
 */
public class DslModel implements Serializable {

    private static final long serialVersionUID = 7532061673979777424L;

    private EventComponent eventComponent = new EventComponent();

    private DatomComponent datomComponent = new DatomComponent();

    /**
     * The generic components take CallContext<Object> as their context type, and the state engine
     * component is further bound to StandardStateEngine with String type arguments; engines and
     * rules stored here must use these same types.
     */
    private RuleComponent<CallContext<Object>> ruleComponent = new RuleComponent<>();

    private StateEngineComponent<StandardStateEngine, String, String, CallContext<Object>> stateEngineComponent = new StateEngineComponent<>();

    private VariantComponent<CallContext<Object>> variantComponent = new VariantComponent<>();

    private EffectorComponent effectorComponent = new EffectorComponent();

    private EffectComponent effectComponent = new EffectComponent();

    private PersistComponent persistComponent = new PersistComponent();

    private PersisterComponent persisterComponent = new PersisterComponent();

    private ReadComponent readComponent = new ReadComponent();

    private CollectComponent collectComponent = new CollectComponent();

    private TemplateComponent templateComponent = new TemplateComponent();

    private Map<String, Class<?>> withAnnoClass = Maps.newHashMap();

    private Map<String, Set<String>> importNamespace = Maps.newHashMap();

    /**
     * Stays null until setLicenseKey is called; unlike every other field it has no initializer.
     */
    private String licenseKey ;

    public String getLicenseKey() {
       return this.licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
         this.licenseKey = licenseKey;
    }

    /**
     * Returns the live map, not a copy, so entries a caller adds are stored in this model; the
     * same holds for every getter below.
     */
    public Map<String, Set<String>> getImportNamespace() {
        return importNamespace;
    }

    public Map<String, Class<?>> getWithAnnoClass() {
        return withAnnoClass;
    }

    public TemplateComponent getTemplateComponent() {
        return templateComponent;
    }

    public PersistComponent getPersistComponent() {
        return persistComponent;
    }

    public PersisterComponent getPersisterComponent() {
        return persisterComponent;
    }

    public EventComponent getEventComponent() {
        return eventComponent;
    }

    public DatomComponent getDatomComponent() {
        return datomComponent;
    }

    public RuleComponent<CallContext<Object>> getRuleComponent() {
        return ruleComponent;
    }

    public StateEngineComponent<StandardStateEngine, String, String, CallContext<Object>> getStateEngineComponent() {
        return stateEngineComponent;
    }

    public VariantComponent<CallContext<Object>> getVariantComponent() {
        return variantComponent;
    }

    public EffectorComponent getEffectorComponent() {
        return effectorComponent;
    }

    public EffectComponent getEffectComponent() {
        return effectComponent;
    }

    public ReadComponent getReadComponent() {
        return readComponent;
    }

    public CollectComponent getCollectComponent() {
        return collectComponent;
    }

}
