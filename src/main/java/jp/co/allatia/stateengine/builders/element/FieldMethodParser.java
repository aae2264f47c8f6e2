/*
 * Resolves one dot-separated segment of an element expression, picked by the inherited index, into
 * an inference by choosing a sub-parser for it. A segment holding a supported method call goes to
 * the matching method parser. Otherwise the inference already held decides: the exists parser when
 * it is a persister field, StateParser when it is a state, and MemberParser in all other cases.
 * The chosen sub-parser gets the current inference, and its inference, return type, enum name and
 * state name replace the inherited ones, so each segment builds on the result before it.
 */
package jp.co.allatia.stateengine.builders.element;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.member.MemberParser;
import jp.co.allatia.stateengine.builders.element.member.PersisterExistsParser;
import jp.co.allatia.stateengine.builders.element.member.StateParser;
import jp.co.allatia.stateengine.builders.element.method.AppendMethod;
import jp.co.allatia.stateengine.builders.element.method.AvgMethod;
import jp.co.allatia.stateengine.builders.element.method.ContainsMethod;
import jp.co.allatia.stateengine.builders.element.method.CountMethod;
import jp.co.allatia.stateengine.builders.element.method.EndsWithMethod;
import jp.co.allatia.stateengine.builders.element.method.FilterMethod;
import jp.co.allatia.stateengine.builders.element.method.FormatMethod;
import jp.co.allatia.stateengine.builders.element.method.JoinMethod;
import jp.co.allatia.stateengine.builders.element.method.MethodParser;
import jp.co.allatia.stateengine.builders.element.method.SortMethod;
import jp.co.allatia.stateengine.builders.element.method.SplitMethod;
import jp.co.allatia.stateengine.builders.element.method.StartsWithMethod;
import jp.co.allatia.stateengine.builders.element.method.SubstringMethod;
import jp.co.allatia.stateengine.builders.element.method.SumMethod;
import jp.co.allatia.stateengine.builders.element.method.ToStringMethod;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.PersisterFieldReference;
import jp.co.allatia.stateengine.model.reference.StateReference;
import jp.co.allatia.stateengine.util.DslParserUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * Element配下のメソッド解析を行う解析クラスです。
 */
public class FieldMethodParser extends ElementParserFactory {

	/**
	 * Static and shared by all instances. Each pattern is used with find(), so it matches the name
	 * followed by parentheses anywhere in a segment, and ".*?" also accepts empty arguments, e.g.
	 * "count()". The HashSet's iteration order does not matter, because isMethod only needs one
	 * match.
	 */
	public static Set<Pattern> method = Sets.newHashSet();
	static {
		method.add(Pattern.compile("append\\(.*?\\)"));
		method.add(Pattern.compile("avg\\(.*?\\)"));
		method.add(Pattern.compile("contains\\(.*?\\)"));
		method.add(Pattern.compile("count\\(.*?\\)"));
		method.add(Pattern.compile("endsWith\\(.*?\\)"));
		method.add(Pattern.compile("filter\\(.*?\\)"));
		method.add(Pattern.compile("format\\(.*?\\)"));
		method.add(Pattern.compile("join\\(.*?\\)"));
		method.add(Pattern.compile("sort\\(.*?\\)"));
		method.add(Pattern.compile("split\\(.*?\\)"));
		method.add(Pattern.compile("startsWith\\(.*?\\)"));
		method.add(Pattern.compile("sum\\(.*?\\)"));
		method.add(Pattern.compile("toString\\(.*?\\)"));
		method.add(Pattern.compile("substring\\(.*?\\)"));
	}

	public FieldMethodParser(Object inputObject, DslModel dslModel, DslConfig dslConfig) {
		super(inputObject, dslModel, dslConfig);
	}

	@Override
	protected void parser() {
		String inputStr = ObjectUtils.toString(inputObject);
		// The whole input is split on every call and only the piece at the inherited index is
		// parsed. index must fall inside the resulting array, or indexing throws
		// ArrayIndexOutOfBoundsException.
		String[] strs = DslStringUtils.splitDot(inputStr);
		// フィールドまたはメソッドの取得
		String str = strs[index];
		MethodParser parser = null;
		// The isXxxMethod checks run in a fixed order and the first one that accepts str wins. If
		// isMethod matched but none of them accepts str, parser stays null and the inherited
		// results are left unchanged.
		if (isMethod(str)) {
			if (AppendMethod.isAppendMethod(str)) {
				parser = new AppendMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (AvgMethod.isAvgMethod(str)) {
				parser = new AvgMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (ContainsMethod.isContainsMethod(str)) {
				parser = new ContainsMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (CountMethod.isCountMethod(str)) {
				parser = new CountMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (EndsWithMethod.isEndsWithMethod(str)) {
				parser = new EndsWithMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (FilterMethod.isFilterMethod(str)) {
				parser = new FilterMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (FormatMethod.isFormatMethod(str)) {
				parser = new FormatMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (JoinMethod.isJoinMethod(str)) {
				parser = new JoinMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (SortMethod.isSortMethod(str)) {
				parser = new SortMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (SplitMethod.isSplitMethod(str)) {
				parser = new SplitMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (StartsWithMethod.isStartsWithMethod(str)) {
				parser = new StartsWithMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (SumMethod.isSumMethod(str)) {
				parser = new SumMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (ToStringMethod.isToStringMethod(str)) {
				parser = new ToStringMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			} else if (SubstringMethod.isSubstringMethod(str)) {
				parser = new SubstringMethod(str, inference,inputStr ,dslModel, dslConfig, index);
			}
		} else if(isPersiterFunction(inputStr)){
			parser = new PersisterExistsParser(str, inference,inputStr ,dslModel, dslConfig, index);
		} else {
			// This check runs before the state/member choice, so a bracketed segment that is not a
			// supported method, e.g. "foo(1)", fails with an error instead of being read as a
			// member name.
			if(isFunctionFormat(str)) {
				throw new DslParserException("サポートされていない関数。「" + DslStringUtils.getOrignalYaml(str) + "」");
			}
			if (isState()) {
				parser = new StateParser(str, inference,inputStr ,dslModel, dslConfig, index);
			}  else {
				parser = new MemberParser(str, inference,inputStr ,dslModel, dslConfig, index);
			}
		}
		// Copying these four values back makes this parser report the sub-parser's outcome as its
		// own.
		if(parser != null) {
			parser.parser();
			inference = parser.getInference();
			returnType = parser.getReturnType();
			enumName = parser.getEnumName();
			stateName = parser.getStateName();
		}
	}
	
	private boolean isPersiterFunction(String inputStr) {
		return inference instanceof PersisterFieldReference && ExistsFunctionElementParser.isExistFunction(inputStr);
	}
	private boolean isState() {
		return inference instanceof StateReference;
	}

	/**
	 * True only for a non-null index above zero, so null and 0 both give false and the first
	 * segment never qualifies.
	 */
	public static boolean isFieldOrMethodType(Integer index) {
		return index != null && index > 0;
	}

	/**
	 * Returns true as soon as any pattern is found anywhere in the text, e.g. "x.count()" matches
	 * through the count pattern.
	 */
	public static boolean isMethod(Object inputObject) {
		String str = ObjectUtils.toString(inputObject);
		for (Pattern funcpattern : method) {
			boolean ret = funcpattern.matcher(str).find();
			if (ret) {
				return true;
			}
		}
		return false;
	}

	public static boolean isFunctionFormat(String str) {
		return DslParserUtils.isWithBrackets(str);
	}

}
