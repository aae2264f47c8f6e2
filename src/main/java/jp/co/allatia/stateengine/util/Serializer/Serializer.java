/*
 * Turns objects into byte arrays and back; the offset/length overload reads only a slice of a
 * larger buffer.
 */
package jp.co.allatia.stateengine.util.Serializer;

public interface Serializer {

    /**
     * Objectをbyte配列にシリアライズします。
     */
    byte[] serialize(Object obj);

    /**
     * バイト配列をObjectに変換します。
     */
    <T> T deserialize(byte[] data);

    /**
     * バイト配列をObjectに変換します。
     */
    <T> T deserialize(byte[] data, int offset, int length);

}
