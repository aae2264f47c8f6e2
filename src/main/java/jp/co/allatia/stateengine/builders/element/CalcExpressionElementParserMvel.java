/*
 * Turns a DSL arithmetic string into either a constant or a Calc command. It first folds
 * literal-only expressions into a constant. Otherwise it compiles the string with MVEL and walks
 * the syntax tree with createCondition. Each non-numeric operand is parsed by ElementParserFactory
 * and given a generated variable name, and the expression text is rebuilt over those names. The
 * instance holds a name counter and a string flag that persist across the recursion, and
 * getReturnType reads that flag once parsing has run.
 */
package jp.co.allatia.stateengine.builders.element;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.assist.CalcAssist;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Calc;
import jp.co.allatia.stateengine.model.condition.Operator;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.util.NumberUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ast.ASTNode;
import org.mvel2.ast.BinaryOperation;
import org.mvel2.ast.Substatement;
import org.mvel2.compiler.ExecutableAccessor;
import org.mvel2.compiler.ExecutableLiteral;
import org.mvel2.compiler.ExecutableStatement;

public class CalcExpressionElementParserMvel extends ElementParserFactory {

    /**
     * Shared counter for generated operand names, so each operand in one parse gets a distinct
     * name.
     */
    private AtomicInteger varNo;

    /**
     * Set to true once any operand resolves to a type other than "number". It is never reset, so
     * getReturnType reports "string" from then on.
     */
    private AtomicBoolean isStringConnect;

    public CalcExpressionElementParserMvel(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
        super(inputObject, dslModel, dslConfig);

        this.varNo = new AtomicInteger(0);
        isStringConnect = new AtomicBoolean(false);
    }

    @Override
    protected void parser() {
        String str = (String) this.inputObject;
        // Rejects adjacent operator pairs such as "a+-1" with a DslParserException before any
        // compilation happens.
        check(str);

        // A literal-only expression such as "1 + 2" is evaluated here to 3 and stored as a
        // constant, so no Calc is built.
        Object mvelRet = isCompileableMvel(str);
        if (mvelRet != null) {
            this.inference = new ConstantReference<>(mvelRet);
            return;
        }

        Set<String> failed = Sets.newHashSet();
        Map<String, CalcAssist> nameParameter = Maps.newLinkedHashMap();
        ExecutableAccessor obj = null;
        try {
            obj = (ExecutableAccessor) MVEL.compileExpression(str);
        } catch (CompileException e) {
            // On a compile failure the method returns without setting an inference.
            return;
        }
        CalcStr calcStr = new CalcStr();
        createCondition(obj.getNode(), nameParameter, varNo, this.dslModel, this.dslConfig, failed, calcStr,
                isStringConnect);
        // Any operand that no element parser could resolve aborts the whole expression and leaves
        // the inference unset.
        if (!failed.isEmpty()) {
            return;
        }

        // The map is keyed by generated name in insertion order, so parameters follow the order in
        // which operands appear in the tree.
        Map<String, Inference> parameter = Maps.newLinkedHashMap();
        for (Map.Entry<String, CalcAssist> entry : nameParameter.entrySet()) {
            parameter.put(entry.getValue().getEngineVariantName(), entry.getValue().getInference());
        }

        this.inference = new Calc(str, calcStr.getCalcStr(), parameter);
    }

    private void check(String calcStr) {
        if (calcStr.indexOf("+-") >= 0 || calcStr.indexOf("-+") >= 0 || calcStr.indexOf("--") >= 0 || calcStr.indexOf("*-") >= 0 || calcStr.indexOf("/-") >= 0) {
            throw new DslParserException("計算式にイレギュラーオペレーターが利用されています。「" + calcStr + "」");
        }
    }

