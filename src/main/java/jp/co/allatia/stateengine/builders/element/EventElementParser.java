/*
 * Resolves a direct reference to an event component into an EventReference, provided the model's
 * event component defines that name; otherwise the inference stays null.
 */
package jp.co.allatia.stateengine.builders.element;

import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.model.reference.EventReference;

public class EventElementParser extends ElementParserFactory {

    private String factDslName;

    public EventElementParser(Object inputObject, DslModel dslModel, DslConfig dslConfig ,String factDslName){
        super(inputObject, dslModel, dslConfig);
        this.factDslName = factDslName;
    }

    @Override
    protected void parser(){
        if(!dslModel.getEventComponent().getAttributeClazzMap().containsKey(factDslName)) {
            return;
        }
        inference = new EventReference(factDslName);
    }
    public static boolean isEvent(String name,  DslConfig dslConfig){
        // Checks the event map of the child DslConfig that getDslConfig resolves for the name.
        return getDslConfig(name, dslConfig).getEventMap().containsKey(name);
    }
}
