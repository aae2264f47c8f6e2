/*
 * Compiles the DSL root with DslParser and registers the model with TestDslRegister under a fixed
 * version. It then reads each YAML test file and runs each test's input events through the engine
 * at that test's timetag. It evaluates the test's inspect expressions against the resulting
 * context and writes one JSON result file per test file. main fixes the call order: openLog,
 * useTestServices, compile (which fills dslModel and dslConfigSet), register, then runFile for
 * each file, and each test goes through runTest, createExecInfo, loadDsl and execute. Settings
 * come from the public static fields, which must be set before main runs. An
 * AuthenticationException found in a test's cause chain is written to that file's result and then
 * ends the whole run; other failures are recorded only for that test or that file.
 */
package jp.co.allatia.stateengine.test;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.AuthenticationException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.datom.variant.MySQLServiceLoader;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.parser.DslParser;
import jp.co.allatia.stateengine.persist.ErrorDataPersistence;
import jp.co.allatia.stateengine.persist.PersisterSwitch;
import jp.co.allatia.stateengine.starter.EventTransfer;
import jp.co.allatia.stateengine.starter.EventTransferImpl;
import jp.co.allatia.stateengine.starter.simple.SimpleStarter;
import jp.co.allatia.stateengine.test.persister.EffectorDataStoreDao;
import jp.co.allatia.stateengine.test.persister.IllegalEventStoreDao;
import jp.co.allatia.stateengine.test.persister.PersisterSwitchImpl;
import jp.co.allatia.stateengine.test.persister.TestDslRegister;
import jp.co.allatia.stateengine.test.variant.GetMySQL;
import jp.co.allatia.stateengine.util.DslUtils;
import jp.co.allatia.stateengine.util.FileUtils;
import jp.co.allatia.stateengine.util.JacksonUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * TestDsl実行本体.
 * <p>
 * DSLルートを本物のコンパイラ（DslParser）でコンパイルし、TestDslRegister に登録したうえで、
 * テストDSLルート配下の各テストファイル（またはexecTargetFileの1ファイル）のテストを
 * タイムタグごとにエンジンへ投入し、検証項目の値をテストごとに結果フォルダへ出力する。
 * <p>
 * テストDSLファイル（拡張子 .dsl、テストDSLルートからの相対パスが検証対象DSLのDSLルートからの相対パスと同じ）:
 * <pre>
 * テストNo:
 *   timetag: 2024-01-01T10:00:00     # TestInfo.timetag（エンジンの現在日時）
 *   inputObject:                     # TestInfo.inputObject（イベントJSONの1件ずつ）
 *     - {namespace: sample, eventName: 入金, createTime: 2024-01-01T10:00:00, property: {金額: 100}}
 *   inspect:                         # TestInfo.inspect（検証対象DSLの中で書く式のまま）
 *     - 合計金額
 * </pre>
 * 永続化・エラーデータ退避・DSL取得・MySQLは test/persister, test/variant のダブルを使う。
 * ダブルは java.util.ServiceLoader で見つかるように、このスレッドのコンテキストクラスローダーが
 * テストランナー用のサービス登録（{@link #SERVICES}）を返す（製品側の META-INF/services は変えない）。
 * ライセンス確認（DslProvider.checkLicense）はそのまま働き、拒否されたら結果とログにそう書いて終了する。
 */
public class TestDslMain {

    /** ロガー（ログファイルは logfilepath）. */
    private static final Logger log = LogManager.getLogger(TestDslMain.class);

    /** 実行対象テストDslファイル（テストDSLルートからの相対パス。nullなら全ファイル）. */
    public static String execTargetFile;

    /** DSLルートパス. */
    public static String dslFilePath;

    /** テストDSLルートパス. */
    public static String testDslFilePath;

    /** 結果格納パス. */
    public static String outputPath;

    /** ログファイルパス. */
    public static String logfilepath;

    /** TestDslRegisterに登録するDSLバージョン. */
    static final String DSL_VERSION = "test";

    /** TestDslRegisterに登録する適用開始日（どのタイムタグでも有効）. */
    static final String EFFECTIVE_START_DATE = "00010101";

    /** テストランナーのサービス登録（META-INF/services/インタフェース名 → 実装クラス名）. */
    static final Map<String, String> SERVICES = ImmutableMap.of(
            "META-INF/services/" + PersisterSwitch.class.getName(), PersisterSwitchImpl.class.getName(),
            "META-INF/services/" + ErrorDataPersistence.class.getName(),
            IllegalEventStoreDao.class.getName() + "\n" + EffectorDataStoreDao.class.getName(),
            "META-INF/services/" + DslService.class.getName(), TestDslRegister.class.getName(),
            "META-INF/services/" + MySQLServiceLoader.class.getName(), GetMySQL.class.getName());

    /** 結果出力用. */
    private static final ObjectMapper RESULT_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true);

    /** コンパイル済DSL. */
    private DslModel dslModel;

    /** コンパイル時のDSL設定. */
    private DslConfigSet dslConfigSet;

    /**
     * コンストラクタ.
     */
    public TestDslMain() {
    }

    /**
     * TestDsl実行.
     *
     * @throws Exception ライセンス拒否、コンパイル失敗など
     */
    public void main() throws Exception {
        // The file appender is added first so that every later log line, including compile
        // messages, reaches logfilepath.
        openLog();
        // The context class loader is wrapped before any engine code runs on this thread, so
        // ServiceLoader lookups for the four registered interfaces get the test doubles instead of
        // the product's own registrations.
        useTestServices();
        log.info("TestDsl開始 dslルート:" + dslFilePath + " testDslルート:" + testDslFilePath + " 結果:" + outputPath
                + " 対象:" + StringUtils.defaultString(execTargetFile, "全ファイル"));

        try {
            // compile must come first because register needs dslModel, and createExecInfo later
            // needs both dslModel and dslConfigSet.
            compile();
            new TestDslRegister().register(DSL_VERSION, EFFECTIVE_START_DATE, dslModel);

            List<File> files = getTestFiles();
            log.info("テストDslファイル数:" + files.size());
            // Each file is run and written on its own; a failure inside one file is caught in
            // runFile, so only a license rejection or an IOException from writing a result reaches
            // the catch blocks below.
            for (File file : files) {
                runFile(file);
            }
        } catch (AuthenticationException e) {
            // 結果とログには runTest で書いてある
            throw e;
        } catch (Exception e) {
            // Compile failures, test-file listing errors and result-write IOExceptions end the run
            // here after being logged once.
            log.error("TestDslを異常終了します。", e);
            throw e;
        }
        log.info("TestDsl終了");
    }

    /**
     * DSLルートを本物のコンパイラでコンパイルする.
     */
    public void compile() {
        DslParser parser = new DslParser(dslFilePath, null);
        // After compile, the key set of getDslConfigMap holds the namespaces that createExecInfo
        // matches against test file paths.
        parser.compile();
        dslModel = parser.getDslModel();
        dslConfigSet = parser.getDslConfigSet();
        log.info("Dslをコンパイルしました。namespace:" + dslConfigSet.getDslConfigMap().keySet());
    }

    /**
     * テストDslファイル一覧（execTargetFile指定時はその1件）.
     */
    List<File> getTestFiles() {
        List<File> files = Lists.newArrayList();
        // A single target is resolved under testDslFilePath with backslashes turned into '/'; its
        // existence is not checked here, so a missing file fails in readTestFile and is recorded
        // as a file-level error.
        if (StringUtils.isNotEmpty(execTargetFile)) {
            files.add(new File(testDslFilePath, execTargetFile.replace('\\', '/')));
        } else {
            // Otherwise FileUtils.getAllFileName fills the list from the test root; no extension
            // filter is applied here.
            FileUtils.getAllFileName(testDslFilePath, files);
        }
        return files;
    }

    /**
     * テストDslファイル1件を実行し、結果を出力する.
     *
     * @param file テストDslファイル
     */
    void runFile(File file) throws IOException {
        // The '/'-separated relative path is used three ways: as the "file" value in the result,
        // to derive the DSL namespace, and to build the output path.
        String fileName = relativeName(file);
        log.info("テストDslファイル実行:" + fileName);
        // Insertion order is kept so the JSON lists tests in the order they appear in the YAML.
        Map<String, Object> results = Maps.newLinkedHashMap();
        try {
            for (Map.Entry<String, TestInfo> entry : readTestFile(file).entrySet()) {
                // runTest catches its own non-license failures, so one NG test does not stop the
                // remaining tests in the file.
                runTest(fileName, entry.getKey(), entry.getValue(), results);
            }
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            log.error("テストDslファイルを実行できません:" + fileName, e);
            // This is reached mainly when readTestFile fails (unreadable file, bad YAML, missing
            // or malformed timetag); the cause chain is stored under "error".
            results.put("error", errorText(e));
        } finally {
            // The result is written in finally, so even a license rejection leaves a file that
            // contains the rejected test's entry.
            writeResult(fileName, results);
        }
    }

    /**
     * テスト1件を実行し、結果をresultsに入れる. ライセンス拒否は結果に書いてから投げ直す（実行はそこで終わる）.
     */
    private void runTest(String fileName, String testNo, TestInfo info, Map<String, Object> results) {
        Map<String, Object> ret = Maps.newLinkedHashMap();
        // The entry is registered before running, so a failing test still appears in the output
        // with its timetag.
        results.put(testNo, ret);
        ret.put("timetag", info.getTimetag());
        try {
            ExecInfo exec = createExecInfo(fileName, testNo, info);
            loadDsl(exec);
            List<Object> values = execute(exec);
            Map<String, Object> inspect = Maps.newLinkedHashMap();
            // execute returns values in inspect order, so index i pairs each value with its
            // expression text; a repeated expression keeps only the last value under that key.
            for (int i = 0; i < values.size(); i++) {
                inspect.put(info.getInspect().get(i), toResultValue(values.get(i)));
            }
            ret.put("result", "OK");
            ret.put("inspect", inspect);
            log.info("テスト実行OK " + fileName + " " + testNo + " 検証項目:" + inspect);
        } catch (Exception e) {
            // The whole cause chain is searched, because the engine may wrap the license rejection
            // in other exceptions.
            AuthenticationException ae = findAuthenticationException(e);
            if (ae != null) {
                ret.put("result", "ライセンス認証拒否");
                ret.put("error", errorText(ae));
                log.error("ライセンス認証が拒否されたため、TestDslを終了します。" + fileName + " " + testNo, e);
                // The entry has already been filled in, so rethrowing ends this file (after
                // runFile writes it) and then the whole run.
                throw ae;
            }
            // Any other failure, such as an unknown namespace or an unparsable inspect expression,
            // marks only this test NG.
            ret.put("result", "NG");
            ret.put("error", errorText(e));
            log.error("テスト実行NG " + fileName + " " + testNo, e);
        }
    }

    /**
     * テストDslファイルを読む（テストNo → TestInfo、記述順）.
     *
     * @param file テストDslファイル
     * @return テストNo → TestInfo
     */
    public Map<String, TestInfo> readTestFile(File file) throws IOException {
        // タイムスタンプは文字列のまま（イベントJSONと同じ形でエンジンへ渡す）
        LoaderOptions options = new LoaderOptions();
        // The anonymous Resolver keeps SnakeYAML's normal resolution and only turns the implicit
        // timestamp tag into a plain string. As a result, times inside inputObject reach the JSON
        // as written, and timetag is parsed from its text below. SafeConstructor builds only
        // standard maps, lists and scalars.
        Yaml yaml = new Yaml(new SafeConstructor(options), new Representer(new DumperOptions()), new DumperOptions(), options,
                new Resolver() {
            @Override
            public Tag resolve(NodeId kind, String value, boolean implicit) {
                Tag tag = super.resolve(kind, value, implicit);
                return Tag.TIMESTAMP.equals(tag) ? Tag.STR : tag;
            }
        });
        Map<String, Map<String, Object>> doc;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // The top level is expected to map each test number to a mapping; any other shape
            // fails with a ClassCastException when the entries are read, which becomes a
            // file-level error.
            doc = yaml.load(reader);
        }
        Map<String, TestInfo> tests = Maps.newLinkedHashMap();
        if (doc == null) {
            // An empty document loads as null and yields no tests, so runFile still writes a
            // result with an empty "tests" map.
            return tests;
        }
        for (Map.Entry<String, Map<String, Object>> entry : doc.entrySet()) {
            Map<String, Object> def = entry.getValue();
            TestInfo info = new TestInfo();
            // timetag must be ISO local date-time text; if it is missing, String.valueOf gives
            // "null", the parse fails and the whole file is rejected.
            info.setTimetag(LocalDateTime.parse(String.valueOf(def.get("timetag"))));
            if (def.get("inputObject") != null) {
                // The input events stay as the loaded maps and lists; createExecInfo serializes
                // them into one JSON array.
                info.getInputObject().addAll((List<Object>) def.get("inputObject"));
            }
            if (def.get("inspect") != null) {
                for (Object item : (List<Object>) def.get("inspect")) {
                    // Non-string items become text, so an inspect entry written as 100 is
                    // evaluated as the expression "100".
                    info.getInspect().add(String.valueOf(item));
                }
            }
            // Numeric test numbers are stored as strings, so a key 1 appears as "1" in the result.
            tests.put(String.valueOf(entry.getKey()), info);
        }
        return tests;
    }

    /**
     * テスト1件の実行パラメータを作る（検証項目はコンパイラの要素パーサでInferenceにする）.
     *
     * @param fileName テストDslファイル名（テストDSLルートからの相対パス）
     * @param testNo テストNo
     * @param info テスト情報
     * @return 実行パラメータ
     */
    public ExecInfo createExecInfo(String fileName, String testNo, TestInfo info) {
        // For example, "sample/order.dsl" gives namespace "sample/order"; a name without ".dsl" is
        // used whole. The result must equal a key of the compiled config map.
        String namespace = StringUtils.substringBeforeLast(fileName.replace('\\', '/'), ".dsl");
        DslConfig dslConfig = dslConfigSet.getDslConfigMap().get(namespace);
        if (dslConfig == null) {
            throw new IllegalArgumentException("テストDslファイルに対応するDslがありません。namespace:" + namespace);
        }
        ExecInfo exec = new ExecInfo();
        exec.setFileName(fileName);
        exec.setTestNo(testNo);
        exec.setTimetag(info.getTimetag());
        exec.setDslModel(dslModel);
        exec.setDslConfig(dslConfig);
        // All input events go to the engine as one JSON array string, which EventTransferImpl
        // turns into events in execute.
        exec.setEventStr(JacksonUtils.writeValueAsString(info.getInputObject()));
        for (String item : info.getInspect()) {
            // Each inspect expression is parsed by the same element parser the compiler uses, in
            // the namespace's config, so it can refer to anything the DSL itself can.
            ElementParserFactory parser = new ElementParserFactory(item, dslModel, dslConfig);
            parser.execute();
            // A null inference means the expression could not be parsed, which fails this test
            // with IllegalArgumentException.
            if (parser.getInference() == null) {
                throw new IllegalArgumentException("検証項目を解析できません:「" + item + "」");
            }
            exec.getExec().add(parser.getInference());
        }
        return exec;
    }

    /**
     * タイムタグの日付でDSLを取得する（DslProvider経由。ここでライセンス確認を行う）.
     *
     * @param exec 実行パラメータ
     */
    void loadDsl(ExecInfo exec) {
        // The time tag is set before DslUtils.getDsl because the DSL is chosen by the timetag's
        // date; the license check happens in that call, so this is where an
        // AuthenticationException originates.
        ThreadLocalTimeTag.getThreadInstance().setNow(exec.getTimetag());
        ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDsl());
    }

    /**
     * DSL取得後の実行: 入力をタイムタグでエンジンへ投入し、検証項目の値を返す.
     * <p>
     * ThreadLocalDslModel にDSLが入っていること。
     *
     * @param exec 実行パラメータ
     * @return 検証項目の値（inspectの順）
     */
    public List<Object> execute(ExecInfo exec) {
        // Repeated here so that execute also works when called directly instead of through main;
        // the wrapper is only installed once.
        useTestServices();
        // The timetag is set again for the same reason, so engine code sees the test's time as
        // "now".
        ThreadLocalTimeTag.getThreadInstance().setNow(exec.getTimetag());
        // Each call uses a new context, so facts registered in one test are not in the next test's
        // context.
        CallContext<Object> context = new StandardCallContext();
        // Events are registered and state is persisted before any inference runs, so the inspect
        // values reflect the state after the input.
        new Starter(context).run(new EventTransferImpl(exec.getEventStr(), exec.getTimetag()));
        List<Object> values = Lists.newArrayListWithCapacity(exec.getExec().size());
        for (Inference<CallContext<Object>> inference : exec.getExec()) {
            // Each inference is evaluated against the same context, in inspect order.
            values.add(inference.execute(context));
        }
        return values;
    }

    /**
     * コンパイル済DSL.
     */
    public DslModel getDslModel() {
        return dslModel;
    }

    /**
     * このスレッドの java.util.ServiceLoader がテストランナーのサービス登録を見るようにする.
     */
    public static void useTestServices() {
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        // The check keeps repeated calls from nesting wrappers; the previous loader becomes the
        // parent, so all other resources and classes still resolve as before.
        if (!(current instanceof TestServiceClassLoader)) {
            Thread.currentThread().setContextClassLoader(new TestServiceClassLoader(current));
        }
    }

    /**
     * SimpleStarter の DSL取得後の手順（イベント型調整、Fact登録、Engine実行、状態永続化）.
     */
    private static class Starter extends SimpleStarter {

        /**
         * The context is handed to SimpleStarter, whose context field the run method below uses.
         */
        Starter(CallContext<Object> context) {
            super(context);
        }

        /**
         * Runs only the steps after DSL loading, because the DSL is already in ThreadLocalDslModel
         * from loadDsl.
         */
        void run(EventTransfer engineDriver) {
            List<Event> events = engineDriver.getEvents();
            // With no events, nothing is registered or persisted, and the inspect expressions see
            // an empty context.
            if (events.isEmpty()) {
                return;
            }
            for (Event event : events) {
                if (event.getProperty() != null) {
                    // Only events that have properties get their date-typed values adjusted.
                    eventDateTypeReset(event);
                }
            }
            Set<String> watchDatomSet = Sets.newHashSet();
            Set<String> namespaceSet = Sets.newHashSet();
            for (Event event : events) {
                // Facts are keyed by full event name, so a later event with the same name replaces
                // an earlier one; the current event ends up as the last event in the list.
                context.getFactStore().put(event.getFullEventName(), event);
                context.setCurrentEvent(event);
                watchDatomSet.add(event.getFullEventName());
                namespaceSet.add(event.getNamespace());
            }
            // The set of namespaces of all input events is stored under a fixed key next to the
            // events.
            context.getFactStore().put("#NAMESPACE_KEY#", namespaceSet);
            context.watchDatomEvent(watchDatomSet);
            // State is persisted after all events are registered and watched.
            onPersist();
        }
    }

    /**
     * META-INF/services の問い合わせに SERVICES を返すクラスローダー（それ以外は親へ）.
     */
    private static class TestServiceClassLoader extends ClassLoader {

        TestServiceClassLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            // Only names that exactly match a SERVICES key are answered here; all others go to the
            // parent. For these names, the parent's META-INF/services files are not returned at
            // all, so the test doubles replace the product's registrations.
            String providers = SERVICES.get(name);
            if (providers == null) {
                return super.getResources(name);
            }
            // ErrorDataPersistence maps to two newline-separated class names, so ServiceLoader
            // sees two providers for it.
            byte[] bytes = providers.getBytes(StandardCharsets.UTF_8);
            // A custom handler is passed because "testdsl" is not a registered URL protocol;
            // without one, the URL constructor would throw MalformedURLException.
            URL url = new URL(null, "testdsl:" + name, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new URLConnection(u) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            // Each call returns a new stream over the same bytes, so the
                            // registration can be read any number of times.
                            return new ByteArrayInputStream(bytes);
                        }
                    };
                }
            });
            return Collections.enumeration(Collections.singletonList(url));
        }
    }

    /**
     * ログファイルを開く（ルートロガーへファイル出力を追加し、このパッケージはINFO以上）.
     */
    private void openLog() {
        // getContext(false) returns the context currently in use, so the appender is added to the
        // live configuration.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // Append mode keeps earlier runs' lines in the same log file.
        FileAppender appender = FileAppender.newBuilder().setName("TestDslLog").withFileName(logfilepath)
                .withAppend(true).setConfiguration(config)
                .setLayout(PatternLayout.newBuilder().withConfiguration(config)
                        .withPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %logger{1} - %msg%n").build())
                .build();
        appender.start();
        config.addAppender(appender);
        // The appender is attached to the root logger with no level or filter, so everything the
        // root passes on is written to the file.
        config.getRootLogger().addAppender(appender, null, null);
        // Loggers pick up the configuration change only after updateLoggers.
        ctx.updateLoggers();
        // INFO is forced for this class's package and its subpackages, so the runner's progress
        // lines appear whatever the base configuration sets.
        Configurator.setLevel(TestDslMain.class.getPackage().getName(), Level.INFO);
    }

    /**
     * テスト結果を結果フォルダへ出力する（テストDslファイルの相対パスで、拡張子.json）.
     */
    private void writeResult(String fileName, Map<String, Object> results) throws IOException {
        // For example, "sample/order.dsl" is written to outputPath/sample/order.json.
        Path out = new File(outputPath, StringUtils.substringBeforeLast(fileName, ".dsl") + ".json").toPath();
        // Missing subfolders are created to mirror the test tree.
        Files.createDirectories(out.toAbsolutePath().getParent());
        Map<String, Object> doc = Maps.newLinkedHashMap();
        doc.put("file", fileName);
        doc.put("tests", results);
        // Files.write with default options replaces any result left by an earlier run.
        Files.write(out, RESULT_MAPPER.writeValueAsBytes(doc));
        log.info("結果を出力しました:" + out);
    }

    /**
     * テストDSLルートからの相対パス（区切りは/）.
     */
    private String relativeName(File file) {
        // Both paths are made absolute and normalized, so relative or dotted paths compare
        // correctly; a file outside the root gets leading "../" segments.
        Path root = new File(testDslFilePath).toPath().toAbsolutePath().normalize();
        return root.relativize(file.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
    }

    private static AuthenticationException findAuthenticationException(Throwable e) {
        // The chain starts with e itself, so the outermost AuthenticationException is returned;
        // null means there is none.
        for (Throwable t : Throwables.getCausalChain(e)) {
            if (t instanceof AuthenticationException) {
                return (AuthenticationException) t;
            }
        }
        return null;
    }

    /**
     * Gives, for example, "IllegalStateException: a <- IOException: b", from the outer exception
     * down to the root cause; a missing message prints as "null".
     */
    private static String errorText(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t : Throwables.getCausalChain(e)) {
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }

    private static Object toResultValue(Object value) {
        // These types are written directly by RESULT_MAPPER, with temporals as ISO text because
        // timestamps are turned off; any other value is written as its toString text.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Temporal || value instanceof Collection || value instanceof Map) {
            return value;
        }
        return String.valueOf(value);
    }
}
