/*
 * Turns a string such as "round(x)" into a FunctionInvoker. It looks up the name before the first
 * "(" in the annotated function map, then parses the arguments against that Java method's
 * parameter types. isFunction decides whether text belongs here and throws for function-shaped
 * text with an unknown name. Round calls get their omitted precision and mode filled in before the
 * arguments are parsed. The Java return class is kept so that getReturnType can report it as a DSL
 * type name.
 */
package jp.co.allatia.stateengine.builders.element;

import java.lang.reflect.Method;

import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.function.FunctionInvoker;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DslAnnotationUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.FunctionUtils;
import jp.co.allatia.stateengine.util.MethodParameterUtils;
import jp.co.allatia.stateengine.util.TypeUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionElementParser extends ElementParserFactory {
	private final static Logger log = LoggerFactory.getLogger(FunctionElementParser.class);
	private Class<?> returnClazz;

	public FunctionElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
		super(inputObject, dslModel, dslConfig);
	}

	@Override
	protected void parser() {
		String str = (String) inputObject;
		String methodDslName = StringUtils.substringBefore(str, "(");
		Method method = DslAnnotationUtils.getFunctionMethodMap().get(methodDslName);
		// round関数の場合、省略された引数にデフォルト値を補います。
		if (isRound(str)) {
			str = setRoundDefaultParameters(str);
		}
		if (method != null) {
			Inference[] args = null;
			try {
				// A parse failure is rethrown with the full call text, including any round
				// defaults added above.
				args = MethodParameterUtils.parserMethodParameter(null, str, dslModel, dslConfig, method.getParameterTypes());
			} catch (DslParserException e) {
				throw new DslParserException("「" + str + "」に合う関数が存在しない", e);
			}
			// When the brackets hold something but no arguments came back, the parser only logs at
			// trace level and leaves inference and returnClazz unset. Empty brackets with null
			// args still build an invoker.
			if (args == null && StringUtils.isNotEmpty(DslParserUtils.getStrInBrackets(str))) {
				log.trace("引数あり、引数解析失敗:" + str);
			} else {
				inference = new FunctionInvoker(method.getDeclaringClass(), methodDslName, args,
						method.getParameterTypes());
				returnClazz = method.getReturnType();
			}
		} else {
			throw new DslParserException("「" + str + "」に合う関数が存在しない");
		}
	}

	public static boolean isFunction(Object inputObject) {
		if (inputObject instanceof String) {
			String str = (String) inputObject;
			// The text must end with ")", so for example "f(x) + 1" returns false here.
			if (DslParserUtils.isWithBrackets(str) && str.endsWith(")")) {
				String methodDslName = StringUtils.substringBefore(str, "(");
				Method method = DslAnnotationUtils.getFunctionMethodMap().get(methodDslName);
				if (method != null) {
					return true;
				} else if (DslParserUtils.isFunctionFormat(str)) {
					throw new DslParserException("「" + str + "」に合う関数が存在しない");
				}
			}
		}
		return false;
	}

	private boolean isRound(String str) {
		return str.trim().startsWith("round(");
	}

	private String setRoundDefaultParameters(String str) {
		String parameter = DslParserUtils.getStrInBrackets(str).replaceAll(",", "");
		// 何も入力しない場合エラーで返ります
		FunctionUtils.errorWhenEmpty("round", parameter);
		// Splits on runs of commas that lie outside single and double quotes and outside nested
		// parentheses, so "round(f(a,b),2)" yields two arguments.
		String[] args = DslParserUtils.getStrInBrackets(str).split(
				"[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))");
		// 3つ引数が入力された場合パラメータチェック
		if (args.length == 3) {
			// The second argument must be a plain integer with an optional sign and no leading
			// zeros: "-1", "+2" and "0" pass, while "01", "1.5" and " 2" fail.
			if (!args[1].matches("(-|\\+)?(0|[1-9]\\d*)")) {
				throw new DslParserException("round関数の第2引数は、数字以外の値が設定されています。");
			}

			if (!args[2].matches("(up|down)")) {
				throw new DslParserException("round関数の第3引数は、up|down以外の値が設定されています。");
			}
			return str;
		}
		// 2つ引数が入力された場合デフォルトのmode->half_upを入れる
		else if (args.length == 2) {
			if (!args[1].matches("(-|\\+)?(0|[1-9]\\d*)")) {
				throw new DslParserException("round関数の第2引数は、数字以外の値が設定されています。");
			}
			// Drops the closing ")" and appends the default mode, so "round(x,2)" becomes
			// "round(x,2, half_up)". One argument works the same way: "round(x)" becomes "round(x,
			// 0,half_up)".
			return str.substring(0, str.length() - 1) + ", half_up)";
		// 1つ引数が入力された場合デフォルトの(precision, mode) -> (0, half_up)を入れる
		} else if (args.length == 1) {
			return str.substring(0, str.length() - 1) + ", 0,half_up)";
		}
		// Reached when the split yields more than three arguments.
		throw new DslParserException("「" + str + "」に合う関数が存在しない");
	}

	@Override
	public AttributeClazz getReturnType() {
		AttributeClazz az = new AttributeClazz();
		if (inference != null) {
			// If no invoker was built, the returned AttributeClazz has no type name set.
			az.setDefTypeName(TypeUtils.getDslTypeNameFromClazz(returnClazz));
		}
		return az;
	}
}
