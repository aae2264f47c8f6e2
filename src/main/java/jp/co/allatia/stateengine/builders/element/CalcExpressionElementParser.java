/*
 * Turns an arithmetic expression string such as "(@a + 1) * 2" into an Inference tree for the DSL.
 * parser() first throws DslParserException on doubled signs, then lets MVEL compile the string. An
 * expression MVEL can evaluate outright becomes a ConstantReference. Otherwise createCondition
 * walks the compiled AST recursively. Leaves are numbers or names resolved by a nested
 * ElementParserFactory, each registered as a numbered variable. Binary nodes become Add, Subtract,
 * Multiply, Divide or Strcat references. The per-instance counter varNo and flag isStringConnect
 * are shared through the recursion, and the flag decides whether getReturnType reports "string" or
 * "number". An expression that does not compile, or an operand that cannot be resolved, leaves
 * inference unset.
 */
package jp.co.allatia.stateengine.builders.element;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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
import jp.co.allatia.stateengine.model.condition.Operator;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ConstantReference;
import jp.co.allatia.stateengine.model.reference.expression.AddReference;
import jp.co.allatia.stateengine.model.reference.expression.CalcReference;
import jp.co.allatia.stateengine.model.reference.expression.DivideReference;
import jp.co.allatia.stateengine.model.reference.expression.MultiplyReference;
import jp.co.allatia.stateengine.model.reference.expression.StrcatReference;
import jp.co.allatia.stateengine.model.reference.expression.SubtractReference;
import jp.co.allatia.stateengine.util.NumberUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ast.ASTNode;
import org.mvel2.ast.BinaryOperation;
import org.mvel2.ast.Substatement;
import org.mvel2.compiler.ExecutableAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 計算式パーサー<br>
 * (@attribute + 1) + ((@attribute / 2) * 3) のような式についてparseする<br>
 *
 */
public class CalcExpressionElementParser extends ElementParserFactory {

	private static final Logger log = LoggerFactory.getLogger(CalcExpressionElementParser.class);

	/**
	 * Counts the variables issued. Names are taken with getAndIncrement, so after n leaves the
	 * counter equals n and varNo - 1 names the latest leaf. Numbering continues if parser runs
	 * again on the same instance.
	 */
	private AtomicInteger varNo = new AtomicInteger(0);
	/**
	 * Set to true once any leaf's parser reports a type other than "number", and never reset.
	 */
	private AtomicBoolean isStringConnect = new AtomicBoolean(false);

