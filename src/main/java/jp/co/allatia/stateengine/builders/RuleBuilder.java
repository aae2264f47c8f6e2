/*
 * Turns the rule definitions from DslConfig's rule map into Rule objects collected in a
 * RuleComponent. A rule with a Boolean default becomes a BoolRule whose conditions are OR-ed
 * together. Any other rule becomes an ObjectRule that holds a parsed default and one
 * condition-and-return-value pair per condition. A rule with an element the parsers cannot resolve
 * is not built; it is recorded, with parser details, in DslConfig's unknown rule maps. A parse
 * exception or a missing event relation aborts the whole build with DslParserException.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.builders.element.assist.UnknownElementCache;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.ConditionInfo;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.RuleDatomDef;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.condition.Or;
import jp.co.allatia.stateengine.model.datom.Rule;
import jp.co.allatia.stateengine.model.datom.rule.BoolRule;
import jp.co.allatia.stateengine.model.datom.rule.ObjectRule;
import jp.co.allatia.stateengine.model.datom.rule.RuleConditionDetail;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.parserResult.RuleComponent;
import jp.co.allatia.stateengine.util.DslStringUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Ruleのｙamlパーサー.
 *
 */
public class RuleBuilder<C> extends AbstractBuilder<RuleComponent<C>> {

    private final DslConfig dslConfig;
    private Map<String, RuleDatomDef> targetMap;
    private DslModel dslModel;
    /**
     * Holds the most recently created condition builder; a new one is made for every condition, so
     * no parse state carries between conditions.
     */
    private ConditonBuilder<C> cd;

    /**
     * コンストラクタ.
     *
     * @param dslConfig DSL全体設定情報
     */
    public RuleBuilder(DslConfig dslConfig, DslModel dslModel) {
        this.dslConfig = dslConfig;
        this.dslModel = dslModel;
        // The config's own map is used, not a copy, and setTargetMap can replace it before doBuild
        // runs.
        this.targetMap = dslConfig.getRuleMap();
    }

