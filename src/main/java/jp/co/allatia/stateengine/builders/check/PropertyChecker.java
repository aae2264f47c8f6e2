/*
 * For each effect and persist entry of the parsed model, compares how many fields it sets with how
 * many attributes its target declares, and returns a message for each mismatch. Only the counts
 * are compared, not attribute names or types.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Effector;
import jp.co.allatia.stateengine.model.datom.Persister;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

public class PropertyChecker implements Checker {

    /** DSLモデル */
    private DslModel dslModel;

    /** DSL構文定義集合 */
    private DslConfigSet dslConfigSet;

    public PropertyChecker(DslModel dslModel, DslConfigSet dslConfigSet) {
        this.dslModel = dslModel;
        this.dslConfigSet = dslConfigSet;
    }

    /**
     * 
     * DSLモデルを解析して、チェックします。
     * 
     * @see jp.co.allatia.stateengine.builders.check.Checker#check()
     */
    @Override
    public List<String> check() {
        List<String> ret = Lists.newArrayList();
        // DSLモデルを解析して、チェックします。
        ret.addAll(checkEffector());
        ret.addAll(checkPersister());
        return ret;
    }

    /**
     * 
     * Effect分を解析して、属性の一致チェックを行う
     */
    private List<String> checkEffector() {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, Effector> entry : dslModel.getEffectComponent().getEffectorMap().entrySet()) {
            // Attributes are looked up by the effector's id, and field values by the effect's own
            // name.
            Map<String, AttributeClazz> effectorAttributes = dslModel.getEffectorComponent().getEffectorAttributeClazzMap().get(entry.getValue().getId());
            Map<String, Inference> effectFields = dslModel.getEffectComponent().getFieldValueInference().get(entry.getKey());
            // An effect may set fewer fields than its effector declares but not more. Example: 3
            // attributes with 2 fields passes; 3 attributes with 4 fields produces a message.
            if (effectorAttributes.size() < effectFields.size()) {
                ret.add("「" + entry.getKey() + "」と「" + entry.getValue().getId() + "」の属性定義が合わないです。");
            }

        }

        return ret;
    }

    /**
     * Persist部分を解析して、属性のチェックを行う
     */
    private List<String> checkPersister() {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, Persister> entry : dslModel.getPersistComponent().getGetPersisterMap().entrySet()) {
            Map<String, AttributeClazz> persisterAttributes = dslModel.getPersisterComponent().getAttributeClazzMap().get(entry.getValue().getId());
            Map<String, Inference> persistFields = dslModel.getPersistComponent().getFieldValueInference().get(entry.getKey());
            // Persist entries are stricter than effects because the counts must be equal. Here 3
            // attributes with 2 fields already produces a message.
            if (persisterAttributes.size() != persistFields.size()) {
                ret.add("「" + entry.getKey() + "」と「" + entry.getValue().getId() + "」の属性定義が合わないです。");
            }
        }
        return ret;
    }
}
