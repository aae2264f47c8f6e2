/*
 * Turns each persister definition in the DSL configuration into entries of a PersisterComponent.
 * For each persister it builds the attribute class tree, parses the key and detail expressions
 * into Inference objects, and assembles argument arrays for the get, put and head operations. A
 * definition with an expression that cannot be resolved yet goes into the config's
 * unknown-persister maps instead, together with the thread's parser detail. All persisters share
 * dslConfig, dslModel and one DataTypeUtils. targetMap defaults to the config's persister map and
 * can be replaced through setTargetMap before doBuild runs.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.assist.UnknownElementCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.PersisterConfig;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.PersisterDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.PersisterComponent;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.util.DataTypeUtils;

import org.apache.commons.lang.ObjectUtils;

public class PersisterBuilder extends AbstractBuilder<PersisterComponent> {

    /**
     * DslConfig
     */
    private DslConfig dslConfig;

    /**
     * DslModel
     */
    private DslModel dslModel;

    /**
     * DataTypeUtils
     */
    private DataTypeUtils utils;

    /**
     * targetMap
     */
    private Map<String, PersisterDef> targetMap;

    /**
     * @return the targetMap
     */
    public Map<String, PersisterDef> getTargetMap() {
        return this.targetMap;
    }

    /**
     * @param targetMap
     *            the targetMap to set
     */
    public void setTargetMap(Map<String, PersisterDef> targetMap) {
        // Takes effect on the next doBuild, which iterates whatever map is set at that time.
        this.targetMap = targetMap;
    }

    /**
     * コンストラクタ
     *
     * @param dslConfig
     *            DSL共通設定を含むクラス
     * @param dslModel
     *            DSLモデリング情報を管理するクラス
     */
    public PersisterBuilder(DslConfig dslConfig, DslModel dslModel) {
        this.dslConfig = dslConfig;
        this.dslModel = dslModel;
        this.utils = new DataTypeUtils(dslConfig);
        // By default the target is every persister in the shared config, and the config's map
        // object itself is iterated.
        this.targetMap = dslConfig.getPersisterMap();
    }

    /**
     * Persisters are processed in targetMap iteration order. Any parse failure other than an
     * unresolved reference aborts the whole build with a DslParserException naming the persister.
     */
    @Override
    protected PersisterComponent doBuild() {
        // 戻り値初期化
        PersisterComponent ret = new PersisterComponent();

        //persist解析
        persisterLoop:
        for (Entry<String, PersisterDef> entry : targetMap.entrySet()) {
            String name = entry.getKey();

            PersisterDef persisterDef = entry.getValue();

            // AttributeClazz対象リスト初期化
            ret.getAttributeClazzMap().put(name, Maps.<String, AttributeClazz> newHashMap());

            Map<String, AttributeAccess> attMap = persisterDef.getAttribute();

            if (ret.getAttributeClazzMap().get(name) == null) {
                throw new DslParserException("persister解析失敗、AttributeClazzが未定義：「" + name + "」");
            }
            try {
                for (Entry<String, AttributeAccess> fieldEntry : attMap.entrySet()) {
                    // A fresh AttributeClazz is registered under the attribute name first, then
                    // structLoop fills that same instance from the AttributeAccess, giving a tree
                    // keyed by persister name and then attribute name.
                    ret.getAttributeClazzMap().get(name).put(fieldEntry.getKey(), new AttributeClazz());
                    EventComponentBuilder.structLoop(fieldEntry.getValue(),
                            ret.getAttributeClazzMap().get(name).get(fieldEntry.getKey())
                            , dslConfig, utils, null);
                }
            } catch (Exception e) {
                // The message carries the whole attribute map, not just the attribute that failed.
                throw new DslParserException("persister解析失敗：「" + name + "」 詳細: 「" + ObjectUtils.toString(attMap) + "」");
            }

            PersisterConfig persisterConfig = new PersisterConfig();
            // The config is stored before keys and details are parsed. A persister that later
            // turns out unknown therefore still leaves its PersisterConfig and attribute classes
            // in the result, but gets no get, put or head operations.
            ret.getPersisterConfig().put(name, persisterConfig);

            //1、key項目解析
            if (entry.getValue().getPersistInfo() == null) {
                throw new DslParserException("「" + name + "」persistメソッド情報が定義されていません");
            }
            String str = entry.getValue().getPersistInfo().getKey();

            // Keys are split on commas without trimming, so "userId, type" yields "userId" and "
            // type". Each raw piece is both the parser input and the map key under which its
            // Inference is stored.
            String[] keys = str.split(",");

            //template取得
            Map<String, String> templateInfo = this.getTemplateInfo(persisterDef);

            for (String key : keys) {
                try {
                    ElementParserFactory parser = new ElementParserFactory(key, dslModel, dslConfig);
                    // Only key expressions receive template info; the detail parsers below get
                    // none. The value is null when the definition names no templates.
                    parser.setTemplateInfo(templateInfo);
                    parser.execute();
                    //null PersisterとしてMapに追加
                    if (parser.getInference() == null) {
                        // A null Inference means the key refers to something not yet resolved. The
                        // persister and the thread's UnknownElementCache detail are recorded, and
                        // the labelled continue abandons this persister, skipping its remaining
                        // keys, its details and its operations.
                        dslConfig.getUnknownPersisterMap().put(name, persisterDef);
                        dslConfig.getUnknownPersisterMapParserDetail().put(name,
                                UnknownElementCache.getThreadInstance().getUnknown());
                        continue persisterLoop;
                    } else {
                        persisterConfig.getKey().put(key, parser.getInference());
                    }
                } catch (Exception e) {
                    // Any exception from parsing, including a DslParserException, is rewrapped
                    // with the persister name and the offending key.
                    throw new DslParserException("persister解析失敗：「" + name + "」 詳細: 「" + key + "」");
                }
            }

            //2、詳細解析
            for (Entry<String, String> detailentry : persisterDef.getPersistInfo().getDetail().entrySet()) {

                try {
                    ElementParserFactory parser = new ElementParserFactory(detailentry.getValue(), dslModel,
                            dslConfig);

                    parser.execute();

                    //null PersisterとしてMapに追加
                    if (parser.getInference() == null) {
                        dslConfig.getUnknownPersisterMap().put(name, persisterDef);

                        dslConfig.getUnknownPersisterMapParserDetail().put(name,
                                UnknownElementCache.getThreadInstance().getUnknown());
                        continue persisterLoop;
                    } else {
                        // Each detail Inference is stored under its DSL detail key, for example
                        // lifetime.
                        persisterConfig.getDetail().put(detailentry.getKey(), parser.getInference());
                    }
                } catch (Exception e) {
                    throw new DslParserException("persister解析失敗：「" + name + "」 詳細: "
                    + detailentry.getKey() + "」 「" + ObjectUtils.toString(detailentry.getValue()) + "」");
                }
            }

            // lifetime省略の場合はnullをセット
            if (!persisterConfig.getDetail().containsKey("lifetime")) {
                // Ensures every persister that reaches this point has a lifetime detail, so the
                // argument arrays built next always include a lifetime slot.
                persisterConfig.getDetail().put("lifetime", new ConstantReference<Long>(null));
            }
            ret.getGetOperation().put(name, createGetArgs(persisterConfig, name));
            ret.getPutOperation().put(name, createPutArgs(persisterConfig, name));
            // Head uses the get layout but gets its own array instance.
            ret.getHeadOperation().put(name, createGetArgs(persisterConfig, name));

        }

        return ret;
    }

    /**
     * getメソッドの引数用のベルファンクション
     *
     * @return ベルファンクション
     * @param persisterConfig
     *            persister設定
     * @param persisterName
     *            DSLで定義されたperssiter名
     */
    private Inference<CallContext<Object>>[] createGetArgs(PersisterConfig persisterConfig, String persisterName) {
        // Element 0 is a ListReference wrapping all key Inferences in key-map iteration order,
        // followed by each detail Inference in detail-map order. With keys k1 and k2 and only
        // lifetime as a detail, the result is [ListReference[k1, k2], lifetime].
        List<Inference> temp = Lists.newArrayList();
        ListReference key = new ListReference();
        key.getList().addAll(persisterConfig.getKey().values());
        temp.add(key);
        temp.addAll(persisterConfig.getDetail().values());
        return temp.toArray(new Inference[0]);
    }

    /**
     * putメソッドの引数用のベルファンクション
     *
     * @return ベルファンクション
     * @param persisterConfig
     *            persister設定
     * @param persisterName
     *            DSLで定義されたperssiter名
     */
    private Inference<CallContext<Object>>[] createPutArgs(PersisterConfig persisterConfig, String persisterName) {
        // Same layout as createGetArgs: one ListReference of the keys, then the detail Inferences.
        List<Inference> temp = Lists.newArrayList();
        ListReference key = new ListReference();
        key.getList().addAll(persisterConfig.getKey().values());
        temp.add(key);
        temp.addAll(persisterConfig.getDetail().values());
        return temp.toArray(new Inference[0]);
    }

    /**
     * テンプレート情報を取得
     *
     * @param def
     *            PersisterDef
     * @return テンプレート名をキー、persister名を値とするMap。テンプレート名未定義の場合はnull
     */
    private Map<String, String> getTemplateInfo(PersisterDef def) {
        // Splits the comma-separated template names, trims each one, and maps every name to the
        // definition's getName() value rather than to its targetMap key. For "a, b" on definition
        // p the result is {a=p, b=p}.
        if (def.getTemplateNames() != null) {
            Map<String, String> ret = Maps.newHashMap();
            String[] templatePameters = def.getTemplateNames().split(",");
            for (String str : templatePameters) {
                ret.put(str.trim(), def.getName());
            }
            return ret;
        } else {
            return null;
        }
    }
}
