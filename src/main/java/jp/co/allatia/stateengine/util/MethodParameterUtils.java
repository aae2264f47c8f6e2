/*
 * Turns the bracketed argument text of a plugin Java method call into an array of Inference
 * objects, one per parameter. The text is split on top-level commas, each piece is parsed by an
 * ElementParserFactory against the DSL model and config, and its result type is checked against
 * the matching paramTypes entry before it is collected. A count or type mismatch throws
 * DslParserException.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.TemplateReference;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * method parameter Util
 *
 */
public class MethodParameterUtils {
    private MethodParameterUtils() {

    }

    /**
     * parser java method parameter
     * 
     * @param templateInfo
     * @param methodParameterString
     * @param dslModel
     * @param dslConfig
     * @param paramTypes
     * @return
     */
    public static Inference[] parserMethodParameter(
            Map<String, String> templateInfo, String methodParameterString,
            DslModel dslModel, DslConfig dslConfig, Class[] paramTypes) {
        String argsStr =
                DslParserUtils.getStrInBrackets(methodParameterString);
        String[] args = null;
        if (StringUtils.isNotEmpty(argsStr)) {
            // Splits on comma runs outside double and single quotes and not inside a parenthesised
            // call, so a, "x,y", f(b,c) yields three pieces: a, "x,y" and f(b,c).
            args = argsStr.split(
                    "[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)"
                            + "(?=[^\\)]*(\\(|$))");
        } else {
            args = new String[0];
        }
        // Empty brackets give zero args, which only passes for a method with no parameters.
        if (args.length != paramTypes.length) {
            throw new DslParserException("プラグインのパラメタとDSL定義の個数は、合わない");
        }
        List<Inference<CallContext<Object>>> argList = Lists.newArrayList();
        int i = 0;
        if (ArrayUtils.isNotEmpty(args)) {
            for (String argString : args) {

                // remove space
                String trimmed = argString.trim();
                ElementParserFactory f = new ElementParserFactory(
                        trimmed, dslModel, dslConfig);
                f.setTemplateInfo(templateInfo);
                f.execute();
                if (f.getInference() == null) {
                    // One unparseable argument makes the whole call return null rather than a
                    // partial array.
                    return null;
                }

                // Javaの場合は、パラメータ型DSLと合わなかったらエラー
                if (!paramTypes[i].equals(Object.class)
                        && !(f.getInference() instanceof TemplateReference)) {
                    // A null return type skips the check, as does a datetime result for any
                    // parameter or a date result for a Date parameter; every other result must
                    // have the same DSL type name as the parameter class.
                    if (f.getReturnType() != null
                            && !(("date".equals(f.getReturnType().getDefTypeName())
                                    && paramTypes[i].equals(Date.class))
                                    || "datetime"
                                            .equals(f.getReturnType()
                                                    .getDefTypeName()))) {
                        if (f.getReturnType() != null &&
                                !TypeUtils.getDslTypeNameFromClazz(
                                        paramTypes[i]).equals(
                                                f.getReturnType()
                                                        .getDefTypeName())) {
                            throw new DslParserException(
                                    "プラグインのパラメタの型とDSL定義合わない。");
                        }
                    }
                }
                argList.add(f.getInference());
                // Keeps the parameter index in step with the argument being checked.
                i++;
            }
        }
        return argList.toArray(new Inference[0]);
    }
}
