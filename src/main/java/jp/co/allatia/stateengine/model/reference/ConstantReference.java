/*
 * Inference that ignores the context and returns the object fixed at construction, which may be
 * null.
 */
package jp.co.allatia.stateengine.model.reference;

import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.lang.ObjectUtils;

public class ConstantReference<C> implements Inference<C> {
    private static final long serialVersionUID = 6413231348042938870L;

    private Object obj;

    public ConstantReference(Object obj) {
        this.obj = obj;
    }

    @Override
    public Object execute(C context) {
        return obj;
    }

    public Object getObj() {
        return obj;
    }

    @Override
    public String getReturnTypeKey() {
        // The key joins the class name, the value's runtime class (empty for null) and its string
        // form. For example, Integer 5 gives ConstantReference_class java.lang.Integer_5.
        return getClass().getSimpleName() + "_" + (obj != null ? obj.getClass() : "")
                + "_" + ObjectUtils.toString(obj);
    }
}
