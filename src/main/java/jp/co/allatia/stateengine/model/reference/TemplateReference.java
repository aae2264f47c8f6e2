/*
 * Resolves a template parameter by searching namespaces for a template field inference registered
 * under the container name and parameter name. The namespaces are those recorded in the fact store
 * under #NAMESPACE_KEY#, each together with the namespaces it imports. The DSL model comes from
 * ThreadLocalDslModel, so it must be bound to the current thread before execute runs. The first
 * match is executed with the same context and its result returned; if nothing matches, OTHER_ERROR
 * is thrown.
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

public class TemplateReference implements Inference<CallContext<Object>> {

	private static final long serialVersionUID = -4813970226220527809L;

	// テンプレートコンテナ
	private String containerDslName;

	// パラメータの名称
	private String parameterDslName;

	public TemplateReference(String containerDslName, String parameterDslName) {
		this.containerDslName = containerDslName;

		this.parameterDslName = parameterDslName;
	}

	/**
	 * テンプレートコンテナからパラメータを取得する。
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object execute(CallContext<Object> context) {

		// 自身のNamespaceを取得する。
		Set<String> namespaceSet = (Set<String>) context.getFactStore().get("#NAMESPACE_KEY#");

		for (String namespace : namespaceSet) {

			// インポートしているNamespace
			Set<String> importNameSpaceSet = (Set<String>) ThreadLocalDslModel.getThreadInstance().getDsl()
					.getImportNamespace().get(namespace);

			// The namespace itself is searched along with its imports. Building a fresh set means
			// addAll never alters the DSL's own import set.
			Set<String> localImportNameSpaceSet = Sets.newHashSet(namespace);

			if (importNameSpaceSet != null) {
				localImportNameSpaceSet.addAll(importNameSpaceSet);
			}

			// HashSet iteration order decides which namespace is tried first when several define
			// the same container.
			for (String importNameSpace : localImportNameSpaceSet) {
				Map<String, Map<String, Inference>> templateDslNameMap = (Map) ThreadLocalDslModel.getThreadInstance()
						.getDsl().getTemplateComponent().getTemplateFieldInference().get(importNameSpace);

				if (templateDslNameMap != null) {

					Map<String, Inference> paraMap = templateDslNameMap.get(containerDslName);

					if (paraMap != null) {
						// Returns on the first namespace whose map holds the container, without
						// looking at later namespaces.
						return paraMap.get(parameterDslName).execute(context);
					}
				}
			}
		}

		throw new StateEngineException(ErrorKind.OTHER_ERROR,
				"「" + containerDslName + "」のパラメーター「" + parameterDslName + "」を確定できません");
	}

	@Override
	public String getReturnTypeKey() {
		return this.getClass().getSimpleName() + "_" + containerDslName + "_" + parameterDslName;
	}
}
