/*
 * Mutable holder for one verification run. It carries the source file name, test number and time
 * tag, the parsed DslModel and its DslConfig, the registered event string and Condition, and a
 * list of Inference entries gathered during execution. All fields start null except that list and
 * are filled through setters.
 */
package jp.co.allatia.stateengine.test;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.List;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

/**
 * 検証実行パラメータ
 */
public class ExecInfo {

    // ファイル名
    private String fileName;

    // テストNo
    private String testNo;

    // タイムタグ
    private LocalDateTime timetag;

    // DslModel
    private DslModel dslModel;

    // DslConfig
    private DslConfig dslConfig;

    // 実行情報
    private List<Inference> exec = Lists.newArrayList();

    // 登録文字列
    private String eventStr;

    // Condition
    private Condition conditon;

    public String getEventStr() {
        return eventStr;
    }

    public void setEventStr(String eventStr) {
        this.eventStr = eventStr;
    }

    public Condition getConditon() {
        return conditon;
    }

    public void setConditon(Condition conditon) {
        this.conditon = conditon;
    }

    public DslConfig getDslConfig() {
        return dslConfig;
    }

    public void setDslConfig(DslConfig dslConfig) {
        this.dslConfig = dslConfig;
    }

    /**
     * There is no setter and the list is created empty with the object, so it is never null here
     * and callers add entries to the returned list itself.
     */
    public List<Inference> getExec() {
        return exec;
    }

    public LocalDateTime getTimetag() {
        return timetag;
    }

    public void setTimetag(LocalDateTime timetag) {
        this.timetag = timetag;
    }

    public DslModel getDslModel() {
        return dslModel;
    }

    public void setDslModel(DslModel dslModel) {
        this.dslModel = dslModel;
    }

    public String getTestNo() {
        return testNo;
    }

    public void setTestNo(String testNo) {
        this.testNo = testNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
