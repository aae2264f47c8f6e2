/*
 * Turns a list of YAML DSL files plus language.conf into one DslModel. Each file is parsed into a
 * DslConfig keyed by a namespace taken from its path below dslRoot, and its import declarations
 * are resolved into per-config name maps. Each namespace is then compiled by a fixed chain of
 * component builders whose results are merged into the shared dslModel. Unresolved elements are
 * tracked in the config's unknown maps, which hasUnknownInference retries and prunes, and doBuild
 * repeats compilation in phases, with at most 200 extra passes, until every namespace is finished.
 * Templates are built and DslModelCheck runs only after that.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.builders.check.DslConfigCheck;
import jp.co.allatia.stateengine.builders.check.DslModelCheck;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.dslreader.YamlReader;
import jp.co.allatia.stateengine.dslreader.parser.title.TitleReader;
import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.config.MutableStateEngineConfig;
import jp.co.allatia.stateengine.engine.config.PersisterConfig;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.Definition.ImportInfo;
import jp.co.allatia.stateengine.model.Definition.LanguageDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Effector;
import jp.co.allatia.stateengine.model.datom.ReadBigQuery;
import jp.co.allatia.stateengine.model.datom.Rule;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.model.datom.collect.Collect;
import jp.co.allatia.stateengine.model.datom.read.CursorRead;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLCloud;
import jp.co.allatia.stateengine.model.parserResult.CollectComponent;
import jp.co.allatia.stateengine.model.parserResult.DatomComponent;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.EffectComponent;
import jp.co.allatia.stateengine.model.parserResult.EffectorComponent;
import jp.co.allatia.stateengine.model.parserResult.EventComponent;
import jp.co.allatia.stateengine.model.parserResult.PersistComponent;
import jp.co.allatia.stateengine.model.parserResult.PersisterComponent;
import jp.co.allatia.stateengine.model.parserResult.ReadBigQueryComponent;
import jp.co.allatia.stateengine.model.parserResult.ReadComponent;
import jp.co.allatia.stateengine.model.parserResult.RuleComponent;
import jp.co.allatia.stateengine.model.parserResult.StateEngineComponent;
import jp.co.allatia.stateengine.model.parserResult.TemplateComponent;
import jp.co.allatia.stateengine.model.parserResult.VariantComponent;
import jp.co.allatia.stateengine.model.parserResult.WriteMySQLComponent;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.ParserPropertiesUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * DSLモデルを構築する基本実装クラス.
 *
 */
public class DslModelBuilder extends AbstractBuilder<DslModel> {
    /**
     * ログ
     */
    private static final Logger log = LoggerFactory.getLogger(DslModelBuilder.class);
    //DslReaderを生成。解析に必要な共通設定
    private YamlReader r = new YamlReader();
    /**
     * DSLのファイル
     */
    private List<File> files;
    /**
     * DSLモデル
     */
    private DslModel dslModel = new DslModel();
    /**
     * Datomクラスの情報を保持するマップ
     */
    private Map<String, Class<?>> datomClazzMap;
    /**
     * while loopの数
     */
    private int loopCount;
    /**
     * dslConfigSet
     */
    private DslConfigSet dslConfigSet = new DslConfigSet();
    /**
     * 環境変数に設定した設定ファイル場所
     */
    public static String confPath = System.getenv().get("CONF");
    /**
     * dslFileNameRoot これにより、namespace名を作成する
     */
    private String dslRoot;

    /**
     * コンストラクタ.
     *
     * @param files DSLの物理ファイル
     */
    public DslModelBuilder(List<File> files, String dslRoot) {
        // Only stores the arguments; nothing is read until doBuild. dslRoot must be a directory
        // prefix of every file's absolute path, because getNamespaceFromFileName cuts the path
        // after dslRoot plus the separator; if that prefix is absent, substringAfterLast returns
        // an empty string and the namespace comes out empty.
        this.files = files;
        this.dslRoot = dslRoot;
    }

    //Getter

    public DslConfigSet getDslConfigSet() {
        // Returns the set made by the latest createDslConfigSet call inside doBuild; before
        // doBuild has run it is the empty set created with the instance.
        return dslConfigSet;
    }

    /**
     * 物理ファイル名前を取得
     *
     * @param absolutePath 物理パス
     * @return 物理ファイル名前
     */
    public static String getNamespaceFromFileName(String absolutePath, String dslRoot) {
        // Keeps what follows the last occurrence of dslRoot plus the separator, drops the part
        // from the last ".dsl" on, and turns separators into "/". Example:
        // "/work/dsl/order/item.dsl" with dslRoot "/work/dsl" gives "order/item.dsl", then
        // "order/item". The separator is given to replaceAll with a leading backslash so that it
        // is matched literally, which lets a Windows backslash be replaced as well. A name without
        // ".dsl" is kept whole, because substringBeforeLast returns its input when the marker is
        // absent.
        return StringUtils
            .substringBeforeLast(StringUtils.substringAfterLast(absolutePath, (dslRoot + File.separator)), ".dsl").replaceAll("\\"
                + File.separator, "/");
    }

