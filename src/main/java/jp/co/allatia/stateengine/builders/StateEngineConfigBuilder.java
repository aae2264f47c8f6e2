/*
 * Turns the parsed DSL state definitions in targetMap into one MutableStateEngineConfig per
 * machine id, returned by doBuild in a LinkedHashMap. It first adds a start state with an auto
 * trigger to any machine that lacks one. It then builds states and transitions through a
 * StateBuilder and a TransitionBuilder that share one states map per machine. A second pass links
 * sub-machines to their parents and attaches event relations and persistence settings. Machines
 * whose conditions or sub-machines cannot be resolved go into dslConfig's unknown-state maps and
 * are left out of the result.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import jp.co.allatia.stateengine.builders.element.ElementParserFactory;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.config.DefaultStateEngineConfig;
import jp.co.allatia.stateengine.engine.config.EventRelationKind;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.engine.config.MutableStateEngineConfig;
import jp.co.allatia.stateengine.engine.config.PersisterConfig;
import jp.co.allatia.stateengine.engine.state.MutableState;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.trigger.TriggerKind;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef.StateDetail;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef.StateDetail.TriggerInfo;
import jp.co.allatia.stateengine.model.Definition.StateDatomDef.StateDetail.TriggerInfo.TransitionInfo;
import jp.co.allatia.stateengine.model.condition.Condition;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DslParserUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The default conversions pass DSL names through unchanged by unchecked casts, so subclasses
 * override strStateToS when S is not a String.
 */
public class StateEngineConfigBuilder<M extends StateEngine<M,S,T,C>,S,T,C> extends AbstractBuilder<Map<String,MutableStateEngineConfig<M,S,T,C>>>{

	private DslConfig dslConfig;
	private DslModel dslModel;
	private MutableStateEngineConfig<M,S,T,C> conf;
	/**
	 * Replaced for each state in doBuild and read by transition to resolve target states, so it
	 * must be set before transition runs.
	 */
	private StateBuilder<M,S,T,C> standardStateBuilder;
	
	private TransitionBuilder<M,S,T,C> transitionBuilder;

	public StateEngineConfigBuilder(DslConfig dslConfig,DslModel dslModel) {
		this.dslConfig = dslConfig;
		this.dslModel = dslModel;
		targetMap=dslConfig.getStateMap();
	}
	
	private ConditonBuilder<C> conditonBuilder;
	private Map<String,StateDatomDef> targetMap;
	
