/*
 * Generates one Java class at runtime with Javassist for each datom definition in the config,
 * returns them keyed by DSL name, and registers them in DslAnnotationUtils. Each generated class
 * implements Datom and has a no-argument constructor, a serialVersionUID, and one private field
 * plus a getter per attribute, named by LanguageDef's English form of the attribute name. After
 * loading, fields not flagged by ReflectUtils.isStaicOrFinal are matched back to attribute names
 * and stored in DslAnnotationUtils' field map under the datom name. Javassist failures are
 * rethrown as DslParserException.
 */
package jp.co.allatia.stateengine.builders;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.Definition.AttributeAccess;
import jp.co.allatia.stateengine.model.Definition.DatomDef;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.LanguageDef;
import jp.co.allatia.stateengine.model.datom.Datom;
import jp.co.allatia.stateengine.util.DataTypeUtils;
import jp.co.allatia.stateengine.util.DslAnnotationUtils;
import jp.co.allatia.stateengine.util.ReflectUtils;

public class DatomClazzBuilder extends AbstractBuilder<Map<String,Class<?>>> {
  private DslConfig dslConfig;
  private DataTypeUtils utils;

  public DatomClazzBuilder(DslConfig dslConfig) {
    this.dslConfig=dslConfig;
    this.utils=new DataTypeUtils(dslConfig);
  }
  @Override
  protected Map<String,Class<?>> doBuild() {
    Map<String,Class<?>> ret=Maps.newHashMap();
    dslConfig.getDatomMap().forEach((k, v) -> {

      // A fresh pool for each datom, created with true so that it can resolve system classes such
      // as Datom.
      ClassPool mPool=new ClassPool(true);
      CtClass mCtc=mPool.makeClass(LanguageDef.getEnglishDslName(k));
      try {
        mCtc.addInterface(mPool.get(Datom.class.getName()));

        mCtc.addConstructor(CtNewConstructor.defaultConstructor(mCtc));

        createField(mCtc, v);

        // toClass freezes the CtClass and defines it, so every field and method must already be
        // added at this point.
        Class<?> datomClazz=mCtc.toClass();
        ret.put(k, datomClazz);

        DslAnnotationUtils.getWithAnnoClass().put(k, datomClazz);

        Field[] fields=datomClazz.getDeclaredFields();
        for (Field f : fields) {
          if(!ReflectUtils.isStaicOrFinal(f)) {
            // The per-datom field map is created lazily, when the first qualifying field is met.
            if(DslAnnotationUtils.getWithAnnoField().get(k)==null) {
              DslAnnotationUtils.getWithAnnoField().put(k, Maps.newHashMap());
            }
            Map<String, AttributeAccess> aMap=v.getAttribute();
            // Every attribute's English name is compared with the field name; on a match, the DSL
            // attribute key maps to the Field.
            aMap.forEach((k1, v1) -> {
              if(f.getName().equals(LanguageDef.getEnglishDslName(k1))) {
                DslAnnotationUtils.getWithAnnoField().get(k).put(k1, f);
              }
            });
          }
        }

      } catch(NotFoundException | CannotCompileException e) {
        throw new DslParserException(e);
      }

    });
    return ret;
  }

  @SuppressWarnings("unchecked")
  private void createField(CtClass mCtc, DatomDef datomDef)throws CannotCompileException {

    // Every generated class declares a fixed serialVersionUID of 1.
    CtField ctField1=CtField.make("private static final long serialVersionUID = 1L;", mCtc);
    mCtc.addField(ctField1);

    Map<String, AttributeAccess> aMap=datomDef.getAttribute();
    aMap.forEach((k,v)->{
      String type=aMap.get(k).getType();
      CtField ctField=null;
      try {
        // A null type, or an attribute name found among the config's type definitions, yields a
        // java.util.Map field; any other type string is resolved by DataTypeUtils to a class whose
        // name goes into the field source.
        if(type!=null) {
          if(ifDefinedType(k)) {
            ctField=CtField.make("private "+Map.class.getName()+" "+LanguageDef.getEnglishDslName(k)+";", mCtc);
          } else {
            Class<?> clazz=utils.getJavaType(type);
            ctField=CtField.make("private "+clazz.getName()+" "+LanguageDef.getEnglishDslName(k)+";", mCtc);
          }
        } else {
          ctField=CtField.make("private "+Map.class.getName()+" "+LanguageDef.getEnglishDslName(k)+";", mCtc);
        }
        mCtc.addField(ctField);
        // The first character is capitalised: a field named amount gets getAmount, and a
        // one-character field x gets getX.
        String lname=ctField.getName().substring(0, 1).toUpperCase();
        if(ctField.getName().length()>1) {
          lname+=ctField.getName().substring(1, ctField.getName().length());
        }
        mCtc.addMethod(CtNewMethod.getter("get"+lname, ctField));
      } catch(CannotCompileException e) {
        throw new DslParserException(e);
      }

    });
  }
  /**
   * Looks up the given key among the config's type definition names.
   */
  private boolean ifDefinedType(String key) {
    return dslConfig.getTypeDefMap().containsKey(key);
  }


}
