/*
 * Handles a persister head followed by exists(), building a PersisterHead inference from the
 * stored head operation when the model defines that head name; otherwise the inference stays null.
 */
package jp.co.allatia.stateengine.builders.element;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.persister.PersisterHead;

public class ExistsFunctionElementParser extends ElementParserFactory {

    /**
     * 探すファクト名
     */
    private String factDslName;

    /**
     * Matches any text ending in exists followed by empty parentheses, where only whitespace is
     * allowed inside.
     */
    public static Pattern EXISTS_FUNC = Pattern.compile("(.*?).exists\\((\\s*)\\)$");


    public ExistsFunctionElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig ,String factDslName){
        super(inputObject, dslModel, dslConfig);
        this.factDslName = factDslName;
    }

    @Override
    protected void parser(){
        if(dslModel.getPersisterComponent().getHeadOperation().containsKey(factDslName)){
            // The stored head operation is passed on as an array of inferences.
            inference = new PersisterHead(factDslName, (Inference[]) dslModel.getPersisterComponent().getHeadOperation().get(factDslName));
        }
    }
    public static boolean isExistFunction(Object inputObject){
        if(inputObject instanceof String) {
            Matcher  matcher = EXISTS_FUNC.matcher((String) inputObject);
            if(matcher.find()) {
                return true;
            }
        }
        return false;
    }
    @Override
    public AttributeClazz getReturnType() {
        AttributeClazz az = new AttributeClazz();
        az.setDefTypeName("bool");
        return az;
    }

}