	/**
	 * The start states added by doBuild are written into the StateDatomDef objects of the map
	 * given here.
	 */
	public void setTargetMap(Map<String, StateDatomDef> targetMap) {
		this.targetMap = targetMap;
	}
	@Override
	protected Map<String,MutableStateEngineConfig<M,S,T,C>> doBuild() {
		// auto run を startノードに生やす
		targetMap.forEach((machineId,v)->{
			// A machine without a start state gets one whose auto trigger leads to the first state
			// in its map's iteration order, e.g. states {idle, run} give start to idle.
			if(!v.getStates().containsKey("start")){
				StateDetail stateDetail = v.new StateDetail();
				stateDetail.setStateName("start");
				TriggerInfo triggerInfo = stateDetail.new TriggerInfo();
				triggerInfo.setTriggerName("auto");
				TransitionInfo	info=triggerInfo.new TransitionInfo();
				if(v.getStates().isEmpty()){
					throw new DslParserException("「"+dslConfig.getNamespace()+".dsl」において、「state "+DslParserUtils.getWithoutNamespaceName(machineId)+"」に状態が定義されていません。");
				}
				info.setTargetStateName(v.getStates().entrySet().iterator().next().getValue().getStateName());
				triggerInfo.getTrans().add(info);
				stateDetail.getTriggers().put("auto", triggerInfo);
				v.getStates().put("start", stateDetail);
			}
		});
		Map<String,MutableStateEngineConfig<M,S,T,C>> ret=Maps.newLinkedHashMap();
		Set<String> error=Sets.newHashSet(); 
		targetMap.forEach((machineId,v)->{
			// Every builder for this machine works on this one map, so transition targets are
			// resolved against the declared states.
			Map<S,MutableState<M,S,T,C>> states=Maps.newLinkedHashMap();
			Map<S,Set<String>> subStateEngine= Maps.newLinkedHashMap();;
			v.getStates().forEach((stateName,detail)->{ 
				
				standardStateBuilder=new StateBuilder<M,S,T,C>(states);
				State<M,S,T,C>  state = standardStateBuilder.with(strStateToS(stateName)).build();
				createSubStateList(subStateEngine,detail);
				detail.getTriggers().forEach((triggerName,triggerInfo)->{
					try{
						boolean transitioned= transition(state,triggerInfo,states);
						// This return only ends the current trigger's lambda, so the remaining
						// triggers are still processed after one fails and the machine is marked
						// in error.
						if(transitioned) return;
						error.add(machineId);
					}catch(Exception e){
						throw new DslParserException("state解析失敗：「"+machineId+"」 詳細: 「"+stateName+"」 「"+ObjectUtils.toString(triggerInfo)+"」",e);
					}
				});
			});
			if(error.contains(machineId)){
				dslConfig.getUnknownStateMap().put(machineId,v);
				return;
			}
			conf = new DefaultStateEngineConfig<M,S,T,C>(machineId,toMap(states));
			conf.setSubStateEngine(subStateEngine);
			ret.put(machineId,conf);
			// init runs before the parent links, event relations and persistence settings are
			// added in the next loop.
			conf.init();
		});
		// Runs after every config exists, so sub-machine ids are found in ret whatever their
		// declaration order.
		ret.forEach((k,v)->{
			if(error.contains(k)){
				return;
			}
			// 親子間リンク作成
			if(v.getSubStateEngine()!=null && CollectionUtils.isNotEmpty(v.getSubStateEngine().values())){
				for(Set<String> machinIdSet : v.getSubStateEngine().values() ){
					for(String machinId : machinIdSet){
						// A sub-machine without a config in ret, missing or deferred, defers this
						// machine too, so both are linked when they are built together.
						if(ret.get(machinId)==null){
							error.add(k);
							dslConfig.getUnknownStateMap().put(k,targetMap.get(k));
							dslConfig.getUnknownStateMapParserDetail().put(k,machinId);
							return;
						}
						// Each sub-machine collects the id of every machine that uses it, e.g. two
						// parents using one child give it a parent set of both ids.
						if(ret.get(machinId).getParentStateEngine()==null){
							ret.get(machinId).setParentStateEngine(Sets.newHashSet());
						}
						ret.get(machinId).getParentStateEngine().add(k);
					}
				}
			}
			
			// イベントを設定する
			if(targetMap.get(k).getEventRealation()!=null){
				targetMap.get(k).getEventRealation().forEach((relationKey,relationValue)->{
					// The test passes when the key is a leading part of "watch(", such as "watch";
					// other keys are ignored.
					if("watch(".startsWith(relationKey)){
						MulityEventRelation eventRelation = createMulityEventRelation(relationValue,dslConfig);
						if(v.getEventRelations()==null) v.setEventRelations(Maps.newHashMap());
						// Relations are grouped by the parsed MulityEventRelation, and each group
						// collects the raw strings that produced it.
						if(v.getEventRelations().get(eventRelation)==null){
							v.getEventRelations().put(eventRelation,Sets.newHashSet(relationValue));
						}else{
							v.getEventRelations().get(eventRelation).add(relationValue);
						}
					}
				});
			}
			// 持続化を設定する
			if(targetMap.get(k).getPersistInfo()!=null){
				try{
					PersisterConfig persisterConfig = new PersisterConfig();
					ret.get(k).setPersisterConfig(persisterConfig);
					String keyList=targetMap.get(k).getPersistInfo().getKey();
					// The key string is split on commas without trimming, e.g. "a,b" gives two
					// keys, each parsed separately and stored under its raw text.
					String[]keys=keyList.split(",");
					for(String key:keys){
					  ElementParserFactory parser = new ElementParserFactory(key,dslModel,dslConfig);
					  parser.execute();
					 persisterConfig.getKey().put(key,parser.getInference());
					}
					
					for(Entry<String,String> entry:targetMap.get(k).getPersistInfo().getDetail().entrySet()){
						 ElementParserFactory parser = new ElementParserFactory(entry.getValue(),dslModel,dslConfig);
						 parser.execute();
						 persisterConfig.getDetail().put(entry.getKey(),parser.getInference());
					}
					return;
				}catch(Exception e){
					throw new DslParserException("state persist解析失敗：「"+k+"」 詳細: 「"+ObjectUtils.toString(targetMap.get(k).getPersistInfo())+"」",e);
				}
			}
			throw new DslParserException("「"+k+"」にpersist情報が定義されていません。");
		});
		// Machines deferred during linking are removed here, but parent links they already added
		// to sub-machines stay in place.
		ret.keySet().removeAll(error);
		
		return ret;
	}
	/**
	 * Copies into a HashMap, so the config's state map does not keep declaration order.
	 */
	private Map<S, State<M, S, T, C>> toMap(Map<S, MutableState<M, S, T, C>> states) {
		Map<S, State<M, S, T, C>> ret=Maps.newHashMap();
		states.forEach((k,v)->{
			ret.put(k, v);
		});
		return ret;
	}
	
