/*
 * Turns a YAML DSL document into a DslConfig, the engine's internal definition model. read loads
 * the document with SnakeYAML as a map of title keys to bodies, parses each key with a
 * TitleReader, and passes the body to one with* handler chosen by the kind of the resulting
 * TitleNode. Each handler builds one definition and stores it in the shared config field, mostly
 * under namespace + "#" + title name, so namespace must be set before read is called. Nested
 * attribute bodies become AttributeAccess trees through the recursive createAttributeMap. Because
 * config is replaced on each read call, concurrent read calls on one instance would write into the
 * same result.
 */
package jp.co.allatia.stateengine.dslreader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.dslreader.parser.title.TitleReader;
import jp.co.allatia.stateengine.dslreader.parser.title.node.AliasTitleNode;
import jp.co.allatia.stateengine.dslreader.parser.title.node.ImportTitleNode;
import jp.co.allatia.stateengine.dslreader.parser.title.node.TitleNode;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.CollectDef;
import jp.co.allatia.stateengine.model.Definition.ConditionInfo;
import jp.co.allatia.stateengine.model.Definition.DatomDef;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.EffectDef;
import jp.co.allatia.stateengine.model.Definition.EffectorDef;
import jp.co.allatia.stateengine.model.Definition.EnumDef;
import jp.co.allatia.stateengine.model.Definition.EventDatomDef;
import jp.co.allatia.stateengine.model.Definition.GetMySQLInfo;
import jp.co.allatia.stateengine.model.Definition.ImportInfo;
import jp.co.allatia.stateengine.model.Definition.PersistDef;
import jp.co.allatia.stateengine.model.Definition.PersisterDef;
import jp.co.allatia.stateengine.model.Definition.PersisterInfo;
import jp.co.allatia.stateengine.model.Definition.ReadBigQueryDef;
import jp.co.allatia.stateengine.model.Definition.ReadBigQueryInfo;
import jp.co.allatia.stateengine.model.Definition.ReadBigQueryLegacyDef;
import jp.co.allatia.stateengine.model.Definition.ReadDef;
import jp.co.allatia.stateengine.model.Definition.RuleDatomDef;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef.StateDetail;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef.StateDetail.TriggerInfo;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef.StateDetail.TriggerInfo.TransitionInfo;
import jp.co.allatia.stateengine.model.Definition.TypeDef;
import jp.co.allatia.stateengine.model.Definition.VariantDef;
import jp.co.allatia.stateengine.model.Definition.WriteMySQLDef;
import jp.co.allatia.stateengine.model.Definition.WriteMySQLInfo;
import jp.co.allatia.stateengine.util.Assert;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.FileUtils;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.yaml.snakeyaml.Yaml;

/**
 * Yaml形式のDSLファイルを読むこみ、エンジンの内部形式に変換します。
 *
 */
public class YamlReader extends DslReader {

    /**
     * One SnakeYAML instance reused by every read call; for mapping bodies the handlers below cast
     * its output to Map, and for sequences to List.
     */
    private Yaml yaml = new Yaml();

    /**
     * Result of the read call in progress: read replaces it at the start and returns it at the
     * end, and every with* handler writes into it, so the handlers are only meaningful while read
     * is running.
     */
    private DslConfig config;

    /**
     * dslのファイル
     */
    @Getter
    @Setter
    private File file;

    /**
     * dslのルートパス
     */
    @Setter
    @Getter
    private String dslRoot;

    /**
     * ファイルの名前空間を表します。
     */
    @Getter
    @Setter
    private String namespace;