    /**
     * For example, a rule with default false and two conditions yields a BoolRule whose Or holds
     * both conditions. If the second condition has an unknown element, the rule goes to the
     * unknown maps and no BoolRule is created for it.
     */
    @Override
    protected RuleComponent<C> doBuild() {

        Map<String, Rule<C>> ret = Maps.newHashMap();

        // A return inside the lambda skips only the current rule.
        this.targetMap.forEach((k, v) -> {
            // A Boolean default selects a BoolRule; any other default, including ObjectUtils.Null,
            // selects an ObjectRule.
            if (v.getDefaultValue() instanceof Boolean) {

                Or<C> or = new Or<>();
                or.setConditions(Lists.newArrayListWithCapacity(v.getCondition().size()));

                for (ConditionInfo info : v.getCondition()) {
                    try {
                        cd = new ConditonBuilder<>(this.dslConfig, this.dslModel);
                        Condition<C> cond = (Condition<C>) cd.with(info.getConditonStr()).build();

                        // A non-null unknown means part of the condition could not be resolved.
                        // The rule definition and its parser detail go to the unknown maps, the
                        // rule is left out of the result, and its later conditions are not parsed.
                        if (cd.getUnknown() == null) {
                            or.getConditions().add(cond);
                        } else {
                            dslConfig.getUnknownRuleMap().put(k, v);
                            dslConfig.getUnknownRuleMapParserDetail().put(k, UnknownElementCache.getThreadInstance().getUnknown());
                            return;
                        }

                    } catch (Exception e) {
                        // Any exception raised while building the condition is wrapped with the
                        // rule name and the condition's original YAML text, and it stops the whole
                        // build.
                        throw new DslParserException("rule解析失敗：「" + k + "」"
                                + "  詳細:「" + DslStringUtils.getOrignalYaml(ObjectUtils.toString(info)) + "」", e);
                    }
                }

                BoolRule boolrule = new BoolRule(k, (Boolean) v.getDefaultValue(), (Condition) or);

                // Every rule must name the events it watches. An empty relation fails the whole
                // build, unlike an unknown element, which only skips that one rule.
                if (StringUtils.isNotEmpty(v.getEventRealation())) {

                    MulityEventRelation eventRelation = StateEngineConfigBuilder.createMulityEventRelation(v.getEventRealation(), this.dslConfig);
                    boolrule.setEventRelation(eventRelation);

                } else {
                    throw new DslParserException("watch 対象未定義:「" + k + "」");
                }
                // Results are keyed by the rule's getId(), and a HashMap put replaces any earlier
                // rule with the same id.
                ret.put(boolrule.getId(), (Rule) boolrule);

            } else {
                Inference defaultValue = null;
                // ObjectUtils.Null marks a missing default and leaves defaultValue null; any other
                // value is parsed as a DSL element.
                if (!(v.getDefaultValue() instanceof ObjectUtils.Null)) {

                    try {
                        ElementParserFactory defaultParser = new ElementParserFactory(v.getDefaultValue(), this.dslModel, this.dslConfig);
                        defaultParser.execute();
                        defaultValue = defaultParser.getInference();

                        // A default that parses but resolves to no inference marks the rule as
                        // unknown instead of failing the build.
                        if (defaultValue == null) {
                            dslConfig.getUnknownRuleMap().put(k, v);
                            dslConfig.getUnknownRuleMapParserDetail().put(k, UnknownElementCache.getThreadInstance().getUnknown());
                            return;
                        }

                    } catch (Exception e) {
                        throw new DslParserException("rule解析失敗：「" + k + "」"
                                + "  詳細:「" + DslStringUtils.getOrignalYamlStr(ObjectUtils.toString(v.getDefaultValue())) + "」", e);
                    }
                }

                ObjectRule objR = new ObjectRule(k, defaultValue, Lists.newArrayList());

                // Details are added in the order of the condition list, and each one needs both a
                // known condition and a resolvable return value.
                for (ConditionInfo info : v.getCondition()) {
                    try {
                        cd = new ConditonBuilder<>(this.dslConfig, this.dslModel);
                        Condition<C> cond = (Condition<C>) cd.with(info.getConditonStr()).build();

                        if (cd.getUnknown() == null) {
                            // The return value is parsed only after its condition is known to be
                            // fully resolved.
                            ElementParserFactory f = new ElementParserFactory(info.getReturnValue(), dslModel, dslConfig);
                            f.execute();
                            if (f.getInference() != null) {
                                objR.getConditionDetails().add(new RuleConditionDetail((Condition) cond, f.getInference()));
                            } else {
                                dslConfig.getUnknownRuleMap().put(k, v);
                                dslConfig.getUnknownRuleMapParserDetail().put(k, UnknownElementCache.getThreadInstance().getUnknown());
                                return;
                            }

                        } else {
                            dslConfig.getUnknownRuleMap().put(k, v);
                            dslConfig.getUnknownRuleMapParserDetail().put(k, UnknownElementCache.getThreadInstance().getUnknown());
                            return;
                        }

                    } catch (Exception e) {
                        throw new DslParserException("rule解析失敗：「" + k + "」"
                                + "  詳細:「" + DslStringUtils.getOrignalYamlStr(ObjectUtils.toString(info)) + "」", e);
                    }
                }

                // The same watched-event rule as for BoolRule applies here.
                if (StringUtils.isNotEmpty(v.getEventRealation())) {

                    MulityEventRelation eventRelation = StateEngineConfigBuilder.createMulityEventRelation(v.getEventRealation(), this.dslConfig);
                    objR.setEventRelation(eventRelation);
                } else {
                    throw new DslParserException("watch 対象未定義:「" + k + "」");
                }

                ret.put(objR.getId(), (Rule) objR);
            }
        });

        // Rules recorded as unknown are absent from the returned component.
        return new RuleComponent<>(ret);
    }

    /**
     * @return the targetMap
     */
    public Map<String, RuleDatomDef> getTargetMap() {
        return targetMap;
    }

    /**
     * @param targetMap the targetMap to set
     */
    public void setTargetMap(Map<String, RuleDatomDef> targetMap) {
        this.targetMap = targetMap;
    }
}
