/*
 * Root of the parse result, holding one instance of every parser-result component plus import
 * namespaces, a license key and annotated classes. Each component is built in its field
 * initializer and exposed only by a getter, so no getter returns null after construction. Callers
 * populate the model by mutating the returned objects. licenseKey is the one field with a setter.
 */
package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;

public class DslModel implements Serializable {

	private static final long serialVersionUID = 7532061673979777424L;

	private EventComponent eventComponent = new EventComponent();

	private DatomComponent datomComponent = new DatomComponent();

	/**
	 * The rule, state-engine and variant components are bound to CallContext<Object>, the same
	 * context type that conditions such as those in WriteMysqlConditionDetail are evaluated
	 * against.
	 */
	private RuleComponent<CallContext<Object>> ruleComponent = new RuleComponent<CallContext<Object>>();

	private StateEngineComponent<StandardStateEngine, String, String, CallContext<Object>> stateEngineComponent = new StateEngineComponent<StandardStateEngine, String, String, CallContext<Object>>();

	private VariantComponent<CallContext<Object>> variantComponent = new VariantComponent<CallContext<Object>>();

	private EffectorComponent effectorComponent = new EffectorComponent();

	private EffectComponent effectComponent = new EffectComponent();

	private PersistComponent persistComponent = new PersistComponent();

	private PersisterComponent persisterComponent = new PersisterComponent();

	private ReadComponent readComponent = new ReadComponent();

	private CollectComponent collectComponent = new CollectComponent();

	private TemplateComponent templateComponent = new TemplateComponent();

	private ReadBigQueryComponent readBigQueryComponent = new ReadBigQueryComponent();

	private WriteMySQLComponent writeMySQLComponent = new WriteMySQLComponent();

	/**<import名前空間> <namespace, <クラスファイル名>*/
	private Map<String, Set<String>> importNamespace = Maps.newHashMap();

	/**
	 * Stays null until setLicenseKey is called; nothing in this class reads or checks it.
	 */
	private String licenseKey;

	/**
	 * Starts empty and has only a getter, so entries are added through the returned live map.
	 */
	private Map<String, Class<?>> withAnnoClass = Maps.newHashMap();

	public Map<String, Class<?>> getWithAnnoClass() {
		return withAnnoClass;
	}

	public String getLicenseKey() {
		return this.licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public Map<String, Set<String>> getImportNamespace() {
		return this.importNamespace;
	}

	public TemplateComponent getTemplateComponent() {
		return this.templateComponent;
	}

	public PersistComponent getPersistComponent() {
		return this.persistComponent;
	}

	public PersisterComponent getPersisterComponent() {
		return this.persisterComponent;
	}

	public EventComponent getEventComponent() {
		return this.eventComponent;
	}

	public DatomComponent getDatomComponent() {
		return this.datomComponent;
	}

	public RuleComponent<CallContext<Object>> getRuleComponent() {
		return this.ruleComponent;
	}

	public StateEngineComponent<StandardStateEngine, String, String, CallContext<Object>> getStateEngineComponent() {
		return this.stateEngineComponent;
	}

	public VariantComponent<CallContext<Object>> getVariantComponent() {
		return this.variantComponent;
	}

	public EffectorComponent getEffectorComponent() {
		return this.effectorComponent;
	}

	public EffectComponent getEffectComponent() {
		return this.effectComponent;
	}

	public ReadComponent getReadComponent() {
		return this.readComponent;
	}

	public CollectComponent getCollectComponent() {
		return this.collectComponent;
	}

	public ReadBigQueryComponent getReadBigQueryComponent() {
		return this.readBigQueryComponent;
	}

	public WriteMySQLComponent getWriteMySQLComponent() {
		return this.writeMySQLComponent;
	}

}