	/**
	 * @param inputObject
	 * @param dslModel
	 * @param dslConfig
	 */
	public CalcExpressionElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
		super(inputObject, dslModel, dslConfig);
	}

	/**
	 * 本ファクトリーの利用方法：Stringで渡された計算式に対して計算可能かをチェックして、計算式を生成して、Inferenceにセットする<br>
	 * ・失敗の場合はInferenceをセットしない<br>
	 */
	@Override
	protected void parser() {
		String str = (String) inputObject;

		// +- -+ --　*- /- のチェック
		check(str);

		// 渡されてるものは計算式 ではない場合はパース中止
		if (!isValidExpression(str)) {
			if (log.isDebugEnabled()) {
				log.debug("表達式イレギュラー:「" + str + "」");
			}
			return;
		}

		// 直接に評価できる場合は定数とする、できない場合は計算式を組み立てる
		Object mvelRet = isCompileableMvel(str);
		if (mvelRet != null) {
			this.inference = new ConstantReference<>(mvelRet);
			return;
		}

		// Receives the first operand that could not be resolved. Any entry makes the recursion
		// unwind and aborts the parse.
		Set<String> failed = Sets.newHashSet();
		// Insertion-ordered map from names like v000 to their CalcAssist. createInference reads
		// the latest variable here to decide on string concatenation.
		Map<String, CalcAssist> nameParameter = Maps.newLinkedHashMap();
		ExecutableAccessor obj = null;
		try {
			// The cast gives access to the root AST node that the recursion starts from.
			obj = (ExecutableAccessor) MVEL.compileExpression(str);
		} catch (CompileException e) {
			return;
		}

		// Every binary node stores its reference here when it completes. Since the root completes
		// last, the holder ends up with the root. An expression with no binary node leaves it
		// null, so inference stays null.
		CalcStr calcStr = new CalcStr();

		// 再帰的に計算式を生成
		createCondition(obj.getNode(), nameParameter, varNo, dslModel, dslConfig, failed, calcStr, isStringConnect);

		// 失敗があればパース中止
		if (!failed.isEmpty()) {
			return;
		}

		this.inference = calcStr.getCalcStr();
	}

	/**
	 * 渡されてるものは計算式 かチェックする
	 *
	 * @param calcStr 渡されてるもの
	 * @return true：計算式 false：計算式ではない
	 */
	private boolean isValidExpression(String calcStr) {

		try {
			// Only compilation is tried here, and nothing is evaluated.
			MVEL.compileExpression(calcStr);
			return true;
		} catch (CompileException e) {
			return false;
		}
	}

	/**
	 * +-や -+が計算式に混じっていないかチェック
	 *
	 * @param calcStr
	 */
	private void check(String calcStr) {
		// Any of these five adjacent pairs throws, wherever it appears in the string, even inside
		// quotes.
		if (calcStr.indexOf("+-") >= 0
				|| calcStr.indexOf("-+") >= 0
				|| calcStr.indexOf("--") >= 0
				|| calcStr.indexOf("*-") >= 0
				|| calcStr.indexOf("/-") >= 0) {
			throw new DslParserException("計算式にイレギュラーオペレーターが利用されています。「" + calcStr + "」");
		}
	}

	/**
	 * 計算式としてComplieしてよいかアセット
	 *
	 * @param inputObject
	 * @return true 計算式として利用できる
	 */
	public static boolean isCalcExpressionStr(Object inputObject) {
		// Any non-String input returns false.
		if (inputObject instanceof String) {
			String str = ObjectUtils.toString(inputObject);
			// 文字列の場合は対象外
			if (StringElementParser.isString(str)) {
				return false;
			}
			// 数字の場合は対象外
			if (NumberElementParser.isNumber(str)) {
				return false;
			}
			/** 単純な関数（"*"が含まれているが） の場合は対象外とする **/
			if (FunctionElementParser.isFunction(str)) {
				return false;
			}
			/** 日付関数の場合は対象外とする **/
			if (DateFunctionElementParser.isDateFunction(str)) {
				return false;
			}
			/** 日付時間関数の場合は対象外とする **/
			if (DateTimeFunctionElementParser.isDateTimeFunction(str)) {
				return false;
			}

            /** 文字列日付の場合の場合は対象外とする **/
            if (DateStringElementParser.isDateFormat(inputObject)) {
                return false;
            }

			// One outer pair of parentheses is stripped so that operators directly inside it can
			// pass the lookahead below. For example, "(@a + 1)" becomes "@a + 1".
			if (str.startsWith("(") && str.endsWith(")")) {
				str = str.substring(1, str.length() - 1);
			}

			// Matches runs of ?, !, /, +, comma, - or * that are followed by an even number of
			// each quote kind, which puts them outside quotes. The last lookahead rejects a run if
			// a ")" comes before the next "(" or the end, which skips operators nested in
			// parentheses. In "(@a + 1) * 2" the "+" is rejected but the "*" matches, so the
			// method returns true.
			Pattern p = Pattern.compile("[\\?!/\\+,\\-,*,/]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))");
			Matcher m = p.matcher(str);

			while (m.find() == true) {
				// A run made only of ?, ! or commas does not count as an operator.
				if (m.group().contains(Operator.PLUS.getSign())
						|| m.group().contains(Operator.MINUS.getSign())
						|| m.group().contains(Operator.MUTI.getSign())
						|| m.group().contains(Operator.DIV.getSign())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 計算可能かリターン
	 *
	 * @param expression
	 * @return 評価結果、評価できない場合はnull
	 */
	public static Object isCompileableMvel(String expression) {
		Object ret = null;

		try {
			// Evaluates without any variables, and any exception yields null.
			ret = MVEL.eval(expression);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * 変数名を出力するメソッド
	 *
	 * @param varNo variantsの数
	 * @return 変数名
	 */
	private static String getVariantName(AtomicInteger varNo) {
		// Pads the number to three digits: 0 gives v000 and 12 gives v012, while 1000 gives v1000
		// because leftPad never truncates. The name uses the value before the increment.
		return "v" + StringUtils.leftPad(String.valueOf(varNo.getAndIncrement()), 3, "0");
	}

	/**
	 * AstNodeを再帰的にパースして計算式のInferenceを生成する
	 *
	 * @param astNode
	 * @param parameter
	 * @param varNo
	 * @param dslModel
	 * @param dslConfig
	 * @param failed
	 * @param calcStr
	 * @param isStringConnect
	 * @return
	 */
	public static Inference createCondition(ASTNode astNode, Map<String, CalcAssist> parameter, AtomicInteger varNo,
			DslModel dslModel, DslConfig dslConfig, Set<String> failed, CalcStr calcStr, AtomicBoolean isStringConnect) {
		// Once anything has failed, every further call returns null at once, which unwinds the
		// recursion.
		if (failed.size() > 0) {
			return null;
		}
		// "()" の場合は
		if (astNode instanceof Substatement) {
			// A parenthesized group recurses into its inner statement and adds no node of its own.
			// Grouping comes only from the shape of the AST.
			ExecutableAccessor tt = (ExecutableAccessor) ((Substatement) astNode).getStatement();
			return createCondition(tt.getNode(), parameter, varNo, dslModel, dslConfig, failed, calcStr, isStringConnect);
		} else {
			// 計算式の最小の単位の部品（数字、attribute、状態変数 のどれか） の場合
			// MVEL 2.5は識別子ノードのリテラル値にParserContextを格納するため、その場合はノード名を使う
			Object literal = astNode.getLiteralValue() instanceof org.mvel2.ParserContext ? astNode.getName() : astNode.getLiteralValue();
			if (literal != null) {
				String key = literal.toString();
				// A non-numeric key such as "@attribute" is resolved by a new ElementParserFactory
				// over the same model and config. A null result records the key as failed.
				if (!NumberUtils.isNumeric(key)) {
					ElementParserFactory keyParser = new ElementParserFactory(key, dslModel, dslConfig);
					keyParser.execute();
					Inference f = keyParser.getInference();
					if (f == null) {
						failed.add(key);
						return null;
					}
					// Each leaf gets a new variable even when a name repeats, so "@a + @a"
					// registers both v000 and v001.
					String vno = getVariantName(varNo);
					parameter.put(vno, new CalcAssist(vno, f));
					// A leaf typed as anything other than "number" marks the whole expression as a
					// string and flags this variable, which is what createInference checks to
					// choose Strcat.
					if (!"number".equals(keyParser.getReturnType().getDefTypeName())) {
						isStringConnect.set(true);
						parameter.get(vno).setString(true);
					}
					return f;
				} else {
					String vno = getVariantName(varNo);
					// Numeric leaves become BigDecimal constants through TypeConverter.
					Inference f = new ConstantReference<>(TypeConverter.convert(key).toBigDecimal());
					parameter.put(vno, new CalcAssist(vno, f));
					return f;
				}

			} else if (astNode instanceof BinaryOperation) {
				BinaryOperation op = (BinaryOperation) astNode;

				// オペーレータの左辺を取得
				Inference left = createCondition(op.getLeft(), parameter, varNo, dslModel, dslConfig, failed, calcStr, isStringConnect);
				if (failed.size() > 0) {
					return null;
				}
				Operator operator = getOperatorFrom(op.getOperation());

				// inferenceの生成
				CalcReference calcReference = null;
				if (left != null) {
					// The reference is built from the left side only. At this point the latest
					// variable is the left subtree's last leaf, so PLUS becomes Strcat if that
					// leaf is a string.
					calcReference = createInference(operator, left, null, varNo, parameter);
				} else if (left == null) {
					failed.add(op.getLeft().toString());

					return null;
				}

				// オペーレータの右辺を取得
				Inference right = createCondition(op.getRight(), parameter, varNo, dslModel, dslConfig, failed, calcStr, isStringConnect);
				if (failed.size() > 0) {
					return null;
				}

				// inferenceの生成
				if (right != null) {
					// After the right subtree, varNo - 1 names its last leaf. If that leaf is a
					// string, the reference is rebuilt with both sides. For "1 + @name", v000 is
					// numeric and gives Add first, then string v001 causes a rebuild as Strcat.
					if (parameter.get("v" + StringUtils.leftPad(String.valueOf(varNo.intValue() - 1), 3, "0")).isString()) {
						calcReference = createInference(operator, left, right, varNo, parameter);
					}
					calcReference.setRight(right);
				} else if (right == null) {
					failed.add(op.getRight().toString());
					return null;
				}

				// Every completed binary node overwrites the holder, and the outermost node writes
				// last.
				calcStr.setCalcStr(calcReference);

				return calcReference;
			}
			// Any other node type yields null. Under a binary node, the caller then records that
			// operand as failed.
			return null;
		}
	}

	/**
	 * @param operator
	 * @param left
	 * @param right
	 * @param varNo
	 * @param parameter
	 * @return
	 */
	private static CalcReference createInference(Operator operator, Inference left, Inference right, AtomicInteger varNo, Map<String, CalcAssist> parameter) {
		CalcReference calcReference = null;
		switch (operator) {
		case PLUS:
			// The operator type is chosen by the most recent variable, or by a left operand that is
			// already a string concatenation.
			if (left instanceof StrcatReference
					|| parameter.get("v" + StringUtils.leftPad(String.valueOf(varNo.intValue() - 1), 3, "0")).isString()) {
				calcReference = new StrcatReference<>();
			} else {
				calcReference = new AddReference<>();
			}
			break;
		case MINUS:
			calcReference = new SubtractReference<>();
			break;
		case MUTI:
			calcReference = new MultiplyReference<>();
			break;
		case DIV:
			calcReference = new DivideReference<>();
			break;
		default:
			break;
		}

		if (left != null) {
			calcReference.setLeft(left);
		}

		// Right is null on the first call from createCondition, and the caller sets it later.
		if (right != null) {
			calcReference.setRight(right);
		}

		return calcReference;
	}

	/**
	 * Operation省略値から、オペレーターにマッピングする。
	 *
	 * @param opor 0:add(+)、1:sub(-)、2:multi(*)、3:div(/)、それ以外はサポート外
	 * @return Operation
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
		// The exception is not caught in parser(), so it propagates out of it.
		throw new UnsupportedOperationException("Unsupported Operator:" + opor);
	}

	@Override
	public AttributeClazz getReturnType() {
		// The result depends on isStringConnect as set during parser(). Before parsing, or when
		// every leaf is a number, this reports "number".
		AttributeClazz az = new AttributeClazz();
		if (isStringConnect.get()) {
			az.setDefTypeName("string");
		} else {
			az.setDefTypeName("number");
		}
		return az;
	}

	/**
	 * 計算式の保持用フォルダー
	 */
	class CalcStr {
		/**
		 * 計算式
		 */
		private CalcReference calcStr;

		/**
		 * @return
		 */
		public CalcReference getCalcStr() {
			// Lets the static recursion hand the root reference back to parser(). A new holder is
			// made for each parse.
			return calcStr;
		}

		/**
		 * @param calcStr
		 */
		public void setCalcStr(CalcReference calcStr) {
			this.calcStr = calcStr;
		}
	}

}
