/*
 * Resolves one template parameter while a DSL is evaluated, and hands the call on to the inference
 * registered for it. The constructor fixes a container name and a parameter name. execute reads
 * the namespace set from the context store and adds each namespace's imports from the thread-local
 * DSL model. It then searches those namespaces' template field inferences for the container and
 * calls the parameter's inference with the same context. If no namespace has the container, it
 * throws StateEngineException.
 */
package jp.co.allatia.stateengine.model.reference;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.Inference;

/**
 * テンプレートDSLをDerivationする.
 */
public class TemplateReference implements Inference<CallContext<Object>> {

    /** SerialVersionID. */
    private static final long serialVersionUID = -4813970226220527809L;

    // テンプレート(コンテナ)DSL名
    private String containerDslName;

    // パラメーターDSL名
    private String parameterDslName;

    /**
     * コンストラクタ.
     *
     * @param containerDslName テンプレート(コンテナ)DSL名
     * @param parameterDslName パラメーターDSL名
     */
    public TemplateReference(String containerDslName, String parameterDslName) {
        this.containerDslName = containerDslName;
        this.parameterDslName = parameterDslName;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // The store must hold a set under this key; if the entry is missing, the loop below throws
        // NullPointerException.
        Set<String> namespaceSet
            = (Set<String>) context.getStore().get("#NAMESPACE_KEY#");
        /**
         * namespace自身と、そのnamespaceに紐づくすべてのインポートされたnamespace単位で、参照を行う。
         */
        for (String namespace : namespaceSet) {
            Set<String> importNameSpaceSet = (Set<String>) ThreadLocalDslModel.getThreadInstance()
                                                                .getDsl()
                                                                .getImportNamespace()
                                                                .get(namespace);
            // The namespace is seeded into its own search set, so a namespace with no imports
            // (null) is still searched. HashSet order decides which namespace wins when several
            // define the container.
            Set<String> localImportNameSpaceSet = Sets.newHashSet(namespace);
            if (importNameSpaceSet != null) {
                localImportNameSpaceSet.addAll(importNameSpaceSet);
            }

            for (String importNameSpace : localImportNameSpaceSet) {
              Map<String, Map<String, Inference>> templateDslNameMap
                  = (Map<String, Map<String, Inference>>) ThreadLocalDslModel.getThreadInstance()
                                   .getDsl()
                                   .getTemplateComponent()
                                   .getTemplateFieldInference()
                                   .get(importNameSpace);
              if (templateDslNameMap != null) {
                  Map<String, Inference> paraMap = templateDslNameMap.get(containerDslName);
                  // Finding the container ends the whole search. The parameter is looked up only
                  // in this map, and no further namespaces are tried.
                  if (paraMap != null) {
                      return paraMap.get(parameterDslName)
                                   .execute(context);
                  }
              }
            }
        }

        // Reached only when none of the namespaces or their imports maps containerDslName.
        throw new StateEngineException(
            "「" + containerDslName + "」" + "のパラメーター「" + parameterDslName + "」を確定できません");
    }

    @Override
    public String getReturnTypeKey() {
        // For example, container "foo" with parameter "bar" gives "TemplateReference_foo_bar".
        return getClass().getSimpleName() 
               + "_" + containerDslName
               + "_" + parameterDslName;
    }

}
