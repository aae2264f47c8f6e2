/*
 * Verifies that each persist alias in the model points to a persister name that has a get
 * operation. check takes the messages from checkPersisterAndPersist. That method walks the persist
 * component's alias map and looks up each target among the persister component's get-operation
 * keys.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

public class PairChecker implements Checker{

    private DslModel dslModel;
    private DslConfigSet dslConfigSet; 
    
    public PairChecker(DslModel dslModel,DslConfigSet dslConfigSet) {
        this.dslModel=dslModel;
        this.dslConfigSet=dslConfigSet;
    }
    
    @Override
    public List<String> check() {
        List<String> ret= Lists.newArrayList();
        
        ret.addAll(checkPersisterAndPersist());
        
        return ret;
    }
    
    private List<String> checkPersisterAndPersist(){
        List<String> ret=Lists.newArrayList();
        
        Set<String> persists=dslModel.getPersistComponent().getAliasMap().keySet();
        Set<String> persisters=dslModel.getPersisterComponent().getGetOperation().keySet();
        
        // Example: the alias map {"a"="x"} with get-operation keys {"y"} adds one message that
        // names "a". An empty alias map yields no messages.
        for(String persist:persists) {
           // The value is cast to String, so any other value type in the alias map fails here at
           // runtime.
           String pername=(String) dslModel.getPersistComponent().getAliasMap().get(persist);
           if(!persisters.contains(pername)) {
               ret.add("「"+persist+"」に対するpersisterが存在しません。");
           }
        }
        
        return ret;
    }

}
