/*
 * Runs one effector: each execute builds a fresh instance of clazz, copies the stored
 * realFieldValue entries into the fields that MethodHolder maps to their DSL names under this id,
 * then calls the method that MethodHolder.getPostMethod resolves for methodDslName.
 */
package jp.co.allatia.stateengine.context;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;

import jp.co.allatia.stateengine.util.MethodHolder;
import jp.co.allatia.stateengine.util.ReflectUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgendaHandler implements Serializable{

  private static final long serialVersionUID = -3017559135934125727L;

  private static final Logger log = LogManager.getLogger(AgendaHandler.class);

  private Class<?> clazz;

  private String id;
  
  private String methodDslName;
  
  private Map<String, Object> realFieldValue;

  public AgendaHandler(Class<?> clazz, String id, String methodDslName, Map<String, Object> realFieldValue) {
    this.clazz = clazz;
    this.id = id;
    this.methodDslName = methodDslName;
    this.realFieldValue = realFieldValue;
  }
  
  public void execute() {
    if (log.isDebugEnabled()) {
      log.debug("    エフェクタ発火します。エフェクタ:" + "「" +id +"」");
    }
    // A new instance is built on every call, so no field state carries over between executions.
    Object effector = getEffectorObj();
    // The invoked method is looked up through clazz, id and methodDslName, and no arguments are
    // passed.
    ReflectUtils.invoke(MethodHolder.getPostMethod(clazz, id, methodDslName), effector, null);
    if (log.isDebugEnabled()) {
      log.debug("    エフェクタ発火終了します。エフェクタ:" + "「" +id +"」");
    }
  }

  /**
   * @return id
   */
  public String getId() {
    return id;
  }

  /**
   * Each map key is a DSL name, not a Java field name; it is turned into a Field by MethodHolder
   * for this id. A null map leaves the instance as newInstance returned it.
   */
  protected Object getEffectorObj(){
    Object effector = ReflectUtils.newInstance(clazz);
    if (realFieldValue != null) {
      for (Map.Entry<String, Object> entry : realFieldValue.entrySet()){
        Field field = MethodHolder.getDslNameField(clazz, id, entry.getKey());
        ReflectUtils.set(field, effector, entry.getValue());
      }
    }
    return effector;
  }

  /**
   * getter realFieldValue
   * @return the realFieldValue
   */
  public Map<String, Object> getRealFieldValue() {
    return realFieldValue;
  }

}