	private void createSubStateList(Map<S, Set<String>> subStateEngine, StateDetail detail) {
		Optional<String> id=Optional.ofNullable(detail.getSubMachineId());
		id.ifPresent(v->{
			if(subStateEngine.get(detail.getStateName())==null){
				subStateEngine.put(strStateToS(detail.getStateName()),Sets.newHashSet());
			}
			subStateEngine.get(detail.getStateName()).add(detail.getSubMachineId());
		});
		
	}
	/**
	 * Builds one transition per TransitionInfo, all with the same TriggerKind. Returns false as
	 * soon as a condition has unknown parts, leaving transitions built for earlier entries in
	 * place, and true otherwise.
	 */
	private boolean transition(State<M, S, T, C> state,
			TriggerInfo triggerInfo,	Map<S, MutableState<M, S, T, C>> states ) {
		transitionBuilder=new TransitionBuilder<M,S,T,C>(states);
		TriggerKind triggerKind= getTriggerKind(triggerInfo.getTriggerName(),state.getStateId().toString(),triggerInfo.getConnectedName());
		for(TransitionInfo info:triggerInfo.getTrans()){
			// A new ConditonBuilder per transition makes getUnknown reflect only this condition.
			conditonBuilder=new ConditonBuilder<C>(dslConfig,dslModel);
			Condition<C> conditon=conditonBuilder.with(info.getCondition()).build();
			if(conditonBuilder.getUnknown()!=null){
				return false;
			}
				// The trigger name is cast straight to T here rather than passed through
				// strTriggerNameToT.
				transitionBuilder.with(state.getStateId(),
						standardStateBuilder.with(strStateToS(info.getTargetStateName())).build().getStateId()
						,(T)triggerInfo.getTriggerName()
						,triggerKind
						,conditon
						).build();
		
		}
		return true;
	}
	
	/**
	 * 状態ID取得主旨
	 * @param state
	 * @return
	 */
	protected S strStateToS(String state){
		return (S)state;
	}
	/**
	 * トリガ名前変換主旨
	 * @param triggername
	 * @return
	 */
	protected T strTriggerNameToT(String triggername){
		return (T)triggername;
	}
	/**
	 * トリガの種別取得主旨
	 * @param stateId
	 * @return
	 */
	protected TriggerKind getTriggerKind(String triggername,String stateId,String connectedName){
		
		// Checks run in order: a connected name makes any trigger LINKAGE, "init" is AUTO, and
		// "auto" is INITIAL only on the start state, so the synthesized start trigger becomes
		// INITIAL; every other name is EXTERNAL.
		if(StringUtils.isNotEmpty(connectedName)){ return TriggerKind.LINKAGE;  }
		if(triggername.equals("init")){return TriggerKind.AUTO;}
		if(triggername.equals("auto")){
			if(stateId.equals("start")) return TriggerKind.INITIAL;
			return TriggerKind.AUTO;
		}
		
		return TriggerKind.EXTERNAL;
	}
	
	
	/**
	 * indexOf > 0 requires a separator after at least one character. "a&&b" gives AND over a and
	 * b; "a||b as c" gives COMMON named c over a and b; anything else, including "||" without " as
	 * ", is split on commas as OR, e.g. "a,b".
	 */
	public static MulityEventRelation createMulityEventRelation(String parameterEventStr,DslConfig dslConfig){
		MulityEventRelation eventRelation= new MulityEventRelation();
		if(parameterEventStr.indexOf("&&")>0){
			eventRelation.setEventRelationKind(EventRelationKind.AND);
			eventRelation.setEvents(getNameSpaceEventStr(parameterEventStr.split("&&"),dslConfig));
		}else if(parameterEventStr.indexOf("||")>0 && parameterEventStr.indexOf(" as ")>0){
			eventRelation.setEventRelationKind(EventRelationKind.COMMON);
			eventRelation.setCommonName(parameterEventStr.split(" as ")[1].trim());
			eventRelation.setEvents(getNameSpaceEventStr(parameterEventStr.split(" as ")[0].split("\\|\\|"),dslConfig));
		}else{
			eventRelation.setEventRelationKind(EventRelationKind.OR);
			eventRelation.setEvents(getNameSpaceEventStr(parameterEventStr.split(","),dslConfig));
		}
		return eventRelation;
	}
	/**
	 * Prefixes each name with the namespace and '#', and uses the import name instead when
	 * getImportName returns a non-empty one. Names are not trimmed, so spaces around separators
	 * stay in the event names.
	 */
	private static Set<String> getNameSpaceEventStr(String[] parameterEventStr,DslConfig dslConfig){
		 Set<String> ret=Sets.newHashSet();
		for( String eventName : parameterEventStr){
			eventName=dslConfig.getNamespace()+"#"+eventName;			
			String impNamestr=DslParserUtils.getImportName(eventName,dslConfig);
			ret.add(StringUtils.defaultIfEmpty(impNamestr,eventName));
		}	
		return ret;
	 }
}
