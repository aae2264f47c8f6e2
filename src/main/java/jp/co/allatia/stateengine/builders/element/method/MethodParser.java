/*
 * Base class for parsers of DSL method calls: each subclass implements parser() and stores its
 * results in ret, returnType, enumName and stateName, which callers read through the getters
 * afterwards. The constructor keeps the parse context and resolves the target's attribute class
 * from the thread-local InferenceTypeCache. The protected check methods validate that target type
 * against the called function and throw DslParserException on a mismatch, so a subclass should
 * call them from parser() before building its result.
 */
package jp.co.allatia.stateengine.builders.element.method;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import jp.co.allatia.stateengine.builders.element.assist.InferenceTypeCache;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.variant.CommonVariant;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.ListReference;
import jp.co.allatia.stateengine.model.reference.MapReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Methodを処理するクラス。
 *
 */
public abstract class MethodParser {

    /**
     * Raw DSL text for this call, kept as given to the constructor.
     */
    protected String       orinalStr;
    /** フィールドのステートマシン、ファクト、ルール、バリアント。*/
    protected DslModel       dslModel;
    /** DSL定義設定モデル。 */
    protected DslConfig dslConfig;
    /**
     * Name of the field or method being parsed; subclasses decide which one it is.
     */
    protected String       fieldOrMethod;
    /** フィールドインデックス。*/
    protected int             index;
    /**
     * Inferenceオブジェクト。 アトリビュート値は下記のように格納するため。
     * <ld><li>ステートマシンの場合はステート名、Enum値入る、 </li>
     * <li>ファクトの場合は参照のk、v見る、vはr_[fieldname]ルールの場合、vはrule名</li>
     */
    protected Inference       ret;
    /**
     * 戻り値の型。 ステータマシン、ファクト、ルール、バリアント
     */
    protected AttributeClazz  returnType;
    /** 属性クラス。*/
    protected AttributeClazz  az;
    /** 列挙名。*/
    protected String          enumName;
    /** 状態名。*/
    protected String          stateName;

    /**
     * コンストラクター。
     *
     * @param fieldOrMethod フィールド名またはメソッド名
     * @param ret オージェクト
     * @param orinalStr 元の文字列
     * @param dslModel ステートマシン、ファクト、ルール、バリアント
     * @param dslConfig DSL定義設定モデル
     * @param index フィールドインデックス
     */
    public MethodParser(String fieldOrMethod, Inference ret, String orinalStr,
            DslModel dslModel, DslConfig dslConfig, int index) {
        this.fieldOrMethod = fieldOrMethod;
        this.ret           = ret;
        this.orinalStr     = orinalStr;
        this.dslModel      = dslModel;
        this.dslConfig     = dslConfig;
        this.index         = index;
        // The attribute class is looked up at construction time, so the current thread's
        // InferenceTypeCache must already hold an entry under ret's return-type key; az is
        // whatever the map returns for that key, cast to AttributeClazz.
        this.az            = (AttributeClazz) InferenceTypeCache.getThreadInstance().getMap()
                .get(ret.getReturnTypeKey());
    }

    /**
     * 処理メソッド。
     */
    public abstract void parser();

    /**
     * 戻り値オブジェクト返す。
     *
     * @return Inferenceオブジェクト
     */
    public Inference getInference() {
        return ret;
    }

    /**
     * 戻り値の型を返す。
     *
     * @return 戻り値の型
     */
    public AttributeClazz getReturnType() {
        return returnType;
    }

    /**
     * Builds and returns a new AttributeClazz carrying only the type name; it does not assign the
     * returnType field, which getReturnType() reads.
     */
    public AttributeClazz setReturnType(String typeName) {
        AttributeClazz result = new AttributeClazz();
        result.setDefTypeName(typeName);
        return result;
    }

