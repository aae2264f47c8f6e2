/*
 * Builds and caches, per class, a handle to the no-argument constructor and a map of member
 * handles keyed by name. This lets DSL objects be created and their members used by name without
 * repeating reflection. Annotated fields and non-static annotated methods are registered. Each
 * class is analysed once per resolver instance, and the resulting immutable InvocatorMethods is
 * returned to every later caller.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.ImmutableMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jp.co.allatia.stateengine.annotation.DslName;

public class MethodHandleResolver {
  private final ConcurrentMap<Class<?>, InvocatorMethods> mapping = new ConcurrentHashMap<>();
  private static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();

  // 初回は解析して作成し、以降はキャッシュから返す
  /**
   * @param klass
   * @return InvocatorMethods
   */
  public <T> InvocatorMethods forClass(Class<T> klass) {

    // containsKey gives a fast path for classes already cached. computeIfAbsent guards the first
    // analysis, so two threads racing on a new class store a single result. An analysis failure
    // surfaces as a RuntimeException and nothing is cached.
    if (!mapping.containsKey(klass)) {
      return mapping.computeIfAbsent(klass, MethodHandleResolver::analyze0);
    } else {
      return mapping.get(klass);
    }
  }

  // コンストラクタをロードする、かつフィールドトメソッドハンドルPRIVATE変数のセッターとゲッター
  /**
   * @param klass
   * @return InvocatorMethods
   * 各データ型のクラス、ＤｓｌＯｂｊｅｃｔ,ＤｓｌＭｅｔｈｏｄ
   */
  private static <T> InvocatorMethods analyze0(Class<T> klass) {
    try {
      // publicLookup finds only a public no-argument constructor of a public class. Without one,
      // findConstructor throws and the whole analysis fails.
      MethodHandle constructor = LOOKUP.findConstructor(klass, MethodType.methodType(void.class));

      Field[] fields = klass.getDeclaredFields();
      Map<String, MethodHandle> handlemap = new LinkedHashMap<>();
      for (Field field : fields) {
        // The fields are made accessible, so publicLookup also gives getters and setters for
        // non-public members.
        if (!field.isAccessible()) {
          field.setAccessible(true);
        }
        
        // ＤｓｌＮａｍｅが付いたフィールドだけ、フィールド名をキーに登録する
        String alias = getFieldAnnotationValue(field);
        
        // Handles are created only for fields carrying DslName. Other fields are still made
        // accessible but are not registered.
        MethodHandle getter = alias != null ? LOOKUP.unreflectGetter(field) : null;
        MethodHandle setter = alias != null ? LOOKUP.unreflectSetter(field) : null;
        if (alias != null) {
        	if (setter != null) {
        		handlemap.put(field.getName(), setter);
        	}
        	if (getter != null) {
        		handlemap.put(field.getName(), getter);
        	}
        }
      }

      // Methods are resolved with this class's own lookup rather than the public one, so access
      // checks use this class's rights.
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      for (Method method : klass.getDeclaredMethods()) {
        try {
          if (!Modifier.isStatic(method.getModifiers()) && getMethodAnnotationValue(method) != null) {
            MethodHandle methodHandle = lookup.unreflect(method);
            // ＤｓｌＮａｍｅのアノーテーションの名前をキーに登録する
            String alias = getMethodAnnotationValue(method);
            if (alias != null) {
              handlemap.put(alias, methodHandle);
            }
          }
        } catch (Throwable ex) {
          // This error is caught by the outer catch and reaches the caller wrapped in a
          // RuntimeException.
          throw new ExceptionInInitializerError(ex);
        }
      }

      return new InvocatorMethods(constructor, handlemap);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }
  
  /**
   * @param field
   * @return String
   *　フィールドアノテーションのバリーを取得
   */
  private static String getFieldAnnotationValue(Field field) {
    DslName annotation = field.getAnnotation(DslName.class);
    return annotation != null ? annotation.value() : null;
  }

  /**
   * @param method
   * @return String
   * メソッドアノテーションのバリー取得
   */
  private static String getMethodAnnotationValue(Method method) {
    DslName annotation = method.getAnnotation(DslName.class);
    return annotation != null ? annotation.value() : null;
  }

  public static class InvocatorMethods {
    private final MethodHandle constructor;
    private final Map<String, MethodHandle> handlemap;

    // ＤｓｌＯｂｊｅｃｔメソドハンドル
    // 「MethodHandles の Lookup」
    // メソッド・ハンドルを作成時の作業を容易にするメソッドを持つ。
    // MethodHandles.publicLookup，MethodHandles.lookup
    /**
     * @param constructor
     * @param handlemap
     * 各フィールドハンドル、変数DSL名、フィールド名
     */
    InvocatorMethods(MethodHandle constructor, Map<String, MethodHandle> handlemap) {
      this.constructor = constructor;
      // The map is copied into an ImmutableMap, which keeps insertion order and rejects null
      // values. Later changes to the map that was passed in do not affect it.
      this.handlemap = ImmutableMap.copyOf(handlemap);
    }

    // エンティティの新規インスタンスを取得する
    /**
     * @return Ｔ Object
     */
    public <T> T newInstance() {
      try {
        @SuppressWarnings("unchecked")
        T t = (T) constructor.invoke();
        return t;
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    // 名前からエンティティのメソッドハンドルを取得する
    // これからアノテーションの名前とハンドルの名前マッチングして、ＤｓｌＮｅｍｅの呼び出しができる
    /**
     * @param dslName
     * @return MethodHandle
     */
    public MethodHandle handlemapFor(String dslName) {
      // Returns null for a name that was never registered.
      return handlemap.get(dslName);
    }
  }
}