    /**
     * Strings that another element parser claims, such as quoted strings, numbers, functions,
     * dates or events, are rejected first. A string only counts as a calculation if an arithmetic
     * sign remains after that.
     */
    public static boolean isCalcExpressionStr(Object inputObject) {
        if (inputObject instanceof String) {
            String str = ObjectUtils.toString(inputObject);
            if (StringElementParser.isString(str)) {
                return false;
            }
            if (NumberElementParser.isNumber(str)) {
                return false;
            }
            if (FunctionElementParser.isFunction(str)) {
                return false;
            }
            if (DateFunctionElementParser.isDateFunction(str)) {
                return false;
            }
            if (DateTimeFunctionElementParser.isDateTimeFunction(str)) {
                return false;
            }
            if (DateStringElementParser.isDateFormat(inputObject)) {
                return false;
            }
            if (EventFunctionElementParser.isEventFunction(inputObject)) {
                return false;
            }
            
            // One outer pair of parentheses is stripped because the regex skips operators followed
            // by a closing parenthesis. For example, "(a+b)" becomes "a+b", so the "+" is found
            // and the method returns true.
            if (str.startsWith("(") && str.endsWith(")")) {
                str = str.substring(1, str.length() -1);
            }  

            // 引用符と括弧の外にある演算子を検出する
            Pattern p = Pattern.compile("[\\?!/\\+,\\-,*,/]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))");
            Matcher m = p.matcher(str);
            while (m.find()) {
               if (m.group().contains(Operator.PLUS.getSign()) || m.group().contains(Operator.MINUS.getSign())
                    || m.group().contains(Operator.MUTI.getSign()) || m.group().contains(Operator.DIV.getSign())) {
                    return true;
                }
            }
            
            
            return false;
        }
        return false;
    }
    