    /*
     * (非 Javadoc)
     *
     * @see jp.co.allatia.stateengine.dslreader.DslReader#read(java.io.Reader)
     */
    @Override
    public DslConfig read(Reader reader) {
        // The cast in the loop below requires the document root to be a YAML mapping; a list or
        // scalar root cannot be cast to Map.
        Object object = yaml.load(reader);
        // An empty YAML document loads as null and is checked here with the given message before
        // any config is created.
        Assert.notNull(object, "input dsl is none");
        config = new DslConfig();
        ((Map<String, Object>) object).forEach((k, v) -> {
            // A new TitleReader per key, because isImport and isExport report on the key it has
            // just read.
            TitleReader titleReader = new TitleReader(namespace);
            TitleNode titleNode = titleReader.read(k);
            if (titleReader.isImport()) {
                String impFileName = (String) v;
                // A leading slash is stripped, so "/common/base.dsl" becomes "common/base.dsl"
                // before the extension check below.
                if (impFileName.startsWith("/")) {
                    impFileName = impFileName.substring(1);
                }
                // Only the .dsl extension is passed through getFileNameNoEx; a name with any other
                // extension is stored as written.
                if (FileUtils.getExtensionName(impFileName).equals(".dsl")) {
                    impFileName = FileUtils.getFileNameNoEx(impFileName);
                }

                var importInfo = new ImportInfo(impFileName, ((ImportTitleNode) titleNode).getImpStr());
                config.getImportInfoList().add(importInfo);
                // Returning ends only this key's lambda, so an import entry is never dispatched to
                // a handler and is never recorded as an export.
                return;
            }

            // Export only records the bare title name, without the namespace prefix; control falls
            // through so the exported title is still parsed by its kind handler.
            if (titleReader.isExport()) {
                config.getExportNameSet().add(titleNode.getName());
            }
            // The checks run in this order and the first match wins. A title that matches none of
            // the named kinds is a variant. For a struct variant and for a plain variant alike, a
            // body that looks like a MySQL query (isGetMysql or isGetMysqlCondition) is sent to
            // withVariantMysql instead.
            if (titleNode.isEnum()) {
                withEnum(titleNode, (Map) v);
            } else if (titleNode.isLanaguage()) {
                withLanguage(titleNode, (Map) v);
            } else if (titleNode.isType()) {
                withType(titleNode, (Map) v);
            } else if (titleNode.isDatom()) {
                withDatom(titleNode, (Map) v);
            } else if (titleNode.isPersister()) {
                withPersister(titleNode, (Map) v);
            } else if (titleNode.isPersist()) {
                // Persist, effect, read and collect titles are cast to AliasTitleNode because
                // their handlers store the alias as the definition name and the title name as
                // origalName.
                withPersist((AliasTitleNode) titleNode, (Map) v);
            } else if (titleNode.isState()) {
                withMachine(titleNode, (Map) v);
            } else if (titleNode.isRule()) {
                withRule(titleNode, (Map) v);
            } else if (titleNode.isEvent()) {
                withEvent(titleNode, (Map) v);
            } else if (titleNode.isEffect()) {
                withEffect((AliasTitleNode) titleNode, (Map) v);
            } else if (titleNode.isEffector()) {
                withEffector(titleNode, (Map) v);
            } else if (titleNode.isRead()) {
                withRead((AliasTitleNode) titleNode, (Map) v);
            } else if (titleNode.isCollect()) {
                withCollect((AliasTitleNode) titleNode, (Map) v);
            } else if (titleNode.isReadBigQuery()) {
                withReadBigQuery(titleNode, (Map) v);
            } else if (titleNode.isReadBigQueryLegacy()) {
                withReadBigQueryLegacy(titleNode, (Map) v);
            } else if (titleNode.isWriteMysql()) {
                withWriteMysql(titleNode, (Map) v);
            } else if (titleNode.isStructVariant() && (isGetMysql(v) || isGetMysqlCondition(v))) {
                withVariantMysql(titleNode, v);
            } else if (titleNode.isStructVariant()) {
                withStructVariant(titleNode, v);
            } else if (!isGetMysql(v) && !isGetMysqlCondition(v)) {
                withVariant(titleNode, v);
            } else {
                withVariantMysql(titleNode, v);
            }
        });
        return config;
    }

    /**
     * Builds a variant whose value comes from MySQL queries. The definition is registered before
     * its body is parsed. With an "else" key, each non-cache key is a condition whose map holds
     * sql and params, and string values become struct fields. Without "else", the whole body is
     * one query, and its other keys are struct fields.
     */
    private void withVariantMysql(TitleNode titleNode, Object obj) {
        VariantDef def = new VariantDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        def.setType(titleNode.getDatomKind());
        def.setTemplateNames(titleNode.getTemplateName());
        // The struct map is created only for struct variants; the string-field branches below put
        // into it.
        if (titleNode.isStructVariant()) {
            def.setStructMap(Maps.newLinkedHashMap());
        }
        def.setMySQLInfoList(Lists.newArrayList());
        config.getVariantMap().put(def.getName(), def);

        Map<String, Object> mapObj = (Map<String, Object>) obj;
        // Example: {"x > 0": {sql: q1, params: {...}}, else: {sql: q2, params: {...}}, cache: c}
        // yields two GetMySQLInfo entries with conditions "x > 0" and "else". Here "else" stays as
        // a literal condition string, unlike withVariant, which maps it to a null condition.
        if (mapObj.containsKey("else")) {
            for (Entry<String, Object> entry : mapObj.entrySet()) {
                // The cache entry is not a condition; it is read once after the loop.
                if ("cache".equals(entry.getKey())) {
                    continue;
                }
                // A string value in conditional form is a struct field, not a query branch.
                if (entry.getValue() instanceof String) {
                    def.getStructMap().put(entry.getKey(),
                                           new AttributeAccess(entry.getKey(), entry.getValue().toString()));
                    continue;
                }
                Map<String, Object> detail = (Map<String, Object>) entry.getValue();
                var info = new GetMySQLInfo();
                info.setCondition(entry.getKey());
                for (Entry<String, Object> detailEntry : detail.entrySet()) {
                    // Keys other than sql and params inside a branch are ignored.
                    if (detailEntry.getKey().equals("sql")) {
                        info.setSql(detailEntry.getValue().toString());
                    } else if (detailEntry.getKey().equals("params")) {
                        info.setParams((Map<String, String>) detailEntry.getValue());
                    }
                }
                def.getMySQLInfoList().add(info);

            }

        } else {
            // Single-query form: one GetMySQLInfo whose condition is never set.
            var info = new GetMySQLInfo();
            for (Entry<String, Object> detailEntry : mapObj.entrySet()) {
                if ("cache".equals(detailEntry.getKey())) {
                    continue;
                }
                if (detailEntry.getKey().equals("sql")) {
                    info.setSql(detailEntry.getValue().toString());
                } else if (detailEntry.getKey().equals("params")) {
                    info.setParams((Map<String, String>) detailEntry.getValue());
                } else {
                    def.getStructMap().put(detailEntry.getKey(),
                                           new AttributeAccess(detailEntry.getKey(), detailEntry.getValue().toString()));
                }
            }
            def.getMySQLInfoList().add(info);
        }
        // commons-lang ObjectUtils.toString turns a missing cache entry into an empty string
        // rather than null.
        def.setCacheInfo(ObjectUtils.toString(mapObj.get("cache")));
        // The list can only be empty in the "else" form, when every non-cache value is a string; a
        // struct variant then has no query and is rejected.
        if (titleNode.isStructVariant() && def.getMySQLInfoList().isEmpty()) {
            throw new DslParserException("フィールド項目が未定義です。「" + def.getName() + "」");
        }

    }

