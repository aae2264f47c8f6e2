/*
 * Holds the data for one operand of a calculation: the engine variant name, the inference it
 * resolves to, and a flag saying whether it is a string. It is a plain mutable holder with no
 * logic of its own.
 */
package jp.co.allatia.stateengine.builders.element.assist;

import jp.co.allatia.stateengine.model.Inference;

/**
 *
 * 計算式のアシストクラス
 *
 */
public class CalcAssist {

    /**
     * 変数名
     */
    private String engineVariantName;

    /**
     * The inference paired with engineVariantName, set by the constructor and replaceable through
     * setInference.
     */
    private Inference Inference;

    /**
     * 文字列かどうか
     */
    private boolean isString;

    /**
     * The string flag is not set here, so it starts false until setString is called.
     */
    public CalcAssist(String engineVariantName, Inference inference) {
        super();
        this.engineVariantName = engineVariantName;
        this.Inference = inference;
    }

    /**
     * @return engineVariantName
     */
    public String getEngineVariantName() {
        return engineVariantName;
    }

    /**
     * @param engineVariantName セットする engineVariantName
     */
    public void setEngineVariantName(String engineVariantName) {
        this.engineVariantName = engineVariantName;
    }

    /**
     * @return inference
     */
    public Inference getInference() {
        return Inference;
    }

    /**
     * @param inference セットする inference
     */
    public void setInference(Inference inference) {
        Inference = inference;
    }

    /**
     * @return isString
     */
    public boolean isString() {
        return isString;
    }

    /**
     * @param isString セットする isString
     */
    public void setString(boolean isString) {
        this.isString = isString;
    }

}
