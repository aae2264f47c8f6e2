/*
 * Decorates another inference with a data type string; execution passes straight through to the
 * wrapped inference.
 */
package jp.co.allatia.stateengine.model;

public class RuturnTypeWrapperInference<C> implements Inference<C> {

    private static final long serialVersionUID = -2774423409890038795L;

    private Inference<C> inference;

    /**
     * The data type is transient, so after deserialization it reads as null while the wrapped
     * inference is restored.
     */
    private transient String dataType;

    public RuturnTypeWrapperInference(Inference<C> inference, String dataType) {
        this.inference = inference;
        this.dataType = dataType;
    }

    @Override
    public Object execute(C context) {
        return inference.execute(context);
    }

    public Inference<C> getInference() {
        return inference;
    }

    public String getDataType() {
        return dataType;
    }
}
