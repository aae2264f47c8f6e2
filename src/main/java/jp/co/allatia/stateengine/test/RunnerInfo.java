/*
 * Control settings for a test runner: whether effects fire, function mocks and SQL mocks keyed by
 * string. Lombok @Data generates accessors, equals, hashCode and toString for the outer class and
 * both nested classes.
 */
package jp.co.allatia.stateengine.test;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.function.FunctionInvoker;

import lombok.Data;

/**
 * Runner制御情報
 *
 */
@Data
public class RunnerInfo {

    // エフェクト制御フラグ
    private boolean effectOn = true;

    // 関数モック情報
    private List<FunctionInfo> functionInfo;

    // Mysql検索条件
    private Map<String, List<MysqlInfo>> MysqlInfo;

    @Data
    public static class FunctionInfo{

        // 関数パス
        private String methodDslName;

        // 擬制引数
        private String[] parameter;

        // 戻り値
        private Object returnValue;

        // 関数識別子
        private FunctionInvoker functionInvoker;

        // 推論用パラメータ
        private Inference ret;

    }
    /**
     * Pairs fake parameters with a fake result set; result is a LinkedHashMap so entries keep
     * insertion order, and Lombok names the isStruct accessors isStruct and setStruct.
     */
    @Data
    public static class MysqlInfo{
        // 擬制パラメータ
        private Map<String, Object> params;

        // 擬制結果セット
        private Map<String, Object> result = Maps.newLinkedHashMap();

        // 構造体フラグ
        private boolean isStruct;

        // SQLパラメータ推論用
        private Inference paramsInfer;

        // SQL結果推論用
        private Inference ret;
    }
}
