/*
 * Converts any object to a Kryo byte array and back, borrowing a Kryo instance and a buffer from
 * shared thread-safe pools on each call. A finally block returns both to their pools, even when
 * writing or reading throws. Bytes from serialize are meant to be read back by deserialize, since
 * both use the same Kryo settings.
 */
package jp.co.allatia.stateengine.util.Serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

public class KryoUtils
{
    /**
     * Thread-safe pool that keeps at most 60 idle Kryo instances; instances freed beyond that are
     * dropped.
     */
    private static Pool<Kryo>   mKryoPool   = new Pool<Kryo>(true, false, 60)
                                            {
                                                protected Kryo create(){
                                                        Kryo lvKryo = new Kryo();
                                                        // Classes need no registration, so each object's
                                                        // class name is written into the bytes.
                                                        lvKryo.setRegistrationRequired(false);
                                                        // Reference tracking is off, so an object reached
                                                        // twice is written twice.
                                                        lvKryo.setReferences(false);
                                                        return lvKryo;
                                                }
                                            };
    
    private static Pool<Output> mOutputPool = new Pool<Output>(true, false, 120)
                                            {
                                                protected Output create(){
                                                    // Starts at 1024 bytes and may grow up to
                                                    // Integer.MAX_VALUE.
                                                    return  new Output(1024, Integer.MAX_VALUE);
                                                }
                                            };
    
    private static Pool<Input>  mInputPool  = new Pool<Input>(true, false, 120)
                                            {
                                                protected Input create(){
                                                    return new Input(1024);
                                                }
                                           };
    
    
    
    public static byte[] serialize(Object pvObj)
    {
        Kryo    lvKryo      = mKryoPool.obtain();
        Output  lvOutput    = mOutputPool.obtain();
        
        try {
            // Clears the position left by the previous borrower of this pooled Output.
            lvOutput.reset();
            lvKryo.writeClassAndObject(lvOutput, pvObj);
            // copy the written bytes; the pooled buffer is reused by later calls
            return lvOutput.toBytes();
        } finally {
            mKryoPool.free(lvKryo);
            mOutputPool.free(lvOutput);
        }
    }
    
    public static <T> T deserialize(byte[] pvBytes)
    {
        Kryo    lvKryo      = mKryoPool.obtain();
        Input   lvInput     = mInputPool.obtain();
        
        try {
            // Points the pooled Input at the caller's array, replacing its initial 1024-byte
            // buffer.
            lvInput.setBuffer(pvBytes);
            // The cast is unchecked, so a wrong T fails only when the caller uses the result.
            return (T) lvKryo.readClassAndObject(lvInput);
        } finally {
            mKryoPool.free(lvKryo);
            mInputPool.free(lvInput);
        }
    }
}
