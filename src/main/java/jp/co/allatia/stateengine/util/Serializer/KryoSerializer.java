/*
 * Adapts the pooled helpers in KryoUtils to the Serializer interface, fixing at construction the
 * class that each deserialize call reads back.
 */
package jp.co.allatia.stateengine.util.Serializer;

import java.util.Arrays;

/**
 * Kryoによるシリアライザ. 指定したクラスとして読み書きする。
 * <p>
 * Kryoインスタンスとバッファは{@link KryoUtils}のプールを使う。
 */
public class KryoSerializer implements Serializer {

    private final Class<?> clazz;

    /**
     * @param clazz シリアライズするオブジェクトのクラス（例：HashMap.class）
     */
    public KryoSerializer(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public byte[] serialize(Object obj) {
        // clazz is not passed on this path.
        return KryoUtils.serialize(obj);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(byte[] data) {
        return (T) KryoUtils.deserialize(data, clazz);
    }

    @Override
    public <T> T deserialize(byte[] data, int offset, int length) {
        // Copies the slice for the one-array overload; copyOfRange pads a range that runs past the
        // end with zero bytes instead of rejecting it.
        return deserialize(Arrays.copyOfRange(data, offset, offset + length));
    }
}
