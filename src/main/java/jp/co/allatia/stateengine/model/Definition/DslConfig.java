/*
 * Holds one parsed DSL configuration as a mutable, serializable bean: a namespace, a set of
 * name-keyed definition maps, export and import bookkeeping, and a reference to a DslConfigSet.
 * Each field starts as an empty Guava-created HashMap, HashSet or ArrayList, so a fresh instance
 * never returns null from a getter until a setter stores null. A parallel group of transient
 * "unknown" maps and their Object-valued parser-detail maps sits beside the persistent definition
 * maps. That group is not serialized and takes no part in equality, hashing or the string form.
 * equals and hashCode cover exactly the twenty-three non-transient instance fields, in declaration
 * order.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * DSL設定情報
 * Define the configuration information of stater-engine-DSL.
 */
public class DslConfig implements Serializable{
	/**
	 * Fixed stream identifier for Java serialization; changing it makes previously serialized
	 * DslConfig instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID=9070586021317098129L;
	/**
	 * Has no initializer, so it stays null until setNamespace is called; equals and hashCode both
	 * accept a null namespace.
	 */
	private String namespace;
	private Map<String, String> languageDef=Maps.newHashMap();
	/**
	 * Each definition map below is keyed by a name string, and a second put under an existing key
	 * silently replaces the earlier definition rather than keeping both. Being HashMaps, their
	 * iteration order is unspecified, so code that walks them must not depend on insertion order.
	 */
	private Map<String,TypeDef> typeDefMap =Maps.newHashMap();
	private Map<String,EnumDef> enumDefMap=Maps.newHashMap();
	private Map<String,DatomDef> datomMap=Maps.newHashMap();
	private Map<String,EventDatomDef> eventMap=Maps.newHashMap();
	private Map<String,StateDatomDef> stateMap=Maps.newHashMap();
	private Map<String,RuleDatomDef> ruleMap=Maps.newHashMap();
	private Map<String,VariantDef> variantMap=Maps.newHashMap();
	private Map<String,EffectorDef> effectorMap=Maps.newHashMap();
	private Map<String,EffectDef> effectMap=Maps.newHashMap();
	private Map<String,PersisterDef> persisterMap=Maps.newHashMap();
	private Map<String,PersistDef> persistMap=Maps.newHashMap();
	private Map<String,ReadDef> readMap=Maps.newHashMap();
	private Map<String,CollectDef> collectMap=Maps.newHashMap();
	private Map<String,ReadBigQueryDef> readBigQueryDefMap=Maps.newHashMap();
	private Map<String,ReadBigQueryLegacyDef> readBigQueryLegacyDefMap=Maps.newHashMap();
	private Map<String,WriteMySQLDef> writeMySQLDefMap=Maps.newHashMap();
	/**
	 * Transient, so Java serialization skips it; because deserialization does not run field
	 * initializers for this class, this map and every other transient map here come back null on a
	 * deserialized copy, not empty. It is also left out of equals and hashCode.
	 */
	private transient Map<String,RuleDatomDef> unknownRuleMap =Maps.newHashMap();
	private transient Map<String,DatomDef> unknownDatomMethodMap =Maps.newHashMap();
	private transient Map<String,VariantDef> unknownVariantMap =Maps.newHashMap();
	private transient Map<String,PersisterDef> unknownPersisterMap =Maps.newHashMap();
	private transient Map<String,PersistDef> unknownPersistMap =Maps.newHashMap();
	private transient Map<String,ReadDef> unknownReadMap =Maps.newHashMap();
	private transient Map<String,CollectDef> unknownCollectMap =Maps.newHashMap();
	private transient Map<String,StateDatomDef> unknownStateMap =Maps.newHashMap();
	private transient Map<String,EffectDef> unknownEffectMap =Maps.newHashMap();
	private transient Map<String,ReadBigQueryDef> unknownReadBigQueryMap =Maps.newHashMap();
	private transient Map<String,ReadBigQueryLegacyDef> unknownReadBigQueryLegacyMap =Maps.newHashMap();
	private transient Map<String,WriteMySQLDef> unknownWriteMySQLMap =Maps.newHashMap();
	/**
	 * Values are typed as Object, so nothing here checks what detail is stored; the pairing with
	 * unknownRuleMap exists only by name, and no code shown keeps the two maps' key sets in step.
	 */
	private transient Map<String,Object> unknownRuleMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownDatomMethodParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownVariantMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownPersisterMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownPersistMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownReadMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownCollectMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownStateMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownEffectMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownReadBigQueryMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownReadBigQueryLegacyMapParserDetail =Maps.newHashMap();
	private transient Map<String,Object> unknownWriteMySQLMapParserDetail =Maps.newHashMap();
	/**
	 * A set, so adding the same export name twice keeps a single entry.
	 */
	private Set<String> exportNameSet=Sets.newHashSet();
	/**
	 * Two-level map from an outer key to its own string-to-string map; equality compares the inner
	 * maps entry by entry.
	 */
	private Map<String, Map<String, String>> importInfoMap=Maps.newHashMap();
	private Map<String, String> importInfoTemplateMap=Maps.newHashMap();
	/**
	 * Unlike the maps, this list keeps order and allows duplicates, so two configs with the same
	 * ImportInfo items in a different order are not equal.
	 */
	private List<ImportInfo> importInfoList=Lists.newArrayList();
	/**
	 * Serialized along with this object, so a non-null value whose class is not Serializable makes
	 * writeObject throw NotSerializableException.
	 */
	private DslConfigSet dslConfigSet;

