/*
 * Turns a DSL condition string into a tree of Condition objects. doBuild first quotes date and
 * date-time tokens with dateStrReplace and compiles the text with MVEL. createCondition then walks
 * the MVEL syntax tree recursively: Or and And nodes become the model's Or and And groups,
 * substatements and call-like nodes are recompiled and walked again, and comparisons become
 * Expression leaves built by createExpression. The oStr field carries a prefix from an enclosing
 * node down to those leaves and is restored after each nested walk. Each non-null Expression is
 * also collected in experssionList.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.StringElementParser;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.And;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.condition.Conditions;
import jp.co.allatia.stateengine.model.condition.DefaultCondition;
import jp.co.allatia.stateengine.model.condition.Expression;
import jp.co.allatia.stateengine.model.condition.Operator;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateConverter;
import jp.co.allatia.stateengine.util.typeconverter.converters.LocalDateTimeConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.mvel2.MVEL;
import org.mvel2.ast.ASTNode;
import org.mvel2.ast.BinaryOperation;
import org.mvel2.ast.LiteralNode;
import org.mvel2.ast.Or;
import org.mvel2.ast.Substatement;
import org.mvel2.compiler.CompiledExpression;
import org.mvel2.compiler.ExecutableAccessor;
import org.mvel2.compiler.ExecutableLiteral;
import org.mvel2.compiler.ExecutableStatement;

@Slf4j
public class ConditonBuilder<C> extends AbstractBuilder<Condition<C>> {
  /**
   * Text set by with(); doBuild overwrites it with the date-quoted form before compiling, so later
   * error messages show that form.
   */
  protected String condition;
  /**
   * Prefix taken from the enclosing substatement or call; createExpression prepends it to plain
   * left operands of the leaves under that node.
   */
  protected String oStr;
  /**
   * Finds the shortest text followed by an opening parenthesis, so a name like a.startsWith(b)
   * yields a.startsWith.
   */
  protected final static Pattern p = Pattern.compile(".*?(?=\\()");
  protected DslConfig dslConfig;
  protected DslModel dslmodel;
  /**
   * Grows with every Expression created, in creation order; nothing in this class clears it
   * between builds.
   */
  @Getter
  protected List<Expression<C>> experssionList = Lists.newArrayList();

  public ConditonBuilder(DslConfig dslConfig,
                         DslModel dslmodel) {
    this.dslConfig = dslConfig;
    this.dslmodel = dslmodel;
  }

  /**
   * Null or empty text gives Conditions.always(). Otherwise the root is an And whose children come
   * from the tree walk, and any exception, including failed casts or substrings during the walk,
   * is rethrown as DslParserException with the original YAML text.
   */
  @Override
  protected Condition<C> doBuild() {
    if (log.isTraceEnabled()) {
      log.trace("条件式解析します。「" + DslStringUtils.getOrignalYaml(this.condition) + "」");
    }
    if (StringUtils.isEmpty(condition)) {
      return Conditions.always();
    }
    try {
      // Quoting must happen before compiling, because MVEL would otherwise read a date such as
      // 2020/01/01 as two divisions.
      this.condition = dateStrReplace(condition);
      DefaultCondition<C> cond = new And<C>();
      cond.setConditions(Lists.newArrayList());
      Object executableAccessor = MVEL.compileExpression(condition);

      // 条件式が定数の場合
      if (executableAccessor instanceof ExecutableLiteral) {
        // A constant expression compiles to an ExecutableLiteral. Only Boolean.TRUE gives always;
        // any other literal value gives never.
        if (((ExecutableLiteral) executableAccessor).getLiteral() == Boolean.TRUE) {
          cond.getConditions().add(Conditions.always());
        } else {
          cond.getConditions().add(Conditions.never());
        }
      } else {
        executableAccessor = MVEL.compileExpression(condition);
        createCondition(((ExecutableAccessor) executableAccessor).getNode(), cond);
      }

      return cond;

    } catch (Exception e) {
      throw new DslParserException("条件式解析異常:「"
          + DslStringUtils.getOrignalYaml(this.condition) + "」", e);
    }
  }

  public ConditonBuilder<C> with(String condition) {
    this.condition = condition;
    return this;
  }

  /**
   * Appends the subtree for astNode to cond. Each Or or And node adds a fresh group to cond and
   * recurses into both sides, so the nesting of groups follows MVEL's tree.
   */
  protected void createCondition(ASTNode astNode, DefaultCondition<C> cond) {
    if (astNode instanceof org.mvel2.ast.Or) {
      Or or = (Or) astNode;
      {
        jp.co.allatia.stateengine.model.condition.Or<C> orC = new jp.co.allatia.stateengine.model.condition.Or<C>();
        orC.setConditions(Lists.newArrayList());
        cond.getConditions().add(orC);
        createCondition(or.getLeft(), orC);
        createCondition(or.getRight(), orC);
      }
    } else if (astNode instanceof org.mvel2.ast.And) {
      org.mvel2.ast.And and = (org.mvel2.ast.And) astNode;
      {
        And<C> andC = new And<C>();
        andC.setConditions(Lists.newArrayList());
        cond.getConditions().add(andC);
        createCondition(and.getLeft(), andC);
        createCondition(and.getRight(), andC);
      }
    } else if (astNode instanceof Substatement) {
      ExecutableStatement tt = ((Substatement) astNode).getStatement();
      if (tt instanceof CompiledExpression) {
        // For a substatement named like "x (y == 1)", the text from the first space onward is
        // recompiled and the part before it becomes oStr, so leaves inside get the prefix x. A
        // name without a space makes substring(-1) throw.
        String str = astNode.getName().substring(astNode.getName().indexOf(" "));
        // The previous prefix is saved and restored after the recursion, so sibling nodes do not
        // inherit this prefix.
        final String prevOStr = this.oStr;
        this.oStr = astNode.getName().substring(0, astNode.getName().indexOf(" "));
        Object es = MVEL.compileExpression(str);
        ExecutableAccessor executableAccessor = (ExecutableAccessor) es;
        createCondition(executableAccessor.getNode(), cond);
        this.oStr = prevOStr;
      } else {
        // A plain parenthesised group is walked with the prefix unchanged.
        ExecutableAccessor sta = (ExecutableAccessor) ((Substatement) astNode).getStatement();
        createCondition(sta.getNode(), cond);
      }
    } else if (astNode instanceof BinaryOperation) {
      {
        BinaryOperation op = (BinaryOperation) astNode;
        String left;
        // A literal or identifier on the left means either a simple comparison or one whose right
        // side is itself a comparison.
        if (getLiteralValue(op.getLeft()) != null) {
          left = getLiteralValue(op.getLeft()).toString();
          String right = null;
          if (getLiteralValue(op.getRight()) == null) {
            // A right side of the form x op2 y is split in two. For a < b <= c this builds a < b
            // and b <= c under a new And, which is added only if both halves resolve.
            if (op.getRight() instanceof BinaryOperation) {
              BinaryOperation opRight = (BinaryOperation) op.getRight();
              final String innerLeft = opRight.getLeft().toString();
              final String innerRight = opRight.getRight().toString();
              final Expression lefte = createExpression(left, op.getOperation(), innerLeft);
              final Expression righte = createExpression(innerLeft, opRight.getOperation(),
                  innerRight);
              if (lefte != null && righte != null) {
                And<C> andC = new And<C>();
                andC.setConditions(Lists.newArrayList());
                cond.getConditions().add(andC);
                andC.getConditions().add(lefte);
                andC.getConditions().add(righte);
              }
              return;
            } else {
              right = op.getRight().toString();
              // The first and last characters of the node text are dropped; for example, text
              // "abc" with its quotes becomes abc.
              right = right.substring(1, right.length() - 1);
            }
          } else {
            right = getLiteralValue(op.getRight()).toString();
          }
          int opor = op.getOperation();
          {
            cond.getConditions().add(createExpression(left, opor, right));
          }
        } else {
          // Otherwise the left side is cast to a comparison, and a op1 b op2 c becomes And(a op1
          // b, b op2 c). A left side that is not a BinaryOperation throws here.
          BinaryOperation opleft = (BinaryOperation) op.getLeft();
          left = opleft.getLeft().toString();
          String right = opleft.getRight().toString();
          int opor = op.getOperation();
          final Expression lefte = createExpression(left, opleft.getOperation(), right);
          final Expression righte = createExpression(right, opor, op.getRight().getName());
          if (lefte != null && righte != null) {
            And<C> andC = new And<C>();
            andC.setConditions(Lists.newArrayList());
            cond.getConditions().add(andC);
            andC.getConditions().add(lefte);
            andC.getConditions().add(righte);
          }
        }
      }
    } else if (astNode instanceof LiteralNode && ((LiteralNode) astNode).isLiteral()
        && ((LiteralNode) astNode).getLiteralValue() instanceof Boolean) {
      if (((LiteralNode) astNode).getLiteralValue() == Boolean.TRUE) {
        cond.getConditions().add(Conditions.always());
      } else {
        cond.getConditions().add(Conditions.never());
      }
    } else {
      // Any other node, typically a method call, must have a name. The text before the first "("
      // becomes oStr, and the text between the last "(" and the last ")" is the argument;
      // a.startsWith(b) sets oStr to a.startsWith and detail to b.
      if (astNode.getName() == null) {
        throw new UnsupportedOperationException();
      }
      final String prevOStr = oStr;
      final Matcher m = p.matcher(astNode.getName());
      while (m.find()) {
        oStr = m.group();
        break;
      }

      String detail = astNode.getName().substring(astNode.getName().lastIndexOf("(") + 1,
          astNode.getName().lastIndexOf(")"));

      ExecutableAccessor executableAccessor = null;
      // For startsWith, endsWith, contains or exists calls, the whole call text is compared with
      // true using code 18 (EQUAL_TO). Other calls have their argument parsed recursively under
      // the call prefix.
      if (isFunction()) {
        cond.getConditions().add(createExpression(astNode.getName(), 18, "true"));
      } else {
        executableAccessor = (ExecutableAccessor) MVEL.compileExpression(detail);
        createCondition(executableAccessor.getNode(), cond);
      }
      oStr = prevOStr;
    }
  }

  /**
   * MVEL 2.5は識別子ノードのリテラル値にParserContextを格納するため、その場合はノード名を返す。
   */
  protected Object getLiteralValue(ASTNode node) {
    return node.getLiteralValue() instanceof org.mvel2.ParserContext ? node.getName() : node.getLiteralValue();
  }

  /**
   * Holds when the current prefix names one of the four call forms. createExpression then skips
   * prefixing, because the full call text is already the left operand.
   */
  protected boolean isFunction() {
    return oStr != null && (oStr.contains(".startsWith") || oStr.contains(".endsWith") ||
        oStr.contains(".contains") || oStr.contains(".exists"));
  }

  /**
   * Resolves both operands with ElementParserFactory. The right side is parsed with the left's
   * enum and state names as context; if the left is still unknown, it is parsed again with the
   * right's names, so either side can supply the type context.
   */
  protected Expression<C> createExpression(String left, int opor, String right) {
    if (oStr != null && !isFunction()) {
      // With oStr = order and left = status, the operand becomes order.status.
      left = oStr + "." + left;
    }

    ElementParserFactory left1 = new ElementParserFactory(left, this.dslmodel,
        this.dslConfig);
    left1.execute();
    ElementParserFactory right1 = new ElementParserFactory(right,
        this.dslmodel, this.dslConfig);
    right1.setEnumName(left1.getEnumName());
    right1.setStateName(left1.getStateName());
    right1.execute();
    if (left1.isUnknown()) {
      left1 = new ElementParserFactory(left, this.dslmodel,
          this.dslConfig);
      left1.setEnumName(right1.getEnumName());
      left1.setStateName(right1.getStateName());
      left1.execute();

    }

    if (left1.getInference() != null && right1.getInference() != null) {
      final Inference<C> leftField = (Inference<C>) left1.getInference();
      final Inference<C> rightField = (Inference<C>) right1.getInference();

      // Operands whose return types do not match stop the build instead of producing an
      // Expression.
      if (!DataTypeUtils.checkType(left1.getReturnType(), right1.getReturnType())) {
        throw new DslParserException("比較式に不同データ型を比較しています。");
      }

      final Expression<C> expression = new Expression<C>(leftField, this.getOperatorFrom(opor),
          rightField);
      this.experssionList.add(expression);
      return expression;
    } else {
      // Any unresolved operand marks the whole condition text as unknown and returns null; the
      // And-building branches above then add nothing.
      this.unknown = condition;
      return null;
    }
  }

  /**
   * Maps MVEL comparison operation codes 14 to 19 to Operator; any other code throws.
   */
  protected Operator getOperatorFrom(final int opor) {
    if (18 == opor) {
      // ==
      return Operator.EQUAL_TO;

    } else if (14 == opor) {
      // <
      return Operator.LESS_THAN;
    } else if (15 == opor) {
      // >
      return Operator.GREATER_THAN;
    } else if (16 == opor) {
      // <=
      return Operator.LESS_OR_EQUALS_TO;
    } else if (17 == opor) {
      // >=
      return Operator.GREATER_OR_EQUALS_TO;
    } else if (19 == opor) {
      // !=
      return Operator.NOT_EQUAL_TO;
    } else {
      throw new UnsupportedOperationException("Unsupported Operator:" + opor);
    }
  }

  /**
   * Splits the text at parentheses and at comparison and logical operators. Each token that parses
   * as a date or date-time is wrapped in quotes with a marker prefix and suffix, so MVEL reads it
   * as a string literal.
   */
  protected String dateStrReplace(String str) {
    String orignalStr = str;
    final String[] strs = str.split("\\(|\\)|==|<=|>=|<|>|!=|&&|\\|\\|");
    final Set<String> replaced = Sets.newHashSet();

    for (String lstr : strs) {
      lstr = lstr.trim();
      // Tokens that are already quoted strings are left alone.
      if (StringElementParser.isString(lstr)) {
        continue;
      }
      // Skipping tokens already handled keeps a repeated date from being wrapped twice, which
      // would nest the markers.
      if (replaced.contains(lstr)) {
        continue;
      }
      // A token with no slash, or with one only at index 0, is not treated as a date.
      if (lstr.indexOf("/") <= 0) {
        continue;
      }
      for (String p : LocalDateConverter.DATE_FORMAT_STRING) {
        LocalDate localDate = null;
        // A parse failure is ignored; a null result simply means this format did not match.
        try {
          localDate = LocalDateUtils.parseLocalDate(lstr, p);
        } catch (Exception e) {
        }
        if (localDate != null) {
          final String markedStr = "\"allatia12345_" + lstr + "allatia12345_\"";
          // The replacement covers every occurrence in the full text, so one match handles each
          // repeated use of the same date.
          orignalStr = StringUtils.replace(orignalStr, lstr, markedStr);
          replaced.add(lstr);
        }
      }
      for (String p : LocalDateTimeConverter.DATETIME_FORMAT_STRING) {
        LocalDateTime r = null;
        try {
          r = LocalDateUtils.parseLocalDateTime(lstr, p);
        } catch (Exception e) {
        }
        if (r != null) {
          final String markedStr = "\"allatia12345_" + lstr + "allatia12345_\"";
          orignalStr = StringUtils.replace(orignalStr, lstr, markedStr);
          replaced.add(lstr);
        }
      }
    }

    return orignalStr;
  }
}
