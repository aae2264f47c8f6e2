/*
 * Holds a time tag, a list of input objects and a list of inspection item strings for a single DSL
 * check. Both lists start empty, but their setters replace them wholesale, so a caller can also
 * set null.
 */
package jp.co.allatia.stateengine.test;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Dsl単体検証クラス
 *
 */
public class TestInfo {

    public LocalDateTime getTimetag() {
        return timetag;
    }

    public void setTimetag(LocalDateTime timetag) {
        this.timetag = timetag;
    }

    public List<String> getInspect() {
        return inspect;
    }

    public void setInspect(List<String> inspect) {
        this.inspect = inspect;
    }

    public List<Object> getInputObject() {
        return inputObject;
    }

    public void setInputObject(List<Object> inputObject) {
        this.inputObject = inputObject;
    }

    // タイムタグ
    private LocalDateTime timetag;

    //入力データ
    private List<Object> inputObject = Lists.newArrayList();

    //検証項目
    private List<String> inspect = Lists.newArrayList();

}