    /**
     * リスト型を検査するメソッド。
     *
     * @param functionName 状態遷移処理関数名
     * @param ret Inferenceオブジェクト
     * @param attrClazz 属性クラス
     */
    protected void checkListType(String functionName, Inference ret,
            AttributeClazz attrClazz) {
        // The comparison is null-safe, so a null type name also fails the check.
        if (!StringUtils.equals(attrClazz.getDefTypeName(), "list")) {
            throw new DslParserException(
                    "「" + ret.getId() + "」" + "の型不正、" + functionName
                            + "メソッドには、リストにしか適用しません");
        }

        // Only sum and avg restrict element types, and only when element classes are present; an
        // empty or null element list passes.
        if (("sum".equals(functionName) || "avg".equals(functionName))
                && CollectionUtils.isNotEmpty(attrClazz.getAttributeClazz())) {
            for (AttributeClazz elem : attrClazz.getAttributeClazz()) {
                // Each element must be map, list or number; for example an element typed string
                // makes sum throw on the first such element.
                if (!"map".equals(elem.getDefTypeName())
                        && !"list".equals(elem.getDefTypeName())
                        && !StringUtils.equals("number",
                        elem.getDefTypeName())) {
                    throw new DslParserException(
                            "「" + ret.getId() + "」" + "の型不正、" + functionName
                                    + "メソッドには、number"
                                    + "のリストにしか適用しません");
                }
            }
        }
    }

    /**
     * 差集合を求めるメソッド。
     *
     * @param keys セットキー
     * @param mapkeys 既存のキー
     * @return キーセット
     */
    protected Set<String> diffSet(Set<String> keys, Set<String> mapkeys) {
        // Works on copies, so neither argument set is changed; for example keys {a, b} and mapkeys
        // {a, c} give {b}, the requested keys missing from the map.
        Set<String> set1 = Sets.newHashSet(keys);
        set1.addAll(keys);
        Set<String> set2 = Sets.newHashSet(mapkeys);
        set2.addAll(mapkeys);
        set1.removeAll(set2);
        return set1;
    }

    /**
     * 文字列型を検査するメソッド。
     *
     * @param functionName 状態遷移処理関数名
     * @param ret Inferenceオブジェクト
     * @param attrClazz 属性クラス
     */
    protected void checkString(String functionName, Inference ret,
            AttributeClazz attrClazz) {
        // Like the list check, a null type name is rejected here too.
        if (!StringUtils.equals(attrClazz.getDefTypeName(), "string")) {
            throw new DslParserException("「" + ret.getId() + "」" + "の型不正、"
                    + functionName + "メソッドには、文字列にしか適用しません");
        }
    }

    /**
     * sumのチェックメソッド。
     *
     * @param keys キーセット
     * @param ret Inferenceオブジェクト
     * @param attrClazz 属性クラス
     */
    protected void checkSumArgs(Set<String> keys, Inference ret,
            AttributeClazz attrClazz) {
        // The check only runs when ret is a CommonVariant whose operation is a ListReference; any
        // other shape passes without checking.
        if (ret instanceof CommonVariant) {
            Inference inference = ((CommonVariant) ret).getOperation();
            if (inference instanceof ListReference) {
                List<Inference> list = ((ListReference) inference).getList();
                for (Inference listobj : list) {
                    // A list of plain values has no keys, so naming sum keys for it is an error.
                    if (!(listobj instanceof MapReference)) {
                        throw new DslParserException(
                                "リスト型なので、合計キーを指定できません。「" + keys + "」");
                    }
                    // Each map in the list must contain every requested key; the first map missing
                    // one throws, and the message lists the missing keys via diffSet, e.g. keys
                    // {price, qty} against map keys {price} reports [qty].
                    if (!((MapReference) listobj).getMap().keySet()
                            .containsAll(keys)) {
                        throw new DslParserException("Mapに含めていないキーが指定されています。「"
                                + diffSet(keys,
                                        ((MapReference) listobj).getMap()
                                                .keySet())
                                + "」");
                    }
                }
            }
        }
    }

    /**
     * 列挙名を取得するメソッド。
     *
     * @return 列挙名
     */
    public String getEnumName() {
        // Null until a subclass assigns it in parser().
        return enumName;
    }

    /**
     * 状態名を取得するメソッド。
     *
     * @return 状態名
     */
    public String getStateName() {
        // Null until a subclass assigns it in parser().
        return stateName;
    }

}
