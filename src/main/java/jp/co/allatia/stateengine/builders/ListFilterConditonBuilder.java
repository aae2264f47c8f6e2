/*
 * Condition builder for filtering the elements of a list. Each parsed comparison becomes an
 * Expression whose left side is a ListObjectReference built from factFieldContactName and the
 * element field name. Every built expression is also collected in experssionList. Callers set the
 * condition and factFieldContactName through the fluent setters, build, and then read
 * getFilterExpressionList. If the right side cannot be parsed or the left side holds an illegal
 * character, the whole condition string is stored in unknown and null is returned.
 */
package jp.co.allatia.stateengine.builders;

import java.util.List;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Expression;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListObjectReference;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * リスト要素をフィルタする条件式を作成する。
 *
 * @param <C>
 */
public class ListFilterConditonBuilder<C> extends ConditonBuilder<C> {

    private String factFieldContactName;

    /**
     * フィルター条件を取得
     *
     * @return フィルター条件
     */
    public List<Expression<C>> getFilterExpressionList() {
        // Returns the inherited list itself, not a copy, so callers also see expressions added
        // later.
        return this.experssionList;
    }


    /**
     * Constracter
     * @param dslConfig Dsl設定
     * @param dslmodel Dslモデル
     */
    public ListFilterConditonBuilder(DslConfig dslConfig, DslModel dslmodel) {
        super(dslConfig, dslmodel);
    }

    /**
     * 条件文に設定
     *
     * @param condition
     *            条件文
     * @return this
     */
    @Override
    public ListFilterConditonBuilder<C>  with(String condition) {
        this.condition = condition;
        return this;
    }

    /**
     *
     * @param factFieldContactName
     *            factFieldContactName
     * @return this
     */
    public ListFilterConditonBuilder<C>  factFieldContactName(String factFieldContactName) {
        // Must be set before building, because createExpression reads it each time it makes a list
        // reference.
        this.factFieldContactName = factFieldContactName;
        return this;
    }

    /**
     * 式を作り、 experssionList に格納する
     */
    @Override
    protected Expression<C> createExpression(String left, int opor, String right) {
        // The right side is parsed first. A null inference means the element was not recognised,
        // so the whole condition string is recorded as unknown.
        ElementParserFactory right1 = new ElementParserFactory(right, this.dslmodel, this.dslConfig);
        right1.execute();
        if (right1.getInference() == null) {
            this.unknown = condition;
            return null;
        }
        Inference<C> rightField = right1.getInference();
        // The left side is used as a raw field name, so any character that DslStringUtils reports
        // as illegal rejects the whole condition.
        String illegalstr  = DslStringUtils.getIlleaglCharacter(left);
        if (StringUtils.isNotEmpty(illegalstr)) {
            this.unknown = condition;
            return null;
        }
        Expression<C> listFilterExperssion =
                new Expression(new ListObjectReference(this.factFieldContactName, left),
                        getOperatorFrom(opor), rightField);
        // The expression is stored in the list as well as returned, so the filter list keeps every
        // comparison however the parent class combines them.
        this.experssionList.add(listFilterExperssion);
        return listFilterExperssion;
    }

}
