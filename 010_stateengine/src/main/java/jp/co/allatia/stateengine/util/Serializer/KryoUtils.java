/*
 * Converts objects to and from byte arrays with Kryo. Each call takes a Kryo instance and a buffer
 * from thread-safe pools and returns them in a finally block, so they are reused even when
 * serialization throws. Class names are not written, so a reader must name the class the writer
 * used.
 */
package jp.co.allatia.stateengine.util.Serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

import java.util.HashMap;

public class KryoUtils {

    /**
     * Kryo池
     */
    private static Pool<Kryo> mKryoPool = new Pool<Kryo>(true, false, 60) {
        @Override
        protected Kryo create() {
            Kryo lvKryo = new Kryo();
            lvKryo.setRegistrationRequired(false);//不要求注册类
            // With references off, an object reached twice is written twice and a cyclic graph
            // cannot be written. Reader and writer agree on this because both take Kryo from this
            // pool.
            lvKryo.setReferences(false);//把循环引用关闭
            return lvKryo;
        }
    };
    /**
     * 输出缓冲区池
     */
    private static Pool<Output> mOutputPool = new Pool<Output>(true, false, 120) {
        @Override
        protected Output create() {
            // Starts at 1024 bytes and grows as needed up to Integer.MAX_VALUE.
            return new Output(1024, Integer.MAX_VALUE);
        }
    };
    /**
     * 输入缓冲区池
     */
    private static Pool<Input> mInputPool = new Pool<Input>(true, false, 120) {
        @Override
        protected Input create() {
            return new Input(1024);
        }
    };

    /**
     * 序列化
     *
     * @param object 待序列化的对象
     * @return 字节数组
     */
    public static byte[] serialize(Object object) {
        Kryo lvKryo = mKryoPool.obtain();
        Output lvOutput = mOutputPool.obtain();
        try {
            // A pooled Output may still hold bytes from an earlier call; reset rewinds it before
            // writing.
            lvOutput.reset();
            lvKryo.writeObject(lvOutput, object);
            return lvOutput.toBytes();
        } finally {
            mKryoPool.free(lvKryo);
            mOutputPool.free(lvOutput);
        }
    }

    /**
     * 反序列化
     *
     * @param pvBytes 字节数组
     * @return 得到原结构
     */
    public static <T> T deserialize(byte[] pvBytes, Class<T> pvClass) {
        Kryo lvKryo = mKryoPool.obtain();
        Input lvInput = mInputPool.obtain();

        try {
            // The pooled Input reads directly from the caller's array, replacing its own 1024-byte
            // buffer.
            lvInput.setBuffer(pvBytes);
            return lvKryo.readObject(lvInput, pvClass);
        } finally {
            mKryoPool.free(lvKryo);
            mInputPool.free(lvInput);
        }
    }
    /**
     * 反序列化为HashMap
     *
     * @param pvBytes 字节数组
     * @return 得到原结构
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] pvBytes) {
        // The cast to T is unchecked. The result is always a HashMap, so a mismatched T fails only
        // where the caller uses it.
        return (T) deserialize(pvBytes,HashMap.class);
    }
}
