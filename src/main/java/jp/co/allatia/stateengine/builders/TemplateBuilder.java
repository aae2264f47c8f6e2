/*
 * Builds a TemplateComponent that records an inference for each comma-separated field of each
 * imported template DSL in the current namespace. doBuild splits each import's field list and
 * hands each field to an ElementParserFactory together with the DSL model and config. It stores
 * the resulting inference under the template name at the same position in the imported definition.
 * getTemplateKey finds that definition by checking whether the name is a variant, a persister or a
 * read definition, in that order.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.PersisterElementParser;
import jp.co.allatia.stateengine.builders.element.ReadElementParser;
import jp.co.allatia.stateengine.builders.element.VariantElementParser;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.PersisterDef;
import jp.co.allatia.stateengine.model.Definition.ReadDef;
import jp.co.allatia.stateengine.model.Definition.VariantDef;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.TemplateComponent;
import jp.co.allatia.stateengine.util.DslParserUtils;

public class TemplateBuilder extends AbstractBuilder<TemplateComponent> {

	private DslConfig dslConfig;
	private DslModel dslModel;

	public TemplateBuilder(DslConfig dslConfig, DslModel dslmodel) {
		super();
		this.dslConfig = dslConfig;
		this.dslModel = dslmodel;
	}

	@Override
	protected TemplateComponent doBuild() {
		TemplateComponent ret = new TemplateComponent();
		
		for (Map.Entry<String, String> entry : dslConfig.getImportInfoTemplateMap().entrySet()) {
			// The namespace map is created on first use; the namespace stays the same for the
			// whole loop, so this happens at most once per build.
			if (ret.getTemplateFieldInference().get(dslConfig.getNamespace()) == null) {
				ret.getTemplateFieldInference().put(dslConfig.getNamespace(), Maps.newHashMap());
			}
			String dslName = DslParserUtils.getDslNameWithSpace(entry.getKey(), dslConfig);
			ret.getTemplateFieldInference().get(dslConfig.getNamespace()).put(dslName, Maps.newHashMap());

			// 内容をカンマ毎に分割する
			String[] fields = entry.getValue()
					.split("[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))");
			// The split breaks only on commas outside double quotes, single quotes and
			// parentheses: "a, b(x,y), 'c,d'" yields "a", " b(x,y)" and " 'c,d'". Template names
			// are split with the same pattern, so positions line up.
			int index = 0;
			for (String field : fields) {
				ElementParserFactory f = new ElementParserFactory(field.trim(), dslModel, dslConfig);
				f.execute();
				// A field that no element parser recognises yields no inference and aborts the
				// whole build, with the namespace, DSL name and raw field in the message.
				if (f.getInference() == null) {
					throw new DslParserException(dslConfig.getNamespace() + " に未定義のテンプレート属性があります:"
							+ "「" + dslName + "」の " + "「" + field + "」");
				}
				// Field i is keyed by the i-th template name of the definition, so the definition
				// must list at least as many names as the import lists fields.
				ret.getTemplateFieldInference().get(dslConfig.getNamespace()).get(dslName)
						.put(getTemplateKey(entry.getKey(),index), f.getInference());
				index++;

			}
		}
		return ret;
	}
	
	private String getTemplateKey(String dslName,int index) {
		// When an import name is present, it is used in place of the namespace-qualified name to
		// find the definition.
		String importDslName = DslParserUtils.getImportName(dslName,dslConfig);
		dslName = importDslName==null?DslParserUtils.getDslNameWithSpace(dslName, dslConfig):importDslName;
		// The checks run in the order variant, persister, read; the first match supplies the
		// comma-separated template names.
		if(VariantElementParser.isVariant(dslName, dslConfig)) {
			VariantDef def = ElementParserFactory.getDslConfig(dslName, dslConfig).getVariantMap().get(dslName);
			String[] tempnames = def.getTemplateNames()
					.split("[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))");
			return tempnames[index].trim();
		}
		else if(PersisterElementParser.isPersister(dslName, dslConfig)) {
			PersisterDef def = ElementParserFactory.getDslConfig(dslName, dslConfig).getPersisterMap().get(dslName);
			String[] tempnames = def.getTemplateNames()
					.split("[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))");
			return tempnames[index].trim();
		}
		else if(ReadElementParser.isRead(dslName, dslConfig)) {
			ReadDef def = ElementParserFactory.getDslConfig(dslName, dslConfig).getReadMap().get(dslName);
			String[] tempnames = def.getTemplateNames()
					.split("[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))");
			return tempnames[index].trim();
		}else 
			throw new DslParserException("unsuppoerted template dsl:「" + dslConfig.getNamespace() + "」 「" + dslName + "」");

	}
}
