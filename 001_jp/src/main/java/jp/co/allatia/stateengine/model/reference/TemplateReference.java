/*
 * Resolves a template parameter at run time: it takes the namespaces recorded in the fact store,
 * widens each with its imports from the thread's DSL model, and looks up the inference that the
 * template component registered for this container and parameter. The first match found is
 * executed and its result returned; if none is found a StateEngineException is thrown.
 */
package jp.co.allatia.stateengine.model.reference;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.Inference;

/**
 * テンプレート参照
 */
public class TemplateReference implements Inference<CallContext<Object>> {

    private static final long serialVersionUID = -4813970226220527809L;

    private String containerDslName;

    private String parameterDslName;

    public TemplateReference(String containerDslName, String parameterDslName) {
        this.containerDslName = containerDslName;
        this.parameterDslName = parameterDslName;
    }

    @Override
    public Object execute(CallContext<Object> context) {

        // The fact store must already hold a set of namespaces under this key before execute runs.
        @SuppressWarnings("unchecked")
        Set<String> namespaceSet =
                (Set<String>) context.getFactStore().get("#NAMESPACE_KEY#");

        for (String namespace : namespaceSet) {
            Set<String> importNameSpaceSet =
                    ThreadLocalDslModel.getThreadInstance().getDsl().getImportNamespace()
                            .get(namespace);


            // Each namespace is searched together with the namespaces it imports; a namespace with
            // no import entry is searched alone.
            Set<String> localImportNameSpaceSet = Sets.newHashSet(namespace);
            if (importNameSpaceSet != null) {
                localImportNameSpaceSet.addAll(importNameSpaceSet);
            }
            // The set is a HashSet, so when several of these namespaces define the same container,
            // which one is used is not fixed.
            for (String importNameSpace : localImportNameSpaceSet) {
                // namespaceを使ってテンプレート宣言しているパラメータを特定する
                Map<String, Map<String, Inference>> templateDslNameMap =
                        ThreadLocalDslModel.getThreadInstance().getDsl().getTemplateComponent()
                                .getTemplateFieldInference().get(importNameSpace);
                if (templateDslNameMap != null) {

                    // パラメータの実推論を特定して、実行する
                    Map<String, Inference> paraMap = templateDslNameMap.get(this.containerDslName);
                    if (paraMap != null) {
                        // Returns as soon as a namespace defines the container, so the remaining
                        // namespaces are not consulted.
                        return paraMap.get(this.parameterDslName).execute(context);
                    }

                }
            }

        }
        // テンプレート執行できなかったパラメータ
        throw new StateEngineException(ErrorKind.OTHER_ERROR, "「" + this.containerDslName
                + "」のパラメータ「" + this.parameterDslName + "」を確定できません");
    }

    @Override
    public String getReturnTypeKey() {
        // For example, container "c" and parameter "p" give "TemplateReference_c_p".
        return this.getClass().getSimpleName() + "_" + this.containerDslName + "_"
                + this.parameterDslName;
    }

}