	@Override
	public String toString() {
		// Builds a multi-line "field=value" dump by reflection; with this overload static and
		// transient fields are left out, so the unknown maps never appear in the output.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * Every getter returns the stored reference itself, not a copy, so a caller that adds to or
	 * removes from a returned collection changes this config, and its equals and hashCode results,
	 * directly.
	 */
	public String getNamespace() {
		return this.namespace;
	}

	public Map<String, String> getLanguageDef() {
		return this.languageDef;
	}

	public Map<String, TypeDef> getTypeDefMap() {
		return this.typeDefMap;
	}

	public Map<String, EnumDef> getEnumDefMap() {
		return this.enumDefMap;
	}

	public Map<String, DatomDef> getDatomMap() {
		return this.datomMap;
	}

	public Map<String, EventDatomDef> getEventMap() {
		return this.eventMap;
	}

	public Map<String, StateDatomDef> getStateMap() {
		return this.stateMap;
	}

	public Map<String, RuleDatomDef> getRuleMap() {
		return this.ruleMap;
	}

	public Map<String, VariantDef> getVariantMap() {
		return this.variantMap;
	}

	public Map<String, EffectorDef> getEffectorMap() {
		return this.effectorMap;
	}

	public Map<String, EffectDef> getEffectMap() {
		return this.effectMap;
	}

	public Map<String, PersisterDef> getPersisterMap() {
		return this.persisterMap;
	}

	public Map<String, PersistDef> getPersistMap() {
		return this.persistMap;
	}

	public Map<String, ReadDef> getReadMap() {
		return this.readMap;
	}

	public Map<String, CollectDef> getCollectMap() {
		return this.collectMap;
	}

	public Map<String, ReadBigQueryDef> getReadBigQueryDefMap() {
		return this.readBigQueryDefMap;
	}

	public Map<String, ReadBigQueryLegacyDef> getReadBigQueryLegacyDefMap() {
		return this.readBigQueryLegacyDefMap;
	}

	public Map<String, WriteMySQLDef> getWriteMySQLDefMap() {
		return this.writeMySQLDefMap;
	}

	/**
	 * On a deserialized instance this and the other transient-map getters return null, so callers
	 * that may see such an instance must check for null before calling put or get.
	 */
	public Map<String, RuleDatomDef> getUnknownRuleMap() {
		return this.unknownRuleMap;
	}

	public Map<String, DatomDef> getUnknownDatomMethodMap() {
		return this.unknownDatomMethodMap;
	}

	public Map<String, VariantDef> getUnknownVariantMap() {
		return this.unknownVariantMap;
	}

	public Map<String, PersisterDef> getUnknownPersisterMap() {
		return this.unknownPersisterMap;
	}

	public Map<String, PersistDef> getUnknownPersistMap() {
		return this.unknownPersistMap;
	}

	public Map<String, ReadDef> getUnknownReadMap() {
		return this.unknownReadMap;
	}

	public Map<String, CollectDef> getUnknownCollectMap() {
		return this.unknownCollectMap;
	}

	public Map<String, StateDatomDef> getUnknownStateMap() {
		return this.unknownStateMap;
	}

	public Map<String, EffectDef> getUnknownEffectMap() {
		return this.unknownEffectMap;
	}

	public Map<String, ReadBigQueryDef> getUnknownReadBigQueryMap() {
		return this.unknownReadBigQueryMap;
	}

	public Map<String, ReadBigQueryLegacyDef> getUnknownReadBigQueryLegacyMap() {
		return this.unknownReadBigQueryLegacyMap;
	}

	public Map<String, WriteMySQLDef> getUnknownWriteMySQLMap() {
		return this.unknownWriteMySQLMap;
	}

	public Map<String, Object> getUnknownRuleMapParserDetail() {
		return this.unknownRuleMapParserDetail;
	}

	public Map<String, Object> getUnknownDatomMethodParserDetail() {
		return this.unknownDatomMethodParserDetail;
	}

	public Map<String, Object> getUnknownVariantMapParserDetail() {
		return this.unknownVariantMapParserDetail;
	}

	public Map<String, Object> getUnknownPersisterMapParserDetail() {
		return this.unknownPersisterMapParserDetail;
	}

	public Map<String, Object> getUnknownPersistMapParserDetail() {
		return this.unknownPersistMapParserDetail;
	}

	public Map<String, Object> getUnknownReadMapParserDetail() {
		return this.unknownReadMapParserDetail;
	}

	public Map<String, Object> getUnknownCollectMapParserDetail() {
		return this.unknownCollectMapParserDetail;
	}

	public Map<String, Object> getUnknownStateMapParserDetail() {
		return this.unknownStateMapParserDetail;
	}

	public Map<String, Object> getUnknownEffectMapParserDetail() {
		return this.unknownEffectMapParserDetail;
	}

	public Map<String, Object> getUnknownReadBigQueryMapParserDetail() {
		return this.unknownReadBigQueryMapParserDetail;
	}

	public Map<String, Object> getUnknownReadBigQueryLegacyMapParserDetail() {
		return this.unknownReadBigQueryLegacyMapParserDetail;
	}

	public Map<String, Object> getUnknownWriteMySQLMapParserDetail() {
		return this.unknownWriteMySQLMapParserDetail;
	}

	public Set<String> getExportNameSet() {
		return this.exportNameSet;
	}

	public Map<String, Map<String, String>> getImportInfoMap() {
		return this.importInfoMap;
	}

	public Map<String, String> getImportInfoTemplateMap() {
		return this.importInfoTemplateMap;
	}

	public List<ImportInfo> getImportInfoList() {
		return this.importInfoList;
	}

	public DslConfigSet getDslConfigSet() {
		return this.dslConfigSet;
	}

	/**
	 * Every setter stores the given reference as-is, with no copy and no null check; passing null
	 * is allowed and later makes the matching getter return null.
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setLanguageDef(Map<String, String> languageDef) {
		this.languageDef = languageDef;
	}

	public void setTypeDefMap(Map<String, TypeDef> typeDefMap) {
		this.typeDefMap = typeDefMap;
	}

	public void setEnumDefMap(Map<String, EnumDef> enumDefMap) {
		this.enumDefMap = enumDefMap;
	}

	public void setDatomMap(Map<String, DatomDef> datomMap) {
		this.datomMap = datomMap;
	}

	public void setEventMap(Map<String, EventDatomDef> eventMap) {
		this.eventMap = eventMap;
	}

	public void setStateMap(Map<String, StateDatomDef> stateMap) {
		this.stateMap = stateMap;
	}

	public void setRuleMap(Map<String, RuleDatomDef> ruleMap) {
		this.ruleMap = ruleMap;
	}

	public void setVariantMap(Map<String, VariantDef> variantMap) {
		this.variantMap = variantMap;
	}

	public void setEffectorMap(Map<String, EffectorDef> effectorMap) {
		this.effectorMap = effectorMap;
	}

	public void setEffectMap(Map<String, EffectDef> effectMap) {
		this.effectMap = effectMap;
	}

	public void setPersisterMap(Map<String, PersisterDef> persisterMap) {
		this.persisterMap = persisterMap;
	}

	public void setPersistMap(Map<String, PersistDef> persistMap) {
		this.persistMap = persistMap;
	}

	public void setReadMap(Map<String, ReadDef> readMap) {
		this.readMap = readMap;
	}

	public void setCollectMap(Map<String, CollectDef> collectMap) {
		this.collectMap = collectMap;
	}

	public void setReadBigQueryDefMap(Map<String, ReadBigQueryDef> readBigQueryDefMap) {
		this.readBigQueryDefMap = readBigQueryDefMap;
	}

	public void setReadBigQueryLegacyDefMap(Map<String, ReadBigQueryLegacyDef> readBigQueryLegacyDefMap) {
		this.readBigQueryLegacyDefMap = readBigQueryLegacyDefMap;
	}

	public void setWriteMySQLDefMap(Map<String, WriteMySQLDef> writeMySQLDefMap) {
		this.writeMySQLDefMap = writeMySQLDefMap;
	}

	/**
	 * Whatever is set on a transient field here is lost when the object is serialized and read
	 * back.
	 */
	public void setUnknownRuleMap(Map<String, RuleDatomDef> unknownRuleMap) {
		this.unknownRuleMap = unknownRuleMap;
	}

	public void setUnknownDatomMethodMap(Map<String, DatomDef> unknownDatomMethodMap) {
		this.unknownDatomMethodMap = unknownDatomMethodMap;
	}

	public void setUnknownVariantMap(Map<String, VariantDef> unknownVariantMap) {
		this.unknownVariantMap = unknownVariantMap;
	}

	public void setUnknownPersisterMap(Map<String, PersisterDef> unknownPersisterMap) {
		this.unknownPersisterMap = unknownPersisterMap;
	}

	public void setUnknownPersistMap(Map<String, PersistDef> unknownPersistMap) {
		this.unknownPersistMap = unknownPersistMap;
	}

	public void setUnknownReadMap(Map<String, ReadDef> unknownReadMap) {
		this.unknownReadMap = unknownReadMap;
	}

	public void setUnknownCollectMap(Map<String, CollectDef> unknownCollectMap) {
		this.unknownCollectMap = unknownCollectMap;
	}

	public void setUnknownStateMap(Map<String, StateDatomDef> unknownStateMap) {
		this.unknownStateMap = unknownStateMap;
	}

	public void setUnknownEffectMap(Map<String, EffectDef> unknownEffectMap) {
		this.unknownEffectMap = unknownEffectMap;
	}

	public void setUnknownReadBigQueryMap(Map<String, ReadBigQueryDef> unknownReadBigQueryMap) {
		this.unknownReadBigQueryMap = unknownReadBigQueryMap;
	}

	public void setUnknownReadBigQueryLegacyMap(Map<String, ReadBigQueryLegacyDef> unknownReadBigQueryLegacyMap) {
		this.unknownReadBigQueryLegacyMap = unknownReadBigQueryLegacyMap;
	}

	public void setUnknownWriteMySQLMap(Map<String, WriteMySQLDef> unknownWriteMySQLMap) {
		this.unknownWriteMySQLMap = unknownWriteMySQLMap;
	}

	public void setUnknownRuleMapParserDetail(Map<String, Object> unknownRuleMapParserDetail) {
		this.unknownRuleMapParserDetail = unknownRuleMapParserDetail;
	}

	public void setUnknownDatomMethodParserDetail(Map<String, Object> unknownDatomMethodParserDetail) {
		this.unknownDatomMethodParserDetail = unknownDatomMethodParserDetail;
	}

	public void setUnknownVariantMapParserDetail(Map<String, Object> unknownVariantMapParserDetail) {
		this.unknownVariantMapParserDetail = unknownVariantMapParserDetail;
	}

	public void setUnknownPersisterMapParserDetail(Map<String, Object> unknownPersisterMapParserDetail) {
		this.unknownPersisterMapParserDetail = unknownPersisterMapParserDetail;
	}

	public void setUnknownPersistMapParserDetail(Map<String, Object> unknownPersistMapParserDetail) {
		this.unknownPersistMapParserDetail = unknownPersistMapParserDetail;
	}

	public void setUnknownReadMapParserDetail(Map<String, Object> unknownReadMapParserDetail) {
		this.unknownReadMapParserDetail = unknownReadMapParserDetail;
	}

	public void setUnknownCollectMapParserDetail(Map<String, Object> unknownCollectMapParserDetail) {
		this.unknownCollectMapParserDetail = unknownCollectMapParserDetail;
	}

	public void setUnknownStateMapParserDetail(Map<String, Object> unknownStateMapParserDetail) {
		this.unknownStateMapParserDetail = unknownStateMapParserDetail;
	}

	public void setUnknownEffectMapParserDetail(Map<String, Object> unknownEffectMapParserDetail) {
		this.unknownEffectMapParserDetail = unknownEffectMapParserDetail;
	}

	public void setUnknownReadBigQueryMapParserDetail(Map<String, Object> unknownReadBigQueryMapParserDetail) {
		this.unknownReadBigQueryMapParserDetail = unknownReadBigQueryMapParserDetail;
	}

	public void setUnknownReadBigQueryLegacyMapParserDetail(Map<String, Object> unknownReadBigQueryLegacyMapParserDetail) {
		this.unknownReadBigQueryLegacyMapParserDetail = unknownReadBigQueryLegacyMapParserDetail;
	}

	public void setUnknownWriteMySQLMapParserDetail(Map<String, Object> unknownWriteMySQLMapParserDetail) {
		this.unknownWriteMySQLMapParserDetail = unknownWriteMySQLMapParserDetail;
	}

	public void setExportNameSet(Set<String> exportNameSet) {
		this.exportNameSet = exportNameSet;
	}

	public void setImportInfoMap(Map<String, Map<String, String>> importInfoMap) {
		this.importInfoMap = importInfoMap;
	}

	public void setImportInfoTemplateMap(Map<String, String> importInfoTemplateMap) {
		this.importInfoTemplateMap = importInfoTemplateMap;
	}

	public void setImportInfoList(List<ImportInfo> importInfoList) {
		this.importInfoList = importInfoList;
	}

	/**
	 * Because the field is included in equals and hashCode, replacing the set changes the result
	 * of both.
	 */
	public void setDslConfigSet(DslConfigSet dslConfigSet) {
		this.dslConfigSet = dslConfigSet;
	}

	@Override
	public boolean equals(Object o) {
		// Identity shortcut: the same instance is equal to itself without comparing any field.
		if (o == this) return true;
		// Rejects null and any object that is not a DslConfig, because instanceof is false for
		// null.
		if (!(o instanceof DslConfig)) return false;
		DslConfig other = (DslConfig) o;
		// Asking the other object whether it accepts this one keeps equality symmetric when a
		// subclass overrides canEqual to refuse plain DslConfig instances.
		if (!other.canEqual(this)) return false;
		Object this$namespace = getNamespace();
		Object other$namespace = other.getNamespace();
		// Null-safe comparison used for every field: two nulls match, exactly one null fails,
		// otherwise String.equals decides. For example, namespace null on both sides passes, while
		// null against "ns" returns false.
		if (this$namespace == null ? other$namespace != null : !this$namespace.equals(other$namespace)) return false;
		Object this$languageDef = getLanguageDef();
		Object other$languageDef = other.getLanguageDef();
		if (this$languageDef == null ? other$languageDef != null : !this$languageDef.equals(other$languageDef))
			return false;
		Object this$typeDefMap = getTypeDefMap();
		Object other$typeDefMap = other.getTypeDefMap();
		if (this$typeDefMap == null ? other$typeDefMap != null : !this$typeDefMap.equals(other$typeDefMap))
			return false;
		Object this$enumDefMap = getEnumDefMap();
		Object other$enumDefMap = other.getEnumDefMap();
		if (this$enumDefMap == null ? other$enumDefMap != null : !this$enumDefMap.equals(other$enumDefMap))
			return false;
		Object this$datomMap = getDatomMap();
		Object other$datomMap = other.getDatomMap();
		// Map.equals compares entry sets, so two maps match when they hold the same keys mapped to
		// equal values, regardless of the concrete map class; the result therefore depends on the
		// definition classes' own equals.
		if (this$datomMap == null ? other$datomMap != null : !this$datomMap.equals(other$datomMap)) return false;
		Object this$eventMap = getEventMap();
		Object other$eventMap = other.getEventMap();
		if (this$eventMap == null ? other$eventMap != null : !this$eventMap.equals(other$eventMap)) return false;
		Object this$stateMap = getStateMap();
		Object other$stateMap = other.getStateMap();
		if (this$stateMap == null ? other$stateMap != null : !this$stateMap.equals(other$stateMap)) return false;
		Object this$ruleMap = getRuleMap();
		Object other$ruleMap = other.getRuleMap();
		if (this$ruleMap == null ? other$ruleMap != null : !this$ruleMap.equals(other$ruleMap)) return false;
		Object this$variantMap = getVariantMap();
		Object other$variantMap = other.getVariantMap();
		if (this$variantMap == null ? other$variantMap != null : !this$variantMap.equals(other$variantMap))
			return false;
		Object this$effectorMap = getEffectorMap();
		Object other$effectorMap = other.getEffectorMap();
		if (this$effectorMap == null ? other$effectorMap != null : !this$effectorMap.equals(other$effectorMap))
			return false;
		Object this$effectMap = getEffectMap();
		Object other$effectMap = other.getEffectMap();
		if (this$effectMap == null ? other$effectMap != null : !this$effectMap.equals(other$effectMap)) return false;
		Object this$persisterMap = getPersisterMap();
		Object other$persisterMap = other.getPersisterMap();
		if (this$persisterMap == null ? other$persisterMap != null : !this$persisterMap.equals(other$persisterMap))
			return false;
		Object this$persistMap = getPersistMap();
		Object other$persistMap = other.getPersistMap();
		if (this$persistMap == null ? other$persistMap != null : !this$persistMap.equals(other$persistMap))
			return false;
		Object this$readMap = getReadMap();
		Object other$readMap = other.getReadMap();
		if (this$readMap == null ? other$readMap != null : !this$readMap.equals(other$readMap)) return false;
		Object this$collectMap = getCollectMap();
		Object other$collectMap = other.getCollectMap();
		if (this$collectMap == null ? other$collectMap != null : !this$collectMap.equals(other$collectMap))
			return false;
		Object this$readBigQueryDefMap = getReadBigQueryDefMap();
		Object other$readBigQueryDefMap = other.getReadBigQueryDefMap();
		if (this$readBigQueryDefMap == null ? other$readBigQueryDefMap != null : !this$readBigQueryDefMap.equals(other$readBigQueryDefMap))
			return false;
		Object this$readBigQueryLegacyDefMap = getReadBigQueryLegacyDefMap();
		Object other$readBigQueryLegacyDefMap = other.getReadBigQueryLegacyDefMap();
		if (this$readBigQueryLegacyDefMap == null ? other$readBigQueryLegacyDefMap != null : !this$readBigQueryLegacyDefMap.equals(other$readBigQueryLegacyDefMap))
			return false;
		Object this$writeMySQLDefMap = getWriteMySQLDefMap();
		Object other$writeMySQLDefMap = other.getWriteMySQLDefMap();
		if (this$writeMySQLDefMap == null ? other$writeMySQLDefMap != null : !this$writeMySQLDefMap.equals(other$writeMySQLDefMap))
			return false;
		// All the transient unknown maps and parser-detail maps are skipped between the previous
		// check and this one, so two configs that differ only in those maps still compare equal.
		Object this$exportNameSet = getExportNameSet();
		Object other$exportNameSet = other.getExportNameSet();
		// Set.equals ignores order and insertion history; sets holding the same names compare
		// equal.
		if (this$exportNameSet == null ? other$exportNameSet != null : !this$exportNameSet.equals(other$exportNameSet))
			return false;
		Object this$importInfoMap = getImportInfoMap();
		Object other$importInfoMap = other.getImportInfoMap();
		if (this$importInfoMap == null ? other$importInfoMap != null : !this$importInfoMap.equals(other$importInfoMap))
			return false;
		Object this$importInfoTemplateMap = getImportInfoTemplateMap();
		Object other$importInfoTemplateMap = other.getImportInfoTemplateMap();
		if (this$importInfoTemplateMap == null ? other$importInfoTemplateMap != null : !this$importInfoTemplateMap.equals(other$importInfoTemplateMap))
			return false;
		Object this$importInfoList = getImportInfoList();
		Object other$importInfoList = other.getImportInfoList();
		if (this$importInfoList == null ? other$importInfoList != null : !this$importInfoList.equals(other$importInfoList))
			return false;
		// Delegates to DslConfigSet.equals, so how deep this comparison goes is decided by that
		// class.
		Object this$dslConfigSet = getDslConfigSet();
		Object other$dslConfigSet = other.getDslConfigSet();
		if (this$dslConfigSet == null ? other$dslConfigSet != null : !this$dslConfigSet.equals(other$dslConfigSet))
			return false;
		// Reached only when all twenty-three non-transient instance fields matched.
		return true;
	}

	protected boolean canEqual(Object other) {
		// Subclasses that add state can override this to return false for objects that are not of
		// their own type, which makes equals fail in both directions.
		return other instanceof DslConfig;
	}

	@Override
	public int hashCode() {
		// Folds the same fields, in the same order, as equals, so configs that equals accepts
		// always produce the same hash.
		int PRIME = 59;
		int result = 1;
		Object $namespace = getNamespace();
		// A null field contributes 43 instead of calling hashCode. For example, a fresh instance
		// with a null namespace gives 1 * 59 + 43 = 102, and the empty languageDef map (hash 0)
		// then gives 102 * 59 + 0 = 6018.
		result = result * 59 + ($namespace == null ? 43 : $namespace.hashCode());
		Object $languageDef = getLanguageDef();
		result = result * 59 + ($languageDef == null ? 43 : $languageDef.hashCode());
		Object $typeDefMap = getTypeDefMap();
		result = result * 59 + ($typeDefMap == null ? 43 : $typeDefMap.hashCode());
		Object $enumDefMap = getEnumDefMap();
		result = result * 59 + ($enumDefMap == null ? 43 : $enumDefMap.hashCode());
		Object $datomMap = getDatomMap();
		// Map.hashCode sums the entries' hashes, so it depends only on content; two maps with the
		// same entries hash the same even if they were filled in a different order.
		result = result * 59 + ($datomMap == null ? 43 : $datomMap.hashCode());
		Object $eventMap = getEventMap();
		result = result * 59 + ($eventMap == null ? 43 : $eventMap.hashCode());
		Object $stateMap = getStateMap();
		result = result * 59 + ($stateMap == null ? 43 : $stateMap.hashCode());
		Object $ruleMap = getRuleMap();
		result = result * 59 + ($ruleMap == null ? 43 : $ruleMap.hashCode());
		Object $variantMap = getVariantMap();
		result = result * 59 + ($variantMap == null ? 43 : $variantMap.hashCode());
		Object $effectorMap = getEffectorMap();
		result = result * 59 + ($effectorMap == null ? 43 : $effectorMap.hashCode());
		Object $effectMap = getEffectMap();
		result = result * 59 + ($effectMap == null ? 43 : $effectMap.hashCode());
		Object $persisterMap = getPersisterMap();
		result = result * 59 + ($persisterMap == null ? 43 : $persisterMap.hashCode());
		Object $persistMap = getPersistMap();
		result = result * 59 + ($persistMap == null ? 43 : $persistMap.hashCode());
		Object $readMap = getReadMap();
		result = result * 59 + ($readMap == null ? 43 : $readMap.hashCode());
		Object $collectMap = getCollectMap();
		result = result * 59 + ($collectMap == null ? 43 : $collectMap.hashCode());
		Object $readBigQueryDefMap = getReadBigQueryDefMap();
		result = result * 59 + ($readBigQueryDefMap == null ? 43 : $readBigQueryDefMap.hashCode());
		Object $readBigQueryLegacyDefMap = getReadBigQueryLegacyDefMap();
		result = result * 59 + ($readBigQueryLegacyDefMap == null ? 43 : $readBigQueryLegacyDefMap.hashCode());
		Object $writeMySQLDefMap = getWriteMySQLDefMap();
		result = result * 59 + ($writeMySQLDefMap == null ? 43 : $writeMySQLDefMap.hashCode());
		Object $exportNameSet = getExportNameSet();
		// Set hash is the sum of element hashes, so it is order-independent, just as Set.equals
		// is.
		result = result * 59 + ($exportNameSet == null ? 43 : $exportNameSet.hashCode());
		Object $importInfoMap = getImportInfoMap();
		result = result * 59 + ($importInfoMap == null ? 43 : $importInfoMap.hashCode());
		Object $importInfoTemplateMap = getImportInfoTemplateMap();
		result = result * 59 + ($importInfoTemplateMap == null ? 43 : $importInfoTemplateMap.hashCode());
		Object $importInfoList = getImportInfoList();
		// List hash depends on element order, in step with List.equals, which is order-sensitive.
		result = result * 59 + ($importInfoList == null ? 43 : $importInfoList.hashCode());
		Object $dslConfigSet = getDslConfigSet();
		result = result * 59 + ($dslConfigSet == null ? 43 : $dslConfigSet.hashCode());
		// Repeated multiplication by 59 overflows int and wraps silently. That is harmless because
		// only consistency with equals matters, but the value changes whenever any collection held
		// here is mutated, so an instance used as a HashMap key or HashSet element should not be
		// modified while stored.
		return result;
	}
}
