/*
 * Makes a deep copy of an object by writing it with Java serialization into an in-memory byte
 * array and reading it straight back. The read side resolves classes through the current thread's
 * context class loader first and falls back to the standard lookup. Any I/O or class-resolution
 * failure surfaces as an IllegalStateException naming the class of the original object.
 */
package jp.co.allatia.stateengine.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Javaシリアライズによるディープコピー.
 * <p>
 * オブジェクトとその中身はすべてSerializableである必要がある。
 */
public final class DeepCloneUtils {

    private DeepCloneUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The output stream is closed before toByteArray is called, so the serialized bytes
            // are fully flushed into bos.
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(obj);
            }
            try (ObjectInputStream ois = new ContextObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return (T) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // A member that is not Serializable raises NotSerializableException, an IOException,
            // so it also ends up here.
            throw new IllegalStateException("ディープコピーに失敗しました。：" + obj.getClass().getName(), e);
        }
    }

    /**
     * サーブレットコンテナ等でもアプリのクラスを解決できるよう、スレッドのクラスローダーを先に使う。
     */
    private static class ContextObjectInputStream extends ObjectInputStream {

        ContextObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // 既定の解決に任せる
                }
            }
            // Reached when there is no context loader or it could not find the class.
            return super.resolveClass(desc);
        }
    }
}