    /**
     * True only for a map body with both sql and params at the top level; any non-map body is
     * false.
     */
    private boolean isGetMysql(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) v;
            if (map.containsKey("sql") && map.containsKey("params")) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Only the else branch is inspected: true when "else" holds a map with both sql and params,
     * whatever the other condition branches contain.
     */
    private boolean isGetMysqlCondition(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) v;
            if (map.containsKey("else") && map.get("else") instanceof Map) {
                Map<String, Object> elseMap = (Map<String, Object>) map.get("else");
                if (elseMap.containsKey("sql") && elseMap.containsKey("params")) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same two layouts as withVariantMysql, for writes. A key starting with "watch(" sets the
     * event relation to the text inside its brackets. In the "else" form, every other key is a
     * condition whose value must be a map, and "else" is kept as a literal condition. In the
     * single form, keys other than sql, params and watch are ignored.
     */
    private void withWriteMysql(TitleNode titleNode, Map<String, Object> map) {
        WriteMySQLDef def = new WriteMySQLDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        if (map.containsKey("else")) {
            map.forEach((k, v) -> {
                if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else {
                    Map<String, Object> detail = (Map<String, Object>) v;
                    var info = new WriteMySQLInfo();
                    info.setCondition(k);
                    // The info is added before its fields are filled; the list holds the same
                    // object, so the later setters still reach it.
                    def.getMySQLInfoList().add(info);
                    for (Entry<String, Object> entry : detail.entrySet()) {
                        if (entry.getKey().equals("sql")) {
                            info.setSql(entry.getValue().toString());
                        } else if (entry.getKey().equals("params")) {
                            info.setParams((Map<String, String>) entry.getValue());
                        }
                    }
                }
            });
        } else {
            var info = new WriteMySQLInfo();
            map.forEach((k, v) -> {
                if (k.equals("sql")) {
                    info.setSql(v.toString());
                } else if (k.equals("params")) {
                    info.setParams((Map<String, String>) v);
                } else if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                }
            });
            // The single form always adds exactly one info, even when sql or params are absent.
            def.getMySQLInfoList().add(info);
        }

        config.getWriteMySQLDefMap().put(def.getName(), def);
    }

    /**
     * Read-side counterpart of withWriteMysql with an extra "select" key, whose map is stored as
     * the select items in both layouts. In the "else" form, select and watch are excluded from the
     * condition branches.
     */
    private void withReadBigQuery(TitleNode titleNode, Map<String, Object> map) {
        ReadBigQueryDef def = new ReadBigQueryDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        if (map.containsKey("else")) {
            //else if
            map.forEach((k, v) -> {
                if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else if (k.equals("select")) {
                    def.setSelectItem((Map<String, String>) v);
                } else {
                    Map<String, Object> detail = (Map<String, Object>) v;
                    var info = new ReadBigQueryInfo();
                    info.setCondition(k);
                    def.getReadBigQueryInfoList().add(info);
                    for (Entry<String, Object> entry : detail.entrySet()) {
                        if (entry.getKey().equals("sql")) {
                            info.setSql(entry.getValue().toString());
                        } else if (entry.getKey().equals("params")) {
                            info.setParams((Map<String, String>) entry.getValue());
                        }
                    }
                }
            });
        } else {
            //singal
            var info = new ReadBigQueryInfo();
            map.forEach((k, v) -> {
                if (k.equals("sql")) {
                    info.setSql(v.toString());
                } else if (k.equals("params")) {
                    info.setParams((Map<String, String>) v);
                } else if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else if (k.equals("select")) {
                    def.setSelectItem((Map<String, String>) v);
                }
            });
            def.getReadBigQueryInfoList().add(info);
        }

        config.getReadBigQueryDefMap().put(def.getName(), def);

    }