    /**
     * DslConfigSetを生成する
     *
     * @return DslConfigSet
     */
    protected DslConfigSet createDslConfigSet(boolean isReplacedQuote) {
        // A new set is built on each call, so doBuild's second call replaces the result of the
        // first instead of adding to it; dslRoot is recorded on the set for later use.
        DslConfigSet dslConfigSet = new DslConfigSet();
        dslConfigSet.setDslRoot(dslRoot);
        for (File file : files) {
            String namespace = getNamespaceFromFileName(file.getAbsolutePath(), this.dslRoot);
            // The single YamlReader r is shared by every read in this class, so its file, root and
            // namespace are set again on each iteration before read is called.
            r.setFile(file);
            r.setDslRoot(dslRoot);
            r.setNamespace(namespace);
            DslConfig dslConfig = null;
            try {
                // isReplacedQuote chooses the input text: true parses the string returned by
                // DslStringUtils.letterReplace for the file, and false parses the raw file decoded
                // as UTF-8. doBuild uses the raw form only for DslConfigCheck and the replaced
                // form for compiling.
                if (isReplacedQuote) {
                    //引用文字列内特殊文字を置換
                    dslConfig = r.read(new StringReader(DslStringUtils.letterReplace(file)));
                } else {
                    dslConfig = r.read(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"));
                }

            } catch (YAMLException e) {
                // A YAML syntax error is reported with the file path and its message passed
                // through getOrignalYamlStr. Any other failure, such as a missing file, is wrapped
                // with the path and the cause. Both paths throw, so the loop stops at the first
                // bad file and dslConfig is non-null below.
                throw new DslParserException(file.getAbsolutePath() + "ロード失敗しました。" + System.lineSeparator()
                + DslStringUtils.getOrignalYamlStr(e.getMessage()));
            } catch (Exception ex) {
                throw new DslParserException(file.getAbsolutePath() + "ロード失敗しました", ex);
            }
            // The namespace is set after reading and then used as the map key, so two files that
            // yield the same namespace leave only the later one in the map. The config also keeps
            // a back-reference to its set.
            dslConfig.setNamespace(namespace);
            dslConfigSet.getDslConfigMap().put(dslConfig.getNamespace(), dslConfig);
            dslConfig.setDslConfigSet(dslConfigSet);
        }
        //import情報を更新する
        for (Map.Entry<String, DslConfig> entry : dslConfigSet.getDslConfigMap().entrySet()) {
            // Imports are resolved only after every file is in the map, because a "*" import looks
            // up the imported config and throws when it is absent. Resolving inside the first loop
            // would fail whenever a file imports one that is read later.
            updateImportInfo(entry.getValue(), dslConfigSet);
        }
        return dslConfigSet;
    }

    /**
     * The steps run in a fixed order. Language files load before any DSL file is parsed. The
     * config set is built twice: raw text for DslConfigCheck, then with quoted text replaced for
     * compiling. Namespaces are then compiled in three phases until none reports unknown
     * inferences, and only after that are templates created and the model checked. The return
     * value is the same dslModel instance that every builder merged into.
     */
    @Override
    protected DslModel doBuild() {

        //language.conf を読み込み
        DslConfig ldslConfig;
        try {
            // With the CONF environment variable unset, language.conf is taken from the classpath
            // root; otherwise it comes from the CONF directory. Both are decoded as UTF-8, and a
            // missing file or resource ends in the generic catch below.
            if (confPath == null) {
                ldslConfig = r.read(new InputStreamReader(
                    getClass().getResourceAsStream("/language.conf"),
                    "UTF-8"));
            } else {
                ldslConfig =
                    r.read(new InputStreamReader(
                        new FileInputStream(new File(confPath + File.separator
                            + "language.conf")),
                        "UTF-8"));
            }

        } catch (YAMLException e) {
            // YAML errors in language.conf are reported through getOrignalYaml together with the
            // message; other failures are wrapped with their cause, so a build never continues
            // without language.conf.
            throw new DslParserException("language.conf ロード失敗しました。" + System.lineSeparator()
            + DslStringUtils.getOrignalYaml(e.getMessage()));
        } catch (Exception ex) {
            throw new DslParserException("language.conf ロード失敗しました", ex);
        }
        //多言語設定
        language(ldslConfig);

        //DslConfigSetを生成
        dslConfigSet = createDslConfigSet(false);
        //DslConfig事前check
        DslConfigCheck.check(dslConfigSet);

        //DslConfigSetを生成
        dslConfigSet = createDslConfigSet(true);

        //読み込むファイルに、他のファイルをimportしていない場合があれば、それから上解析する。
        Set<String> compileFinished = Sets.newHashSet();
        // Phase one compiles only namespaces that import nothing, since they depend on no other
        // file. A namespace that still reports unknown inferences afterwards stays out of
        // compileFinished and is retried in the later phases.
        for (Map.Entry<String, DslConfig> entry : dslConfigSet.getDslConfigMap().entrySet()) {
            if (!compileFinished.contains(entry.getValue().getNamespace())
                && CollectionUtils.isEmpty(entry.getValue().getImportInfoList())) {
                compile(entry.getValue());
                // hasUnknownInference does more than test: it re-runs the builders on the
                // unresolved entries, merges what now resolves, and prunes those entries before it
                // answers.
                if (hasUnknownInference(entry.getValue())) {
                    continue;
                }
                compileFinished.add(entry.getValue().getNamespace());
            }
        }

        //importしている、未確定namespace上解析
        Set<String> unknownNameSpace = Sets.newHashSet();
        // Phase two recompiles each namespace not yet finished, whether it has imports or failed
        // phase one. compile re-runs every builder and merges with putAll, so entries already in
        // the model are overwritten by key rather than duplicated.
        for (Map.Entry<String, DslConfig> entry : dslConfigSet.getDslConfigMap().entrySet()) {
            if (compileFinished.contains(entry.getValue().getNamespace())) {
                continue;
            }
            compile(entry.getValue());
            if (hasUnknownInference(entry.getValue())) {
                // Names that are still unresolved are mapped to the namespaces that own them, and
                // these namespaces accumulate across iterations of the outer loop. A later
                // iteration therefore also revisits namespaces collected earlier.
                unknownNameSpace.addAll(getUnknownNamespace(entry.getValue()));
            } else {
                compileFinished.add(entry.getValue().getNamespace());
            }
            // Each collected namespace that is not finished and is not the current one is
            // recompiled at once. This gives a dependency a chance to resolve before map order
            // reaches it. Skipping the current namespace avoids compiling it twice in a row.
            for (String namespace : unknownNameSpace) {
                if (compileFinished.contains(namespace) || namespace.equals(entry.getValue().getNamespace())) {
                    continue;
                }
                compile(dslConfigSet.getDslConfigMap().get(namespace));
                if (!hasUnknownInference(dslConfigSet.getDslConfigMap().get(namespace))) {
                    compileFinished.add(namespace);
                }
            }
        }
        // Phase three makes full passes over the unfinished namespaces until all are finished or
        // loopCount reaches 200. Example: with five namespaces and three finished after phase two,
        // each pass recompiles the other two, and the loop ends as soon as compileFinished reaches
        // five. A pass helps only if an earlier pass added something to dslModel that another
        // namespace needs; when nothing changes, passes repeat until the cap.
        while (loopCount < 200 && compileFinished.size() != dslConfigSet.getDslConfigMap().size()) {
            for (Map.Entry<String, DslConfig> entry : dslConfigSet.getDslConfigMap().entrySet()) {
                if (compileFinished.contains(entry.getValue().getNamespace())) {
                    continue;
                }
                compile(entry.getValue());
                if (hasUnknownInference(entry.getValue())) {
                } else {
                    compileFinished.add(entry.getValue().getNamespace());
                }
            }
            //無限ループ回避
            loopCount++;
        }
        // Reached only when the cap was hit with some namespace unfinished. logUnknown is called
        // for every config, but finished ones log nothing because hasUnknownInference returned
        // false only when all of their unknown maps were empty. With error logging enabled,
        // logUnknown may throw a more specific exception before this one is reached.
        if (compileFinished.size() != dslConfigSet.getDslConfigMap().size()) {
            //logUnknown
            for (Map.Entry<String, DslConfig> entry : dslConfigSet.getDslConfigMap().entrySet()) {
                logUnknown(entry.getValue());
            }
            throw new DslParserException("DSL上解析できない要素があり、無限ループの可能性があります");
        }

        //templateNameから、実装クラスを読み込む
        for (Map.Entry<String, DslConfig> entry : this.dslConfigSet.getDslConfigMap().entrySet()) {
            // Templates are built per namespace only after every namespace has resolved. Their
            // field inferences go into the one model-wide template map, where equal keys from
            // different namespaces overwrite each other.
            createTemplate(entry.getValue());
        }

        //run time のための事前Check
        check();
        return dslModel;
    }

    /**
     * DslModelをチェックする
     *
     */
    private void check() {
        // Checks the finished model against the config set read with replaced quotes, which is the
        // same set that compilation used.
        DslModelCheck.check(dslModel, dslConfigSet);
    }

    /**
     * DSL上解析.
     *
     * @param dslConfig 上解析のDSL
     */
    private void compile(DslConfig dslConfig) {
        //DSLのイベント部品を読み込む
        createEventCompo(dslConfig);
        //DSLのデータ除部品クラスを読み込み
        createDatomClass(dslConfig);
        //DSLのデータ除部品を読み込み
        createDatom(dslConfig);
        //DSLのルール部品を読み込み
        createRule(dslConfig);
        //ルールとデータを読み込み、バリアントを読み込み
        createVariant(dslConfig);
        //永続化のdatomを読み込む
        createPersister(dslConfig);
        //投影部品を読み込む
        createPersist(dslConfig);
        //Read部品を読み込み
        createRead(dslConfig);
        //Aggregate部品を読み込み
        createCollect(dslConfig);
        //状態部品を読み込み
        createStateEngine(dslConfig);
        //ReadBigQueryを読み込み
        createReadBigQuery(dslConfig);
        //ReadBigQueryを読み込み
        createReadBigQueryLegacy(dslConfig);
        //WriteMysqlを読み込み
        createWriteMySQL(dslConfig);
        //creEffector
        createEffector(dslConfig);
        //creEffect
        createEffect(dslConfig);
    }

    private void createTemplate(DslConfig dslConfig) {
        // Builds the template component for one config and merges only its field-inference map
        // into the model.
        TemplateBuilder pb = new TemplateBuilder(dslConfig, dslModel);
        TemplateComponent pt = pb.doBuild();
        dslModel.getTemplateComponent().getTemplateFieldInference()
            .putAll(pt.getTemplateFieldInference());
    }

    private void createPersister(DslConfig dslConfig) {
        // The persister builder receives the config and the model built so far. Five maps from its
        // result are merged. hasUnknownInference merges the same five maps when it retries unknown
        // persisters, so a map added here also needs adding there.
        PersisterBuilder pb = new PersisterBuilder(dslConfig, dslModel);
        PersisterComponent pt = pb.doBuild();
        dslModel.getPersisterComponent().getAttributeClazzMap()
            .putAll(pt.getAttributeClazzMap());
        dslModel.getPersisterComponent().getPersisterConfig()
            .putAll(pt.getPersisterConfig());
        dslModel.getPersisterComponent().getGetOperation()
            .putAll(pt.getGetOperation());
        dslModel.getPersisterComponent().getPutOperation()
            .putAll(pt.getPutOperation());
        dslModel.getPersisterComponent().getHeadOperation()
            .putAll(pt.getHeadOperation());
    }

    private void createPersist(DslConfig dslConfig) {
        // The persist builder's result contributes four maps. Unknown persists are later pruned
        // using the keys of the field-value inference map only, so an entry counts as resolved
        // once it appears there.
        PersistBuilder pb = new PersistBuilder(dslConfig, dslModel);
        PersistComponent pt = pb.doBuild();
        dslModel.getPersistComponent().getFieldValueInference()
            .putAll(pt.getFieldValueInference());
        dslModel.getPersistComponent().getMulityEventRelation()
            .putAll(pt.getMulityEventRelation());
        dslModel.getPersistComponent().getAliasMap()
            .putAll(pt.getAliasMap());
        dslModel.getPersistComponent().getGetPersisterMap()
            .putAll(pt.getGetPersisterMap());
    }


    /**
     * importより、ファイルの依存関係を確認し、インポートするファイルから、取得すべきオブジェクトを確認する
     *
     * @param dslConfig DSLConfig
     */
    private void updateImportInfo(DslConfig dslConfig, DslConfigSet dslConfigSet) {
        // For each import declaration, the imported file name is recorded under this namespace in
        // dslModel's import map, and this config's importInfoMap is filled with local name to
        // exported name, grouped by imported file. The model map is a set per namespace and
        // dslModel is not replaced between the two createDslConfigSet calls, so the second call
        // adds no duplicate file names.
        for (ImportInfo importInfo : dslConfig.getImportInfoList()) {
            // ネームスペースごとの導入情報を更新
            //import namespaceより、必要ファイルを紐づく
            if (!dslModel.getImportNamespace().containsKey(dslConfig.getNamespace())) {
                dslModel.getImportNamespace().put(dslConfig.getNamespace(), Sets.newHashSet());
            }
            dslModel.getImportNamespace().get(dslConfig.getNamespace())
                .add(importInfo.getImportFileName());
            // One inner map per imported file name, so several import lines naming the same file
            // share a map, and the duplicate checks below cover all of them.
            if (!dslConfig.getImportInfoMap().containsKey(importInfo.getImportFileName())) {
                dslConfig.getImportInfoMap().put(importInfo.getImportFileName(), Maps.newHashMap());
            }
            // "*" takes every name in the imported config's export set under its own name. Names
            // already present are overwritten here without the duplicate check used for explicit
            // lists.
            if (importInfo.getImportDetail().equals("*")) {
                //全部取得する場合
                DslConfig importConfig = dslConfigSet.getDslConfigMap().get(importInfo.getImportFileName());
                if (importConfig == null) {
                    //importがない場合
                    throw new DslParserException("「" + dslConfig.getNamespace() + "」にて「" + importInfo.getImportFileName() + "」情報取得失敗");
                }
                for (String ename : importConfig.getExportNameSet()) {
                    dslConfig.getImportInfoMap().get(importInfo.getImportFileName()).put(ename, ename);
                }
            } else {
                // The regex splits on runs of '?', '!', '/' or ',' only where the lookahead
                // reaches '<' or the end of the text without meeting '>', so separators inside
                // angle brackets stay within one item. Example: "a, b as c, t<x,y>" gives "a", " b
                // as c" and " t<x,y>". The comma between x and y is followed by "y>", so it is not
                // a split point. Items keep their spaces until they are trimmed below.
                String[] details = importInfo
                    .getImportDetail().split("[\\?!/\\,]+(?=[^\\>]*(\\<|$))");
                for (String detail : details) {
                    // An item is an alias only when " as " occurs after position 0. The text
                    // before it is the exported name and the trimmed text after it is the local
                    // name. Example: " b as c" gives oName "b" under key "c", so the inner map
                    // gets c mapped to b.
                    if (detail.indexOf(" as ") > 0) {
                        //エイリアス名の場合の処理
                        String oName = detail.split(" as ")[0].trim();
                        //Templateの場合、with前の部分を取る
                        oName = TitleReader.getTemplateName(oName) == null
                            ? oName : TitleReader.getNameWithoutTemplateName(oName);
                        //デフォルト名（出力変数名）を別名で指定する
                        // 例: 「var_1 as var_2」 <= importFile.varName_1 as var_2 の場合
                        if (dslConfig.getImportInfoMap().get(importInfo.getImportFileName()).containsKey(
                            detail.split(" as ")[1].trim())) {
                            // Duplicate aliases are detected per imported file: the test looks
                            // only in this file's inner map, keyed by the trimmed alias.
                            throw new DslParserException("「" + dslConfig.getNamespace() + "」に同じ別名「" + detail.split(" as ")[1].trim()
                                + "」がすでにインポートされています。");
                        }
                        dslConfig.getImportInfoMap().get(importInfo.getImportFileName())
                            .put(detail.split(" as ")[1].trim(), oName);
                        //Templateの場合、勝手にimport情報に登録する
                        if (TitleReader.getTemplateName(detail.split(" as ")[0].trim()) != null) {
                            // When the exported part carries a template name, the alias is also
                            // recorded with that template name in importInfoTemplateMap.
                            dslConfig.getImportInfoTemplateMap()
                                .put(detail.split(" as ")[1], TitleReader
                                    .getTemplateName(detail.split(" as ")[0].trim()));
                        }
                    } else {
                        //別名を指定しない場合
                        // 例: 「importFile.varName_1
                        String oName = detail.trim();
                        //Templateの場合、with前の部分を取る
                        oName = TitleReader.getTemplateName(oName) == null
                            ? oName : TitleReader.getNameWithoutTemplateName(oName);
                        // Without an alias, the exported name also serves as the local name.
                        // Importing the same name twice from one file throws, even across separate
                        // import lines, because they share the inner map.
                        if (dslConfig.getImportInfoMap().get(importInfo.getImportFileName()).containsKey(
                            oName)) {
                            //同じ輸入ファイルからは、nameを複数取得をさせない
                            throw new DslParserException("「" + dslConfig.getNamespace() + "」に「" + oName
                                + "」を複数importすることができないです。 import namespace:「" + importInfo.getImportFileName() + "」");
                        }
                        dslConfig.getImportInfoMap().get(importInfo.getImportFileName()).put(oName, oName);
                        //Templateの場合、勝手にimport情報に登録する
                        if (TitleReader.getTemplateName(detail.trim()) != null) {
                            // The template map is keyed by the name with its template part
                            // removed, which is the same key used in importInfoMap just above.
                            dslConfig.getImportInfoTemplateMap()
                                .put(oName, TitleReader.getTemplateName(detail.trim()));
                        }
                    }
                }
            }
        }
    }

    private void createEventCompo(DslConfig dslConfig) {
        // The event builder is constructed with the config alone and without the model, and only
        // its attribute class map is merged.
        EventComponentBuilder b = new EventComponentBuilder(dslConfig);
        EventComponent ep = b.build();
        dslModel.getEventComponent().getAttributeClazzMap().putAll(ep.getAttributeClazzMap());
    }

    private void createDatomClass(DslConfig dslConfig) {
    }

    /**
     * 多言語変換関係を設定
     */
    private void language(DslConfig dslConfig) {

        // Each language definition entry, with key k and language v, loads k_v.properties unless v
        // is "en". Example: key "label" with value "ja" reads "label_ja.properties". Files come
        // from the CONF directory when it is set; otherwise they are expected next to
        // language.conf on the classpath.
        dslConfig.getLanguageDef().forEach((k, v) -> {
            //英文の場合は何もしない
            if (!"en".equals(v)) {
                //language名_言語名+".propertis"
                File file = null;
                if (confPath != null) {
                    file = new File(confPath + File.separator + k + "_" + v + ".properties");
                } else {
                    // The directory is the parent of the path of the language.conf resource URL
                    // found through the class loader, the same classpath root that doBuild reads
                    // language.conf from.
                    String path = new File(getClass().getClassLoader()
                        .getResource("language.conf").getPath()).getParent();
                    file = new File(path + File.separator + k + "_" + v + ".properties");
                }
                Map<String, String> valueMap = ParserPropertiesUtils.getNameValue(file);
                // All name and value pairs are merged into the map returned by
                // LanguageDef.getLanguageValueKeyMap, so a later file overwrites equal keys from
                // an earlier one.
                LanguageDef.getLanguageValueKeyMap().putAll(valueMap);
            }
        });
    }

    private void createStateEngine(DslConfig dslConfig) {

        // Works in two stages: the config builder yields a map of MutableStateEngineConfig by name
        // for this config, and the group builder turns that map into state engines. Only the
        // resulting groups are merged, and unknown states are later pruned by the keys of those
        // groups.
        StateEngineConfigBuilder<StandardStateEngine, String, String, CallContext<Object>>
            stateMachineConfigBuilder = new StateEngineConfigBuilder<>(dslConfig, dslModel);
        Map<String, MutableStateEngineConfig<StandardStateEngine, String, String, CallContext<Object>>>
            stateConfig = stateMachineConfigBuilder.build();

        StateEngineGroupBuilder<StandardStateEngine, String, String, CallContext<Object>> stateEnginebuilder = new StateEngineGroupBuilder<>(stateConfig);
        StateEngineComponent<StandardStateEngine, String, String, CallContext<Object>>
            stateEngineComponent = stateEnginebuilder.build();
        //事前スタブのmapに格納する
        dslModel.getStateEngineComponent().getStateEngineGroups()
            .putAll(stateEngineComponent.getStateEngineGroups());
    }

    /**
     * Rule登録
     *
     * @param dslConfig
     */
    private void createRule(DslConfig dslConfig) {
        // Merges the rule map by key. hasUnknownInference later removes unknown rules whose keys
        // appear in this model-wide map.
        RuleBuilder<CallContext<Object>> rbuilder = new RuleBuilder<>(dslConfig, dslModel);
        RuleComponent<CallContext<Object>> ruleComponent = rbuilder.build();
        //ruleMapを転写
        dslModel.getRuleComponent().getRuleMap().putAll(ruleComponent.getRuleMap());
    }

    /**
     * Datom登録
     *
     * @param dslConfig
     */
    private void createDatom(DslConfig dslConfig) {
    }

    /**
     * Variant登録
     *
     * @param dslConfig
     */
    private void createVariant(DslConfig dslConfig) {
        // Both the variant map and the struct attribute class map are merged. Unknown variants are
        // pruned using the keys of the variant map.
        VariantBuilder<CallContext<Object>> vb = new VariantBuilder<>(dslConfig, dslModel);
        VariantComponent<CallContext<Object>> variantComponent = vb.build();
        dslModel.getVariantComponent().getVariantMap().putAll(variantComponent.getVariantMap());
        dslModel.getVariantComponent().getStructAttributeClazzMap()
            .putAll(variantComponent.getStructAttributeClazzMap());
    }

    private void createEffector(DslConfig dslConfig) {
        // Only the effector attribute class map is merged. In compile this runs before
        // createEffect.
        EffectorBuilder eb = new EffectorBuilder(dslConfig, dslModel);
        EffectorComponent ec = eb.build();
        dslModel.getEffectorComponent().getEffectorAttributeClazzMap()
            .putAll(ec.getEffectorAttributeClazzMap());
    }

    private void createEffect(DslConfig dslConfig) {
        // Four maps are merged. The effector map merged here is the one hasUnknownInference
        // compares against when pruning unknown effects.
        EffectBuilder eb = new EffectBuilder(dslConfig, dslModel);
        EffectComponent ec = eb.build();
        dslModel.getEffectComponent().getAliasMap()
            .putAll(ec.getAliasMap());
        dslModel.getEffectComponent().getEffectorMap()
            .putAll(ec.getEffectorMap());
        dslModel.getEffectComponent().getFieldValueInference()
            .putAll(ec.getFieldValueInference());
        dslModel.getEffectComponent().getMulityEventRelation()
            .putAll(ec.getMulityEventRelation());
    }

    private void createRead(DslConfig dslConfig) {
        // setTargetMap limits the builder to this config's read map. The retry in
        // hasUnknownInference uses the same builder class aimed at the unknown read map instead.
        // Four maps are merged.
        ReadBuilder rb = new ReadBuilder(dslConfig, dslModel);
        rb.setTargetMap(dslConfig.getReadMap());
        ReadComponent pt = rb.doBuild();
        dslModel.getReadComponent().getReadMap()
            .putAll(pt.getReadMap());
        dslModel.getReadComponent().getMulityEventRelation()
            .putAll(pt.getMulityEventRelation());
        dslModel.getReadComponent().getAttributeClazzMap()
            .putAll(pt.getAttributeClazzMap());
        dslModel.getReadComponent().getAliasMap()
            .putAll(pt.getAliasMap());
    }


    private void createCollect(DslConfig dslConfig) {
        // Limited to this config's collect map. The collect map and the multi-event relation map
        // are merged, and unknown collects are pruned by the collect map's keys.
        CollectBuilder rb = new CollectBuilder(dslConfig, dslModel);
        rb.setTargetMap(dslConfig.getCollectMap());
        CollectComponent pt = rb.doBuild();
        dslModel.getCollectComponent().getCollectMap()
            .putAll(pt.getCollectMap());
        dslModel.getCollectComponent().getMulityEventRelation()
            .putAll(pt.getMulityEventRelation());
    }

    private void createReadBigQuery(DslConfig dslConfig) {
        // Current BigQuery read definitions are merged into the model's ReadBigQuery map.
        ReadBigQueryBuilder rb = new ReadBigQueryBuilder(dslConfig, dslModel);
        rb.setTargetMap(dslConfig.getReadBigQueryDefMap());
        ReadBigQueryComponent pt = rb.doBuild();
        dslModel.getReadBigQueryComponent().getReadBigQueryMap()
            .putAll(pt.getReadBigQueryMap());
    }

    private void createReadBigQueryLegacy(DslConfig dslConfig) {
        // Legacy definitions have their own builder but merge into the same ReadBigQuery map.
        // Within one compile this runs after createReadBigQuery, so a legacy entry overwrites a
        // current entry with the same key.
        ReadBigQueryLegacyBuilder rb = new ReadBigQueryLegacyBuilder(dslConfig, dslModel);
        rb.setTargetMap(dslConfig.getReadBigQueryLegacyDefMap());
        ReadBigQueryComponent pt = rb.doBuild();
        dslModel.getReadBigQueryComponent().getReadBigQueryMap()
            .putAll(pt.getReadBigQueryMap());
    }

    private void createWriteMySQL(DslConfig dslConfig) {
        // Limited to this config's WriteMySQL definitions; only the resulting map is merged.
        WriteMysqlBuilder rb = new WriteMysqlBuilder(dslConfig, dslModel);
        rb.setTargetMap(dslConfig.getWriteMySQLDefMap());
        WriteMySQLComponent pt = rb.doBuild();
        dslModel.getWriteMySQLComponent().getWriteMysqlMap()
            .putAll(pt.getWriteMysqlMap());
    }


    /**
     * 上解析失敗なもの表示する
     */
    private void logUnknown(DslConfig dslConfig) {
        // Nothing is logged or thrown when error logging is disabled. Otherwise, for each
        // non-empty unknown map in turn, the count and names are logged, and the first entry of
        // the matching parser-detail map raises a DslParserException that quotes its YAML text and
        // names the element. At most one category is therefore reported per call.
        if (log.isErrorEnabled()) {
            if (dslConfig.getUnknownVariantMap().size() > 0) {
                log.error("    未確定バリアント数:" + dslConfig.getUnknownVariantMap().size()
                    + " 詳細：" + dslConfig.getUnknownVariantMap().keySet());
                // The body throws on the first entry, so the loop never advances past it; later
                // categories are logged only when this detail map is empty.
                for (Iterator iterator = dslConfig
                    .getUnknownVariantMapParserDetail().entrySet().iterator();
                    iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }
            if (dslConfig.getUnknownRuleMap().size() > 0) {
                log.error("    未確定rule数:" + dslConfig.getUnknownRuleMap().size()
                    + " 詳細：" + dslConfig.getUnknownRuleMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownRuleMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");

                }
            }

            if (dslConfig.getUnknownPersisterMap().size() > 0) {
                log.error("    未確定persister数:" + dslConfig.getUnknownPersisterMap().size()
                    + " 詳細：" + dslConfig.getUnknownPersisterMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownPersisterMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }

            if (dslConfig.getUnknownPersistMap().size() > 0) {
                log.error("    未確定persist数:" + dslConfig.getUnknownPersistMap().size()
                    + " 詳細：" + dslConfig.getUnknownPersistMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownPersistMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();

                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }
            if (dslConfig.getUnknownReadMap().size() > 0) {
                log.error("    未確定read数:" + dslConfig.getUnknownReadMap().size()
                    + " 詳細：" + dslConfig.getUnknownReadMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownReadMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");

                }
            }
            if (dslConfig.getUnknownCollectMap().size() > 0) {
                log.error("    未確定collect数:" + dslConfig.getUnknownCollectMap().size()
                    + " 詳細：" + dslConfig.getUnknownCollectMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownCollectMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }
            if (dslConfig.getUnknownEffectMap().size() > 0) {
                log.error("    未確定effect数:" + dslConfig.getUnknownEffectMap().size()
                    + " 詳細：" + dslConfig.getUnknownEffectMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownEffectMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }
            if (dslConfig.getUnknownStateMap().size() > 0) {
                log.error("    未確定state数:" + dslConfig.getUnknownStateMap().size()
                    + " 詳細：" + dslConfig.getUnknownStateMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownStateMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }
            if (dslConfig.getUnknownReadBigQueryMap().size() > 0) {
                log.error("    未確定readBigQuery数:" + dslConfig.getUnknownReadBigQueryMap().size()
                    + " 詳細：" + dslConfig.getUnknownReadBigQueryMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownReadBigQueryMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }
            if (dslConfig.getUnknownReadBigQueryLegacyMap().size() > 0) {
                log.error("    未確定readBigQuery数:" + dslConfig.getUnknownReadBigQueryLegacyMap().size()
                    + " 詳細：" + dslConfig.getUnknownReadBigQueryLegacyMap().keySet());
                for (Iterator iterator = dslConfig.getUnknownReadBigQueryLegacyMapParserDetail().entrySet()
                    .iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    throw new DslParserException("「" + DslStringUtils
                        .getOrignalYaml(ObjectUtils.toString(entry.getValue())) + "」が解析できないため、「" + entry.getKey() + "」が定まりません");
                }
            }
        }
    }

    private Set<String> getUnknownNamespace(DslConfig dslConfig) {
        // Gathers the element names from ten unknown maps into ret, then reduces each name to its
        // namespace with DslParserUtils.getNamespaceFromName. Both collections are sets, so
        // repeated names and namespaces collapse, and an empty result means none of those maps
        // held anything.
        Set<String> namespace = Sets.newHashSet();
        Set<String> ret = Sets.newHashSet();
        if (dslConfig.getUnknownVariantMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownVariantMap().keySet());
        }
        if (dslConfig.getUnknownRuleMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownRuleMap().keySet());
        }
        if (dslConfig.getUnknownPersisterMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownPersisterMap().keySet());
        }
        if (dslConfig.getUnknownPersistMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownPersistMap().keySet());
        }
        if (dslConfig.getUnknownReadMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownReadMap().keySet());
        }
        if (dslConfig.getUnknownCollectMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownCollectMap().keySet());
        }
        if (dslConfig.getUnknownEffectMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownEffectMap().keySet());
        }
        if (dslConfig.getUnknownStateMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownStateMap().keySet());
        }
        if (dslConfig.getUnknownReadBigQueryMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownReadBigQueryMap().keySet());
        }
        if (dslConfig.getUnknownReadBigQueryLegacyMap().size() > 0) {
            ret.addAll(dslConfig.getUnknownReadBigQueryLegacyMap().keySet());
        }
        for (String name : ret) {
            namespace.add(DslParserUtils.getNamespaceFromName(name));
        }
        return namespace;

    }

    /**
     * 上解析未確定推論チェック
     *
     * @param dslConfig dsl設定
     * @return　上解析未確定推論があれば True
     */

    private boolean hasUnknownInference(DslConfig dslConfig) {
        // Works in two halves. First, each non-empty unknown map is handed back to its builder
        // through setTargetMap, and whatever resolves is merged into dslModel. Then each unknown
        // map and its parser-detail map drop the keys now present in the matching model map. The
        // result is true while any of the twelve unknown maps is non-empty.
        if (dslConfig.getUnknownRuleMap().size() > 0) {
            RuleBuilder<CallContext<Object>> rbuilder = new RuleBuilder<>(dslConfig, dslModel);
            rbuilder.setTargetMap(dslConfig.getUnknownRuleMap());
            RuleComponent<CallContext<Object>> ruleComponent = rbuilder.build();
            //ruleMapを転写
            if (ruleComponent.getRuleMap().size() != 0) {//解析できた分
                dslModel.getRuleComponent().getRuleMap().putAll(ruleComponent.getRuleMap());
            }
        }
        if (dslConfig.getUnknownDatomMethodMap().size() > 0) {
            DatomComponentBuilder db = new DatomComponentBuilder(dslConfig, dslModel);
            db.setTargetMap(dslConfig.getUnknownDatomMethodMap());
            DatomComponent datomComponent = db.build();
            datomComponent.setDatomClazzMap(this.datomClazzMap);
            dslModel.getDatomComponent().getServiceMethodMap()
                .putAll(datomComponent.getServiceMethodMap());
            dslModel.getDatomComponent().getEventRelationMethod()
                .putAll(datomComponent.getEventRelationMethod());
        }
        if (dslConfig.getUnknownVariantMap().size() > 0) {
            VariantBuilder<CallContext<Object>> vb = new VariantBuilder<>(dslConfig, dslModel);
            vb.setTargetMap(dslConfig.getUnknownVariantMap());
            VariantComponent<CallContext<Object>> variantComponent = vb.build();
            dslModel.getVariantComponent().getVariantMap().putAll(variantComponent.getVariantMap());
            dslModel.getVariantComponent().getStructAttributeClazzMap()
                .putAll(variantComponent.getStructAttributeClazzMap());
        }
        // Same five-map merge as createPersister, limited to the unknown persisters of this
        // config.
        if (dslConfig.getUnknownPersisterMap().size() > 0) {
            PersisterBuilder pb = new PersisterBuilder(dslConfig, dslModel);
            pb.setTargetMap(dslConfig.getUnknownPersisterMap());
            PersisterComponent pt = pb.doBuild();
            dslModel.getPersisterComponent().getAttributeClazzMap()
                .putAll(pt.getAttributeClazzMap());
            dslModel.getPersisterComponent().getPersisterConfig()
                .putAll(pt.getPersisterConfig());
            dslModel.getPersisterComponent().getGetOperation()
                .putAll(pt.getGetOperation());
            dslModel.getPersisterComponent().getPutOperation()
                .putAll(pt.getPutOperation());
            dslModel.getPersisterComponent().getHeadOperation()
                .putAll(pt.getHeadOperation());
        }
        // Same merge as createPersist, limited to the unknown persists.
        if (dslConfig.getUnknownPersistMap().size() > 0) {
            PersistBuilder pb = new PersistBuilder(dslConfig, dslModel);
            pb.setTargetMap(dslConfig.getUnknownPersistMap());
            PersistComponent pt = pb.doBuild();
            dslModel.getPersistComponent().getFieldValueInference()
                .putAll(pt.getFieldValueInference());
            dslModel.getPersistComponent().getMulityEventRelation()
                .putAll(pt.getMulityEventRelation());
            dslModel.getPersistComponent().getAliasMap()
                .putAll(pt.getAliasMap());
            dslModel.getPersistComponent().getGetPersisterMap()
                .putAll(pt.getGetPersisterMap());
        }
        // Same four maps as createRead, targeted at the unknown read map.
        if (dslConfig.getUnknownReadMap().size() > 0) {
            ReadBuilder rb = new ReadBuilder(dslConfig, dslModel);
            rb.setTargetMap(dslConfig.getUnknownReadMap());
            ReadComponent pt = rb.doBuild();
            dslModel.getReadComponent().getReadMap().putAll(pt.getReadMap());
            dslModel.getReadComponent().getMulityEventRelation()
                .putAll(pt.getMulityEventRelation());
            dslModel.getReadComponent().getAliasMap()
                .putAll(pt.getAliasMap());
            dslModel.getReadComponent().getAttributeClazzMap()
                .putAll(pt.getAttributeClazzMap());
        }
        if (dslConfig.getUnknownCollectMap().size() > 0) {
            CollectBuilder rb = new CollectBuilder(dslConfig, dslModel);
            rb.setTargetMap(dslConfig.getUnknownCollectMap());
            CollectComponent pt = rb.doBuild();
            dslModel.getCollectComponent().getCollectMap()
                .putAll(pt.getCollectMap());
            dslModel.getCollectComponent().getMulityEventRelation()
                .putAll(pt.getMulityEventRelation());
        }
        // Same two-stage build as createStateEngine, aimed at the unknown state map.
        if (dslConfig.getUnknownStateMap().size() > 0) {
            StateEngineConfigBuilder<StandardStateEngine, String, String, CallContext<Object>>
                stateMachineConfigBuilder = new StateEngineConfigBuilder<>(dslConfig, dslModel);
            stateMachineConfigBuilder.setTargetMap(dslConfig.getUnknownStateMap());
            Map<String, MutableStateEngineConfig<StandardStateEngine, String, String, CallContext<Object>>>
                stateConfig = stateMachineConfigBuilder.build();

            StateEngineGroupBuilder<StandardStateEngine, String, String,
                CallContext<Object>> stateEnginebuilder = new StateEngineGroupBuilder<>(stateConfig);
            StateEngineComponent<StandardStateEngine, String, String, CallContext<Object>>
                stateEngineComponent = stateEnginebuilder.build();
            //事前スタブのmapに格納する
            dslModel.getStateEngineComponent().getStateEngineGroups()
                .putAll(stateEngineComponent.getStateEngineGroups());
        }
        if (dslConfig.getUnknownEffectMap().size() > 0) {
            EffectBuilder eb = new EffectBuilder(dslConfig, dslModel);
            eb.setTargetMap(dslConfig.getUnknownEffectMap());
            EffectComponent ec = eb.build();
            dslModel.getEffectComponent().getAliasMap()
                .putAll(ec.getAliasMap());
            dslModel.getEffectComponent().getEffectorMap()
                .putAll(ec.getEffectorMap());
            dslModel.getEffectComponent().getFieldValueInference()
                .putAll(ec.getFieldValueInference());
            dslModel.getEffectComponent().getMulityEventRelation()
                .putAll(ec.getMulityEventRelation());
        }
        // Both BigQuery retry builders merge into one model map, which later prunes both the
        // current and the legacy unknown maps.
        if (dslConfig.getUnknownReadBigQueryMap().size() > 0) {
            ReadBigQueryBuilder eb = new ReadBigQueryBuilder(dslConfig, dslModel);
            eb.setTargetMap(dslConfig.getUnknownReadBigQueryMap());
            ReadBigQueryComponent ec = eb.build();
            dslModel.getReadBigQueryComponent().getReadBigQueryMap()
                .putAll(ec.getReadBigQueryMap());
        }
        if (dslConfig.getUnknownReadBigQueryLegacyMap().size() > 0) {
            ReadBigQueryLegacyBuilder eb = new ReadBigQueryLegacyBuilder(dslConfig, dslModel);
            eb.setTargetMap(dslConfig.getUnknownReadBigQueryLegacyMap());
            ReadBigQueryComponent ec = eb.build();
            dslModel.getReadBigQueryComponent().getReadBigQueryMap()
                .putAll(ec.getReadBigQueryMap());
        }
        // WriteMySQL retries merge into the model's WriteMySQL map, whose keys prune the unknown
        // WriteMySQL map further down.
        if (dslConfig.getUnknownWriteMySQLMap().size() > 0) {
            WriteMysqlBuilder eb = new WriteMysqlBuilder(dslConfig, dslModel);
            eb.setTargetMap(dslConfig.getUnknownWriteMySQLMap());
            WriteMySQLComponent ec = eb.build();
            dslModel.getWriteMySQLComponent().getWriteMysqlMap()
                .putAll(ec.getWriteMysqlMap());
        }
        // From here, each category removes every key now present in the matching model map from
        // its unknown map and its parser-detail map. The comparison is by key only, and the model
        // maps hold entries merged from all namespaces. Pruning comes after the retries above, so
        // entries resolved in this call no longer count as unknown.
        if (dslConfig.getUnknownEffectMap().size() > 0) {
            for (Map.Entry<String, Effector> entry : dslModel
                .getEffectComponent().getEffectorMap().entrySet()) {
                dslConfig.getUnknownEffectMap().remove(entry.getKey());
                dslConfig.getUnknownEffectMapParserDetail().remove(entry.getKey());
            }
        }
        if (dslConfig.getUnknownStateMap().size() > 0) {
            for (Map.Entry<String, StateEngine<StandardStateEngine, String, String, CallContext<Object>>> entry
                : dslModel.getStateEngineComponent()
                .getStateEngineGroups().entrySet()) {
                dslConfig.getUnknownStateMap().remove(entry.getKey());
                dslConfig.getUnknownStateMapParserDetail().remove(entry.getKey());
            }
        }
        if (dslConfig.getUnknownRuleMap().size() > 0) {
            for (Map.Entry<String, Rule<CallContext<Object>>> entry : dslModel.getRuleComponent().getRuleMap()
                .entrySet()) {
                dslConfig.getUnknownRuleMap().remove(entry.getKey());
                dslConfig.getUnknownRuleMapParserDetail().remove(entry.getKey());
            }
        }
        if (dslConfig.getUnknownDatomMethodMap().size() > 0) {
        }
        if (dslConfig.getUnknownVariantMap().size() > 0) {
            for (Map.Entry<String, Variant<CallContext<Object>>> entry : dslModel.getVariantComponent()
                .getVariantMap().entrySet()) {
                dslConfig.getUnknownVariantMap().remove(entry.getKey());
                dslConfig.getUnknownVariantMapParserDetail().remove(entry.getKey());
            }
        }
        // Persists are pruned by the keys of the field-value inference map, not by the alias or
        // persister maps.
        if (dslConfig.getUnknownPersistMap().size() > 0) {
            for (Map.Entry<String, Map<String, Inference>> entry : dslModel.getPersistComponent()
                .getFieldValueInference().entrySet()) {
                dslConfig.getUnknownPersistMap().remove(entry.getKey());
                dslConfig.getUnknownPersistMapParserDetail().remove(entry.getKey());
            }
        }
        // Persisters are pruned by the keys of the persister config map.
        if (dslConfig.getUnknownPersisterMap().size() > 0) {
            for (Map.Entry<String, PersisterConfig> entry : dslModel
                .getPersisterComponent()
                .getPersisterConfig().entrySet()) {
                dslConfig.getUnknownPersisterMap().remove(entry.getKey());
                dslConfig.getUnknownPersisterMapParserDetail().remove(entry.getKey());
            }
        }
        if (dslConfig.getUnknownReadMap().size() > 0) {
            for (Map.Entry<String, CursorRead> entry : dslModel.getReadComponent()
                .getReadMap().entrySet()) {
                dslConfig.getUnknownReadMap().remove(entry.getKey());
                dslConfig.getUnknownReadMapParserDetail().remove(entry.getKey());
            }
        }
        if (dslConfig.getUnknownCollectMap().size() > 0) {
            for (Map.Entry<String, Collect> entry : dslModel.getCollectComponent()
                .getCollectMap().entrySet()) {
                dslConfig.getUnknownCollectMap().remove(entry.getKey());
                dslConfig.getUnknownCollectMapParserDetail().remove(entry.getKey());
            }
        }
        // The same ReadBigQuery model map serves both this pruning and the legacy pruning below,
        // because both builders merge into it.
        if (dslConfig.getUnknownReadBigQueryMap().size() > 0) {
            Map<String, ReadBigQuery> map = dslModel.getReadBigQueryComponent().getReadBigQueryMap();
            for (Map.Entry<String, ReadBigQuery> entry : map.entrySet()) {
                dslConfig.getUnknownReadBigQueryMap().remove(entry.getKey());
                dslConfig.getUnknownReadBigQueryMapParserDetail().remove(entry.getKey());
            }
        }
        if (dslConfig.getUnknownReadBigQueryLegacyMapParserDetail().size() > 0) {
            Map<String, ReadBigQuery> map = dslModel.getReadBigQueryComponent().getReadBigQueryMap();
            for (Map.Entry<String, ReadBigQuery> entry : map.entrySet()) {
                dslConfig.getUnknownReadBigQueryLegacyMap().remove(entry.getKey());
                dslConfig.getUnknownReadBigQueryLegacyMapParserDetail().remove(entry.getKey());
            }
        }
        if (dslConfig.getUnknownWriteMySQLMapParserDetail().size() > 0) {
            Map<String, WriteMySQLCloud> map = dslModel.getWriteMySQLComponent().getWriteMysqlMap();
            for (Map.Entry<String, WriteMySQLCloud> entry : map.entrySet()) {
                dslConfig.getUnknownWriteMySQLMap().remove(entry.getKey());
                dslConfig.getUnknownWriteMySQLMapParserDetail().remove(entry.getKey());
            }
        }
        // The result covers twelve unknown maps. Example: a config whose only remaining unknown is
        // one rule key returns true, so doBuild keeps its namespace out of compileFinished and
        // tries it again in a later pass.
        if (dslConfig.getUnknownRuleMap().size() <= 0
            && dslConfig.getUnknownDatomMethodMap().size() <= 0
            && dslConfig.getUnknownVariantMap().size() <= 0
            && dslConfig.getUnknownPersistMap().size() <= 0
            && dslConfig.getUnknownPersisterMap().size() <= 0
            && dslConfig.getUnknownReadMap().size() <= 0
            && dslConfig.getUnknownStateMap().size() <= 0
            && dslConfig.getUnknownEffectMap().size() <= 0
            && dslConfig.getUnknownCollectMap().size() <= 0
            && dslConfig.getUnknownReadBigQueryMap().size() <= 0
            && dslConfig.getUnknownReadBigQueryLegacyMap().size() <= 0
            && dslConfig.getUnknownWriteMySQLMap().size() <= 0) {
            return false;
        }
        return true;
    }

}
