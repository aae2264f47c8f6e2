/*
 * Holds the definition of one state machine as a tree of serializable objects. The machine carries
 * its name, an optional PersisterInfo and insertion-ordered maps of states and event relations.
 * Each StateDetail holds ordered triggers, and each TriggerInfo holds an ordered list of
 * TransitionInfo entries that pair a condition string with a target state name. The nested classes
 * are non-static inner classes, so each must be created from an instance of its enclosing class,
 * for example def.new StateDetail(), and serializing one also serializes the objects that enclose
 * it.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * UML のstate Datum の定義
 */
public class StateDatomDef implements Serializable {

    private static final long serialVersionUID = -3672214211502782359L;

    /**
     * MachineName
     * Machineの名前を一意に識別するためのID
     */
    private String machineName;

    /**
     * 各状態オブジェクト一覧
     */
    private Map<String, StateDetail> states = Maps.newLinkedHashMap();

    /**
     * machineの連関情報
     */
    private Map<String, String> eventRealation = Maps.newLinkedHashMap();

    /**
     * 更新情報
     */
    private PersisterInfo persistInfo;

    /**
     * persistInfo starts null and stays so unless set here.
     */
    public void setPersistInfo(PersisterInfo persistInfo) {
        this.persistInfo = persistInfo;
    }

    public PersisterInfo getPersistInfo() {
        return persistInfo;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /**
     * Returns the live LinkedHashMap: states are added by put and come back in insertion order.
     */
    public Map<String, StateDetail> getStates() {
        return states;
    }

    /**
     * Replaces the map by reference, so the order then depends on the map passed in.
     */
    public void setStates(Map<String, StateDetail> states) {
        this.states = states;
    }

    /**
     * Live insertion-ordered map of string pairs; callers fill it directly.
     */
    public Map<String, String> getEventRealation() {
        return eventRealation;
    }

    public void setEventRealation(Map<String, String> eventRealation) {
        this.eventRealation = eventRealation;
    }

    @Override
    public String toString() {
        // The states map prints through its own toString, which calls each StateDetail's toString,
        // so the whole tree is printed.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * 各状態を表す
     */
    public class StateDetail implements Serializable {
        private static final long serialVersionUID = -3873041532096630990L;
        private String stateName;
        /**
         * Plain string, null until set; it is not resolved against any machine in this class.
         */
        private String subMachineId;

        /**
         * このStateが所有するトリガ一覧
         */
        private Map<String, TriggerInfo> triggers = Maps.newLinkedHashMap();

        /**
         * Live LinkedHashMap, so triggers keep the order in which they were put.
         */
        public Map<String, TriggerInfo> getTriggers() {
            return triggers;
        }

        /**
         * Takes the caller's map by reference; ordering then follows that map.
         */
        public void setTriggers(Map<String, TriggerInfo> triggers) {
            this.triggers = triggers;
        }

        public String getSubMachineId() {
            return subMachineId;
        }

        public void setSubMachineId(String subMachineId) {
            this.subMachineId = subMachineId;
        }

        public String getStateName() {
            return stateName;
        }

        public void setStateName(String stateName) {
            this.stateName = stateName;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
        }

        /**
         * トリガ情報詳細の定義
         */
        public class TriggerInfo implements Serializable {
            private static final long serialVersionUID = -3327452905454470171L;
            private String triggerName;
            /**
             * Stored as given and not checked against other names here.
             */
            private String connectedName;

            /**
             * 遷移情報一覧
             */
            private List<TransitionInfo> trans = Lists.newLinkedList();

            /**
             * Transitions are kept in the order they were added, in a LinkedList; callers append
             * through this getter.
             */
            public List<TransitionInfo> getTrans() {
                return trans;
            }

            public void setTrans(List<TransitionInfo> trans) {
                this.trans = trans;
            }

            public String getTriggerName() {
                return triggerName;
            }

            public void setTriggerName(String triggerName) {
                this.triggerName = triggerName;
            }

            public String getConnectedName() {
                return connectedName;
            }

            public void setConnectedName(String connectedName) {
                this.connectedName = connectedName;
            }

            @Override
            public String toString() {
                return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
            }

            /**
             * Inner class of TriggerInfo, created as trigger.new TransitionInfo(); an instance
             * holds a reference to its trigger and, through it, to the whole tree.
             */
            public class TransitionInfo implements Serializable {
                private static final long serialVersionUID = -2463332059881047211L;
                /**
                 * 条件・評価式・関数
                 */
                private String condition;
                /**
                 * 遷移先状態名
                 */
                private String targetStateName;

                /**
                 * Kept as raw text; nothing in this class evaluates it.
                 */
                public String getCondition() {
                    return condition;
                }

                public void setCondition(String condition) {
                    this.condition = condition;
                }

                /**
                 * A plain name, not checked here against the keys of the machine's states map.
                 */
                public String getTargetStateName() {
                    return targetStateName;
                }

                public void setTargetStateName(String targetStateName) {
                    this.targetStateName = targetStateName;
                }

                @Override
                public String toString() {
                    return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
                }
            }
        }
    }
}