    /**
     * Parses exactly like withReadBigQuery but fills a ReadBigQueryLegacyDef and stores it in the
     * legacy map; a change to the DSL format for one usually needs the same change in the other.
     */
    private void withReadBigQueryLegacy(TitleNode titleNode, Map<String, Object> map) {
        ReadBigQueryLegacyDef def = new ReadBigQueryLegacyDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        if (map.containsKey("else")) {
            //else if
            map.forEach((k, v) -> {
                if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else if (k.equals("select")) {
                    def.setSelectItem((Map<String, String>) v);
                } else {
                    Map<String, Object> detail = (Map<String, Object>) v;
                    var info = new ReadBigQueryInfo();
                    info.setCondition(k);
                    def.getReadBigQueryInfoList().add(info);
                    for (Entry<String, Object> entry : detail.entrySet()) {
                        if (entry.getKey().equals("sql")) {
                            info.setSql(entry.getValue().toString());
                        } else if (entry.getKey().equals("params")) {
                            info.setParams((Map<String, String>) entry.getValue());
                        }
                    }
                }
            });
        } else {
            //singal
            var info = new ReadBigQueryInfo();
            map.forEach((k, v) -> {
                if (k.equals("sql")) {
                    info.setSql(v.toString());
                } else if (k.equals("params")) {
                    info.setParams((Map<String, String>) v);
                } else if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else if (k.equals("select")) {
                    def.setSelectItem((Map<String, String>) v);
                }
            });
            def.getReadBigQueryInfoList().add(info);
        }

        config.getReadBigQueryLegacyDefMap().put(def.getName(), def);

    }

    /**
     * Keys with a null value are directives. A "watch(...)" key sets the event relation, and any
     * other such key is taken as method text with spaces outside quotes removed. When several
     * method keys appear, the last one processed is kept. Map, string and list values become
     * AttributeAccess entries typed "map", the string itself, or "list".
     */
    private void withRead(AliasTitleNode titleNode, Map<String, Object> map) {
        ReadDef def = new ReadDef();
        def.setName(getNamespace() + "#" + titleNode.getAliasName());
        def.setOrigalName(titleNode.getName());
        def.setTemplateNames(titleNode.getTemplateName());
        def.setAttribute(Maps.newLinkedHashMap());
        map.forEach((k, v) -> {
            if (v == null) {
                if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else {
                    def.setMethodInfo(DslParserUtils.deleteSpaceWithoutQuote(k));
                }
            } else if (v instanceof Map) {
                def.getAttribute().put(k, new AttributeAccess(k, "map"));
                createAttributeMap(v, def.getAttribute().get(k));
            } else if (v instanceof String) {
                def.getAttribute().put(k, new AttributeAccess(k, (String) v));
            } else {
                // Every value that is not null, a Map or a String reaches this cast, so such
                // values are expected to be lists here.
                List<Object> list = (List<Object>) v;
                def.getAttribute().put(k, new AttributeAccess(k, "list"));
                for (Object obj : list) {
                    createAttributeMap(obj, def.getAttribute().get(k));
                }
            }
        });
        config.getReadMap().put(def.getName(), def);
    }

    /**
     * Keys are matched by prefix, so "keys" would also match the "key" branch. Null-valued keys
     * other than watch(...) are ignored, as are valued keys that start with neither prefix.
     */
    private void withCollect(AliasTitleNode titleNode, Map<String, Object> map) {
        CollectDef def = new CollectDef();
        def.setName(getNamespace() + "#" + titleNode.getAliasName());
        def.setOrigalName(titleNode.getName());
        def.setTemplateNames(titleNode.getTemplateName());
        map.forEach((k, v) -> {
            if (v == null) {
                if (k.startsWith("watch(")) {
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                }
            } else if (k.startsWith("key")) {
                def.setKey((Map<String, Object>) v);
            } else if (k.startsWith("value")) {
                def.setValue((Map<String, Object>) v);
            }
        });
        config.getCollectMap().put(def.getName(), def);

    }

    /**
     * Describes where to persist. The one "persist(...)" key gives the PersisterInfo argument from
     * its bracket text, and its optional map body is copied with each value turned to a string.
     * Any other key is an attribute, and a watch key is rejected because a persister cannot be
     * bound to an event. Values that are not a Map, String or List add no attribute.
     */
    private void withPersister(TitleNode titleNode, Map<String, Object> map) {
        PersisterDef def = new PersisterDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        def.setAttribute(Maps.newLinkedHashMap());
        def.setTemplateNames(titleNode.getTemplateName());
        map.forEach((k, v) -> {
            if (k.startsWith("persist(")) {
                // Spaces outside quotes are removed first, so "persist( db )" and "persist(db)"
                // give the same bracket text.
                k = DslParserUtils.deleteSpaceWithoutQuote(k);
                var persistInfo = new PersisterInfo(DslParserUtils.getStrInBrackets(k));
                def.setPersistInfo(persistInfo);
                if (v != null) {
                    for (Entry<String, Object> entry : ((Map<String, Object>) v).entrySet()) {
                        persistInfo.getDetail().put(entry.getKey(), entry.getValue().toString());
                    }

                }
            } else {
                if (k.trim().startsWith("watch(")) {
                    throw new DslParserException("persisterにwatchを書けないです。「" + def.getName() + "」");
                }
                if (v instanceof Map) {
                    def.getAttribute().put(k, new AttributeAccess(k, "map"));
                    createAttributeMap(v, def.getAttribute().get(k));
                } else if (v instanceof String) {
                    def.getAttribute().put(k, new AttributeAccess(k, (String) v));
                } else if (v instanceof List) {
                    List<Object> list = (List<Object>) v;
                    def.getAttribute().put(k, new AttributeAccess(k, "list"));
                    for (Object obj : list) {
                        createAttributeMap(obj, def.getAttribute().get(k));
                    }
                }
            }

        });
        config.getPersisterMap().put(def.getName(), def);
    }

