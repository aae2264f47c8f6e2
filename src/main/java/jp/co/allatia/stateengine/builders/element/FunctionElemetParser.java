/*
 * Turns a DSL function-call string such as "round(x,2)" into a FunctionInvoker. It looks up the
 * registered method by the text before the first "(" and, for round, fills in missing arguments.
 * It then parses the arguments against the method's parameter types and keeps the return type for
 * getReturnType. The static isFunction check decides whether an input should be parsed this way at
 * all.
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

public class FunctionElemetParser extends ElementParserFactory {

	private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager
			.getLogger(FunctionElemetParser.class);

	/**
	 * Set only when parser builds an inference; getReturnType reads it.
	 */
	private Class<?> returnClazz;

	public FunctionElemetParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
		super(inputObject, dslModel, dslConfig);
	}

	@Override
	protected void parser() {

		String funcStr = (String) inputObject;
		String methodName = StringUtils.substringBefore(funcStr, "(");
		Method methodFun = DslAnnotationUtils.getFunctionMethodMap().get(methodName);



		// The rewrite must happen before argument parsing, so that the parser always sees round's
		// full three-argument form.
		if(isRound(funcStr)){
			funcStr = setRoundDefaultParameters(funcStr);
		}
		if (methodFun != null) {
			Inference[] setParametes = null;
			try {
				setParametes = MethodParameterUtils.parserMethodParameter(null, funcStr, dslModel,
						dslConfig, methodFun.getParameterTypes());
			} catch (DslParserException e) {
				throw new DslParserException("「" + funcStr + "」に合う関数が存在しない", e);
			}
			// A null result with non-empty bracket text leaves inference unset and only logs a
			// trace; empty brackets with null parameters still build an invoker.
			if (setParametes == null && StringUtils.isNotEmpty(DslParserUtils.getStrInBrackets(funcStr))) {
				log.trace("引数あり、引数解析失敗:" + funcStr);
			} else {
				this.inference = new FunctionInvoker(methodFun.getDeclaringClass(), methodName, setParametes,
						methodFun.getParameterTypes());
				this.returnClazz = methodFun.getReturnType();
			}
		} else {
			throw new DslParserException("「" + funcStr + "」に合う関数が存在しない");
		}
	}

	/**
	 * Returns true only for a String with brackets that ends in ")" and whose name is registered;
	 * an unregistered name in function format throws instead of returning false.
	 */
	public static boolean isFunction(Object inputObject) {
		if (inputObject instanceof String) {
			String funcStr = (String) inputObject;
			if (DslParserUtils.isWithBrackets(funcStr) && funcStr.endsWith(")")) {
				String methodName = StringUtils.substringBefore(funcStr, "(");
				Method method = DslAnnotationUtils.getFunctionMethodMap().get(methodName);
				if (method != null) {
					return true;
				}else{
					if (DslParserUtils.isFunctionFormat(funcStr)) {
						throw new DslParserException("「" + funcStr + "」に合う関数が存在しない");
					}
				}
			}
		}
		return false;
	}

	private boolean isRound(String funcStr) {
		return funcStr.trim().startsWith("round(");
	}

	private String setRoundDefaultParameters(String funcStr) {
		String str = DslParserUtils.getStrInBrackets(funcStr);
		// Commas are removed only for the emptiness check; the split below works on the original
		// bracket text.
		str = str.replaceAll(",", "");
		FunctionUtils.errorWhenEmpty("round", str);

        // Splits on commas that lie outside double- and single-quoted text and whose following
        // text reaches a "(" or the end before any ")", so commas inside a nested call stay in one
        // argument.
        String regex = "[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))";
		String[] arr = DslParserUtils.getStrInBrackets(funcStr).split(regex);

		// With three arguments, the second must be an optionally signed integer without leading
		// zeros and the third exactly up or down; the string is then returned unchanged.
		if(arr.length==3){
			if(!arr[1].matches("(-|\\+)?(0|[1-9]\\d*)")){
				throw new DslParserException("round関数の第2引数は、数字以外の値が設定されています。");
			}
			//case: round(aa,0,aa)
			if(!arr[2].matches("(up|down)")){
				throw new DslParserException("round関数の第3引数は、up|down以外の値が設定されています。");
			}

			return funcStr;
		}else if(arr.length==2){
			if(!arr[1].matches("(-|\\+)?(0|[1-9]\\d*)")){
				throw new DslParserException("round関数の第2引数は、数字以外の値が設定されています。");
			}
			//case: round(aa,0)
			return funcStr.substring(0, funcStr.length()-1) + ", "+"half_up" + ")";
		}else if(arr.length==1){
			//case: round(aa)
			return funcStr.substring(0, funcStr.length()-1) + ", 0,"+"half_up" + ")";
		}else{
			throw new DslParserException("「" + funcStr + "」に合う関数が存在しない");
		}
	}

	@Override
	public AttributeClazz getReturnType() {
		// A new, empty AttributeClazz is always returned; the type name is filled in only after a
		// successful parse.
		AttributeClazz result = new AttributeClazz();
		if (inference != null) {
			result.setDefTypeName(TypeUtils.getDslTypeNameFromClazz(returnClazz));
		}
		return result;
	}
}