    /**
     * Returns the literal, or the value MVEL computes for a tree built only from literals. It
     * returns null for anything else, and also when compiling or executing throws.
     */
    public static Object isCompileableMvel(String expression) {
        Object ret  = null;
        try {
            Serializable compiled = MVEL.compileExpression(expression);
            if (compiled instanceof ExecutableLiteral) {
                ret = ((ExecutableLiteral) compiled).getLiteral();
            } else if (compiled instanceof ExecutableAccessor
                    && isLiteralOnly(((ExecutableAccessor) compiled).getNode())) {
                ret = MVEL.executeExpression(compiled);
            }
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * Recurses through parenthesised parts and both sides of each binary operation, so "(1+2)*3"
     * counts as literal-only. A null node counts as not literal.
     */
    private static boolean isLiteralOnly(ASTNode node) {
        if (node == null) {
            return false;
        }
        if (node instanceof Substatement) {
            ExecutableStatement stmt = ((Substatement) node).getStatement();
            if (stmt instanceof ExecutableLiteral) {
                return true;
            }
            return stmt instanceof ExecutableAccessor && isLiteralOnly(((ExecutableAccessor) stmt).getNode());
        }
        if (node instanceof BinaryOperation) {
            BinaryOperation op = (BinaryOperation) node;
            return isLiteralOnly(op.getLeft()) && isLiteralOnly(op.getRight());
        }
        return node.isLiteral();
    }

    /**
     * Pads the counter to three digits: 0 gives "v000" and 12 gives "v012". From 1000 upward the
     * name simply grows longer, for example "v1000".
     */
    private static String getVariantName(AtomicInteger varNo) {
        return "v" + StringUtils.leftPad(String.valueOf(varNo.getAndIncrement()), 3, "0");
    }

    /**
     * Returns the operand text for a leaf, which is a generated name or a numeric literal. It
     * returns null for a binary operation or a failed operand. A binary operation writes its own
     * text into calcStr, bracketing a leaf left side. For example, "a + 1" yields " ( v000 + " and
     * then " 1 ) ".
     */
    public static String createCondition(ASTNode astNode, Map<String, CalcAssist> parameter,
                                         AtomicInteger varNo,
                                         DslModel dslModel, DslConfig dslConfig, Set<String> failed,
                                         CalcStr calcStr, AtomicBoolean isStringConnect) {
        if (astNode instanceof Substatement) {
            // A literal-only parenthesised part compiles to a literal and is returned as its value;
            // any other parenthesised part compiles to an accessor.
            ExecutableStatement stmt = ((Substatement) astNode).getStatement();
            if (stmt instanceof ExecutableLiteral) {
                return String.valueOf(((ExecutableLiteral) stmt).getLiteral());
            }
            ExecutableAccessor accessor = (ExecutableAccessor) stmt;
            return createCondition(accessor.getNode(), parameter, varNo, dslModel, dslConfig, failed, calcStr,
                    isStringConnect);
        }
        // A numeric literal is passed through as-is. Any other literal value is handed to the
        // general element parser, which must produce an inference.
        if (astNode.getLiteralValue() != null) {
            String key = astNode.getLiteralValue().toString();
            if (!NumberUtils.isNumeric(key)) {
                ElementParserFactory elementParser = new ElementParserFactory(key, dslModel, dslConfig);
                elementParser.execute();
                Inference factoryInference = elementParser.getInference();
                if (factoryInference == null) {
                    // Recording the key in failed makes parser() discard the result. Returning
                    // null also keeps the key out of calcStr.
                    failed.add(key);
                    return null;
                }
                String variantNo = getVariantName(varNo);
                parameter.put(variantNo, new CalcAssist(variantNo, factoryInference));

                if(!"number".equals(elementParser.getReturnType().getDefTypeName())) {
                    isStringConnect.set(true);
                }
                
                return parameter.get(variantNo).getEngineVariantName();
            }
            return key;
        } else if (astNode instanceof BinaryOperation) {
            BinaryOperation op = (BinaryOperation) astNode;
            String left = createCondition(op.getLeft(), parameter, varNo, dslModel, dslConfig, failed, calcStr,
                    isStringConnect);
            if (left == null) {
                // A nested left side has already written its own text, so only the operator is
                // appended. For example, "(a+b)*2" gives " ( v000 +  v001 )  *  2".
                calcStr.setCalcStr(calcStr.getCalcStr() + " " + getOperatorFrom(op.getOperation()).getSign() + " ");
            } else {
                calcStr.setCalcStr(
                        calcStr.getCalcStr() + " ( " + left + " " + getOperatorFrom(op.getOperation()).getSign() + " ");
            }
            String right = createCondition(op.getRight(), parameter, varNo, dslModel, dslConfig, failed, calcStr,
                    isStringConnect);

            if (left == null && right != null) {
                calcStr.setCalcStr(calcStr.getCalcStr() + " " + right);
            }

            if (left != null && right != null) {
                calcStr.setCalcStr(calcStr.getCalcStr() + " " + right + " ) ");
            } else if (left != null && right == null) {
                calcStr.setCalcStr(calcStr.getCalcStr() + " ) ");
            }
        }

        return null;
    }

    /**
     * Maps the operation code of an MVEL BinaryOperation to the DSL operator. Any code other than
     * 0 to 3 throws UnsupportedOperationException.
     */
    public static Operator getOperatorFrom(int opor) {
        if (0 == opor) {
            return Operator.PLUS;
        }
        if (1 == opor) {
            return Operator.MINUS;
        }
        if (2 == opor) {
            return Operator.MUTI;
        }
        if (3 == opor) {
            return Operator.DIV;
        }
        throw new UnsupportedOperationException("Unsupported Operator:" + opor);
    }

    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        if(isStringConnect.get()) {
            az.setDefTypeName("string");
        } else {
            az.setDefTypeName("number");
        }
        return az;
    }

    /**
     * Mutable holder for the rebuilt expression text, because createCondition's return value
     * carries only the operand text.
     */
    class CalcStr {
        private String calcStr = "";

        public String getCalcStr() {
            return calcStr;
        }

        public void setCalcStr(String calcStr) {
            this.calcStr = calcStr;
        }

    }

}