    /**
     * A watch(...) key with a null value sets the event relation, and a second one is rejected.
     * Every other entry, a null value included, is stored as its raw YAML object without
     * AttributeAccess conversion. A watch(...) key that has a value is therefore kept as a plain
     * attribute.
     */
    private void withPersist(AliasTitleNode titleNode, Map<String, Object> map) {
        PersistDef def = new PersistDef();
        def.setName(getNamespace() + "#" + titleNode.getAliasName());
        def.setOrigalName(titleNode.getName());
        def.setAttribute(Maps.newLinkedHashMap());
        map.forEach((k, v) -> {
            if (v == null) {
                if (k.startsWith("watch(")) {
                    if (def.getEventRealation() != null) {
                        throw new DslParserException("watch文重複定義しています。「" + def.getName() + "」");
                    }
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else {
                    def.getAttribute().put(k, v);
                }
            } else {
                def.getAttribute().put(k, v);
            }
        });
        config.getPersistMap().put(def.getName(), def);

    }

    /**
     * Parsed like withPersist. A name already present in the effect map is rejected, so duplicate
     * effect names are detected only within one read call and namespace. The check runs after the
     * body is parsed, so a duplicate watch error in the body is reported first.
     */
    private void withEffect(AliasTitleNode titleNode, Map<String, Object> map) {
        EffectDef def = new EffectDef();
        def.setName(getNamespace() + "#" + titleNode.getAliasName());
        def.setOrigalName(titleNode.getName());
        def.setAttribute(Maps.newLinkedHashMap());

        map.forEach((k, v) -> {
            if (v == null) {
                if (k.startsWith("watch(")) {
                    if (def.getEventRealation() != null) {
                        throw new DslParserException("watch文重複定義しています。「" + def.getName() + "」");
                    }
                    def.setEventRealation(DslParserUtils.getStrInBrackets(k));
                } else {
                    def.getAttribute().put(k, v);
                }
            } else {
                def.getAttribute().put(k, v);
            }
        });

        if (config.getEffectMap().containsKey(def.getName())) {
            throw new DslParserException("同じ名前のeffectが既に存在しています。「" + def.getName() + "」");
        }

        config.getEffectMap().put(def.getName(), def);

    }

    /**
     * A title with an empty body loads as null and still yields a registered effector with an
     * empty attribute map.
     */
    private void withEffector(TitleNode titleNode, Map<String, Object> map) {
        EffectorDef def = new EffectorDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        def.setAttribute(Maps.newLinkedHashMap());
        if (map == null) {
            config.getEffectorMap().put(def.getName(), def);
            return;
        }
        map.forEach((k, v) -> {
            if (v instanceof Map) {
                def.getAttribute().put(k, new AttributeAccess(k, "map"));
                createAttributeMap(v, def.getAttribute().get(k));
            } else if (v instanceof String) {
                def.getAttribute().put(k, new AttributeAccess(k, (String) v));
            } else if (v instanceof List) {
                List<Object> list = (List<Object>) v;
                def.getAttribute().put(k, new AttributeAccess(k, "list"));
                for (Object obj : list) {
                    createAttributeMap(obj, def.getAttribute().get(k));
                }
            }
        });
        config.getEffectorMap().put(def.getName(), def);
    }

    /**
     * Entries are copied as strings straight into the shared language map without a namespace
     * prefix, so a later title with the same key replaces an earlier value.
     */
    private void withLanguage(TitleNode titleNode, Map<String, Object> map) {
        map.forEach((k, v) -> {
            config.getLanguageDef().put(k, v.toString());
        });
    }

    /**
     * The event is registered before its body is read, so a title with no body still defines an
     * event with no attributes.
     */
    private void withEvent(TitleNode titleNode, Map<String, Object> map) {
        EventDatomDef def = new EventDatomDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        config.getEventMap().put(def.getName(), def);
        if (map != null) {
            map.forEach((k, v) -> {
                if (v instanceof Map) {
                    def.getAttribute().put(k, new AttributeAccess(k, "map"));
                    createAttributeMap(v, def.getAttribute().get(k));
                } else if (v instanceof String) {
                    def.getAttribute().put(k, new AttributeAccess(k, (String) v));
                } else if (v instanceof List) {
                    List<Object> list = (List<Object>) v;
                    def.getAttribute().put(k, new AttributeAccess(k, "list"));
                    for (Object obj : list) {
                        createAttributeMap(obj, def.getAttribute().get(k));
                    }
                }
            });
        }
    }

    /**
     * Produces one of three variant forms. A null body gives a bare definition. A scalar, a list,
     * or a map with no "else", no null values and no bracketed key is stored unchanged as
     * valueInfo. Anything else is split into conditions and a method. Example: {"a > 1": 10, else:
     * 0} gives conditions ("a > 1", 10) and (null, 0).
     */
    private void withVariant(TitleNode titleNode, Object obj) {
        VariantDef def = new VariantDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        def.setType(titleNode.getDatomKind());
        def.setTemplateNames(titleNode.getTemplateName());
        config.getVariantMap().put(def.getName(), def);
        if (obj == null) {
            return;
        }

        if (obj instanceof Map) {
            Map<String, Object> mapObj = (Map<String, Object>) obj;
            boolean methodVariant = false;
            //内部method check
            for (Entry<String, Object> entry : mapObj.entrySet()) {
                // A bracketed key marks a method call only when there is no "else"; with "else",
                // bracketed keys are ordinary conditions. The loop stops at the first such key.
                if (DslParserUtils.isWithBrackets(entry.getKey())) {
                    if (!mapObj.containsKey("else")) {
                        methodVariant = true;
                        break;
                    }
                }
            }

            // A null value also forces the split path, so {getX: null} gives methodInfo "getX"
            // rather than a constant map value.
            if (!mapObj.containsKey("else") && !mapObj.containsValue(null) && !methodVariant) {
                def.setValueInfo(obj);
                return;
            }

            mapObj.forEach((k, v) -> {
                // A key becomes a condition when its value is non-null and it is not a method
                // call. Null-valued keys fall to the method branch even when "else" is present.
                if (v != null && (!DslParserUtils.isWithBrackets(k) || mapObj.containsKey("else"))) {
                    if (def.getCondition() == null) {
                        def.setCondition(Lists.newArrayList());
                    }
                    // 予約語デフォルトを対応
                    if ("else".equals(k)) {
                        def.getCondition().add(new ConditionInfo(null, v));
                    } else {
                        def.getCondition().add(new ConditionInfo(k, v));
                    }

                } else {
                    //内部method key=method v=cache info
                    def.setMethodInfo(DslParserUtils.deleteSpaceWithoutQuote(k));
                    // cache info add
                    if (v instanceof Map) {
                        Map<String, Object> vmap = (Map<String, Object>) v;
                        def.setCacheInfo(ObjectUtils.toString(vmap.get("cache")));
                    }
                }
            });
        } else {
            def.setValueInfo(obj);
        }

    }

    /**
     * Each non-null, non-bracketed key becomes a struct field. A map gives an AttributeAccess with
     * a null type, which createAttributeMap turns into "map", a string gives a typed field, and a
     * list gives a "list" field. A null-valued or bracketed key is the method that supplies the
     * value, with an optional cache entry. A body that is not a map gives a struct variant with no
     * fields.
     */
    private void withStructVariant(TitleNode titleNode, Object obj) {

        VariantDef def = new VariantDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        def.setType(titleNode.getDatomKind());
        def.setStructMap(Maps.newLinkedHashMap());
        def.setTemplateNames(titleNode.getTemplateName());
        config.getVariantMap().put(def.getName(), def);
        if (obj instanceof Map) {
            ((Map<String, Object>) obj).forEach((k, v) -> {
                if (v != null && !DslParserUtils.isWithBrackets(k)) {
                    if (v instanceof Map) {
                        def.getStructMap().put(k, new AttributeAccess(k, null));
                        createAttributeMap(v, def.getStructMap().get(k));
                    } else if (v instanceof String) {
                        def.getStructMap().put(k, new AttributeAccess(k, (String) v));
                    } else if (v instanceof List) {
                        List<Object> list = (List<Object>) v;
                        for (Object obja : list) {
                            def.getStructMap().put(k, new AttributeAccess(k, "list"));
                            createAttributeMap(obja, def.getStructMap().get(k));
                        }
                    }
                } else {
                    def.setMethodInfo(DslParserUtils.deleteSpaceWithoutQuote(k));
                    // cache info add
                    if (v instanceof Map) {
                        Map<String, Object> vmap = (Map<String, Object>) v;
                        def.setCacheInfo(ObjectUtils.toString(vmap.get("cache")));
                    }
                }
            });
        }
    }

    /**
     * Member map is keyed by each value's text and maps back to its YAML key, so {RED: 1, BLUE: 2}
     * gives {"1" → RED, "2" → BLUE}, while {A: 1, B: 1} is rejected as a duplicate value. Keys are
     * typed Object because YAML keys need not be strings.
     */
    private void withEnum(TitleNode titleNode, Map<Object, Object> map) {
        EnumDef def = new EnumDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        config.getEnumDefMap().put(def.getName(), def);
        map.forEach((k, v) -> {
            if (config.getEnumDefMap().get(def.getName()).getMember().containsKey(v.toString())) {
                throw new DslParserException("Enumバリュー重複定義しています。Enum名前：「" + def.getName() + "」重複値：「" + v.toString()
                        + "」");
            }
            config.getEnumDefMap().get(def.getName()).getMember().put(v.toString(), k);
        });

    }

    /**
     * The type is registered before the null-body check. Map values start with a null type so
     * createAttributeMap marks them "map". String values become typed fields, lists become "list",
     * and other scalars such as numbers add no entry.
     */
    private void withType(TitleNode titleNode, Map<String, Object> map) {
        TypeDef def = new TypeDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        config.getTypeDefMap().put(def.getName(), def);
        Assert.notNull(map, "type detail 未定義");
        map.forEach((k, v) -> {
            if (v instanceof Map) {
                def.getDetail().put(k, new AttributeAccess(k, null));
                createAttributeMap(v, def.getDetail().get(k));
            } else if (v instanceof String) {
                def.getDetail().put(k, new AttributeAccess(k, (String) v));
            } else if (v instanceof List) {
                List<Object> list = (List<Object>) v;
                def.getDetail().put(k, new AttributeAccess(k, "list"));
                for (Object obj : list) {
                    createAttributeMap(obj, def.getDetail().get(k));
                }
            }
        });

    }

    /**
     * A null-valued key is a method signature "name(fields)". It must contain "(", because that
     * index ends the substring. A multimap holds them, so one method name can keep several field
     * lists. The "state" key is the persisted state rather than an attribute.
     */
    private void withDatom(TitleNode titleNode, Map<String, Object> map) {
        DatomDef def = new DatomDef();
        def.setName(getNamespace() + "#" + titleNode.getName());
        config.getDatomMap().put(def.getName(), def);
        def.setAttribute(Maps.newLinkedHashMap());
        def.setMethodDefiInfo(ArrayListMultimap.create());
        map.forEach((k, v) -> {
            if (v == null) {
                //method 定義情報
                String methodName = k.substring(0, k.indexOf("("));
                String fields = DslParserUtils.getStrInBrackets(k);
                def.getMethodDefineInfo().put(methodName, fields);
            } else if (k.equals("state")) {
                def.setPersistState((String) v);
            } else if (v instanceof Map) {
                def.getAttribute().put(k, new AttributeAccess(k, null));
                createAttributeMap(v, def.getAttribute().get(k));
            } else if (v instanceof String) {
                def.getAttribute().put(k, new AttributeAccess(k, (String) v));
            } else if (v instanceof List) {
                List<Object> list = (List<Object>) v;
                def.getAttribute().put(k, new AttributeAccess(k, "list"));
                for (Object obj : list) {
                    createAttributeMap(obj, def.getAttribute().get(k));
                }
            }
        });
        // Every datom ends up with an "id" attribute; when the DSL does not declare one, it is
        // added with a null type.
        if (!def.getAttribute().containsKey("id")) {
            def.getAttribute().put("id", new AttributeAccess("id", null));
        }

    }

    /**
     * Fills attributeAccess from a YAML value and returns it so callers can nest the result. A map
     * gets a new child map, with each child built recursively from a fresh untyped node, and the
     * type becomes "map" only if none is set, so a caller's "list" type is kept. A list sets
     * "list" and recurses on each element into the same node.
     */
    private AttributeAccess createAttributeMap(Object value, AttributeAccess attributeAccess) {
        if (value instanceof Map) {
            // Child maps are HashMaps, so nested field order is not kept, unlike the
            // LinkedHashMaps used for top-level attributes.
            Map<String, AttributeAccess> map = Maps.newHashMap();
            attributeAccess.setAttributeAccess(map);
            Map<String, Object> lvalue = (Map<String, Object>) value;
            lvalue.forEach((k, v) -> {
                map.put(k, createAttributeMap(v, new AttributeAccess(k, null)));
            });
            if (StringUtils.isEmpty(attributeAccess.getType())) {
                attributeAccess.setType("map");
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            attributeAccess.setType("list");
            for (Object obj : list) {
                createAttributeMap(obj, attributeAccess);
            }
        } else if ("list".equals(attributeAccess.getType())) {
            Map<String, AttributeAccess> map = Maps.newHashMap();
            attributeAccess.setAttributeAccess(map);
            map.put(null, new AttributeAccess(null, value.toString()));
        } else {
            // Any other scalar is the field's type name, so {name: string} gives the child "name"
            // the type "string".
            attributeAccess.setType(value.toString());
        }
        return attributeAccess;
    }

    /**
     * The "default" key sets the default value text, and a null default becomes "false". One
     * watch(...) key binds the rule to an event. Every other key is a condition, and a null value
     * means the condition yields "true". Example: {"x > 1": null} gives condition ("x > 1",
     * "true") with default false.
     */
    private void withRule(TitleNode titleNode, Map<String, Object> map) {
        RuleDatomDef rule = new RuleDatomDef();
        rule.setName(getNamespace() + "#" + titleNode.getName());
        rule.setCondition(Lists.newArrayList());
        config.getRuleMap().put(rule.getName(), rule);
        map.forEach((k, v) -> {
            if (k.equals("default")) {
                rule.setDefaultValue(ObjectUtils.defaultIfNull(v, false).toString());
            } else if (k.startsWith("watch(")) {
                if (rule.getEventRealation() != null) {
                    throw new DslParserException("watch文重複定義しています。「" + rule.getName() + "」");
                }
                rule.setEventRealation(DslParserUtils.getStrInBrackets(k));
            } else {
                rule.getCondition().add(new ConditionInfo(k, ObjectUtils.defaultIfNull(v, "true")));
            }
            // Once any entry has a value and no default has been set, the default becomes the
            // ObjectUtils.NULL marker. A later "default" key still replaces it, because
            // setDefaultValue is unconditional.
            if (v != null && rule.getDefaultValue() == null) {
                rule.setDefaultValue(ObjectUtils.NULL);
            }

        });
        // A default is still unset only when no entry had a value, so a rule made only of bare
        // conditions and watch keys defaults to false.
        if (rule.getDefaultValue() == null) {
            rule.setDefaultValue(false);
        }

    }

    /**
     * Builds a state machine. A watch(...) key maps the word before the bracket to the bracket
     * text, and a second watch key is rejected because the map is then non-empty. A persist(...)
     * key is handled as in withPersister. Every other key is a state whose body must be a map or
     * null.
     */
    private void withMachine(TitleNode titleNode, Map<String, Object> map) {
        StateDatomDef def = new StateDatomDef();
        def.setMachineName(getNamespace() + "#" + titleNode.getName());
        config.getStateMap().put(def.getMachineName(), def);
        Assert.notNull(map, "state detail 未定義");
        map.forEach((k, v) -> {
            if (k.startsWith("watch(")) {
                if (MapUtils.isNotEmpty(def.getEventRealation())) {
                    throw new DslParserException("watch文重複定義しています。「" + def.getMachineName() + "」");
                }
                def.getEventRealation().put(k.substring(0, k.indexOf("(")), DslParserUtils.getStrInBrackets(k));
            } else if (k.startsWith("persist(")) {
                k = DslParserUtils.deleteSpaceWithoutQuote(k);
                var persistInfo = new PersisterInfo(DslParserUtils.getStrInBrackets(k));
                def.setPersistInfo(persistInfo);
                if (v != null) {
                    for (Entry<String, Object> entry : ((Map<String, Object>) v).entrySet()) {
                        persistInfo.getDetail().put(entry.getKey(), entry.getValue().toString());
                    }

                }
            } else {
                withState(k, (Map<String, Object>) v, def);
            }
        });

    }

    /**
     * The state is registered before its body is read, so a null body leaves a state with no
     * triggers. A later state with the same id replaces the earlier one.
     */
    private void withState(String stateId, Map<String, Object> map, StateDatomDef stateDatomDef) {
        StateDetail detail = stateDatomDef.new StateDetail();
        stateDatomDef.getStates().put(stateId, detail);
        detail.setStateName(stateId);
        if (map == null) {
            return;
        }

        map.forEach((k, v) -> {
            TriggerInfo trigg = detail.new TriggerInfo();
            // Form "connected(sub) done": the trigger name is the second space-separated word, and
            // the connected name is the bracket text of the first word or, failing that, the
            // trigger name. "connected(sub) done" gives ("done", "sub") and "connected done" gives
            // ("done", "done"). The key must contain a space.
            if (k.startsWith("connected")) {
                trigg.setTriggerName(k.split(" ")[1]);
                String connectedName = null;
                var conStr = k.split(" ")[0];
                if (conStr.indexOf("(") >= 0 && conStr.indexOf(")") >= 0) {
                    // Indexes taken from k match those in conStr because conStr is the leading
                    // part of k, which holds the first "(" and ")".
                    connectedName = conStr.substring(k.indexOf("(") + 1, k.indexOf(")"));
                }

                if (StringUtils.isNotEmpty(connectedName)) {
                    trigg.setConnectedName(connectedName);

                } else {
                    trigg.setConnectedName(trigg.getTriggerName());
                }
                detail.getTriggers().put(trigg.getTriggerName(), trigg);
            } else if (k.startsWith("composite")) {
                // A composite key names a sub-machine instead of a trigger, so it returns before
                // any transitions are built.
                detail.setSubMachineId(v.toString());
                return;
            } else {
                trigg.setTriggerName(k);
                // Triggers are keyed by name, so a repeated trigger name replaces the earlier
                // TriggerInfo.
                detail.getTriggers().put(k, trigg);
            }
            withStateDetail(k, v, trigg);
        });

    }

    /**
     * A map body gives one transition per condition key, and "else" leaves the condition unset,
     * meaning the default: {"x > 0": A, else: B} gives ("x > 0" → A) and (unset → B). A scalar
     * body gives one transition with an empty condition. A null body fails the check and names the
     * trigger key.
     */
    private void withStateDetail(String key, Object obj, TriggerInfo trigg) {
        if (obj instanceof Map) {
            ((Map<String, Object>) obj).forEach((k, v) -> {
                TransitionInfo transitionInfo1 = trigg.new TransitionInfo();
                // 予約語デフォルトを対応
                if (!"else".equals(k)) {
                    transitionInfo1.setCondition(k);
                }

                transitionInfo1.setTargetStateName(v.toString());
                trigg.getTrans().add(transitionInfo1);
            });
        } else {
            Assert.notNull(obj, "該当トリガー " + key + "  の遷移先未設定");
            var transitionInfo = trigg.new TransitionInfo();
            transitionInfo.setCondition("");
            transitionInfo.setTargetStateName(obj.toString());
            trigg.getTrans().add(transitionInfo);
        }
    }

}
