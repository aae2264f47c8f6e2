/*
 * Serializes objects to byte arrays with Kryo and reads them back, reusing Kryo instances and I/O
 * buffers from thread-safe pools of bounded size. Each call takes one Kryo and one buffer, uses
 * them, and returns both in a finally block even when Kryo throws. Reference tracking is off, so
 * an object reachable twice is written twice.
 */
package jp.co.allatia.stateengine.util.Serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

import java.util.HashMap;

public class KryoUtils {

	private static Pool<Kryo> mKryoPool = new Pool<Kryo>(true, false, 60) {
		@Override
		protected Kryo create() {
			Kryo kryo = new Kryo();
			// Classes need no prior registration, so any type can be written.
			kryo.setRegistrationRequired(false);
			kryo.setReferences(false);
			return kryo;
		}
	};

	private static Pool<Output> mOutputPool = new Pool<Output>(true, false, 120) {
		@Override
		protected Output create() {
			// Starts at 1024 bytes and may grow up to Integer.MAX_VALUE.
			return new Output(1024, Integer.MAX_VALUE);
		}
	};

	private static Pool <Input> mInputPool = new Pool<Input>(true, false, 120) {
		@Override
		protected Input create() {
			return new Input(1024);
		}
	};
	
	public static byte[] serialize(final Object object) {

		Kryo lvKryo = mKryoPool.obtain();
		Output lvOutput = mOutputPool.obtain();

		try {
			// A pooled Output may still hold bytes from its last use, so it is reset before
			// writing.
			lvOutput.reset();
			lvKryo.writeObject(lvOutput, object);
			return lvOutput.toBytes();
		} finally {
			mKryoPool.free(lvKryo);
			mOutputPool.free(lvOutput);
		}
	}

	public static <T> T deserialize(final byte[] pvBytes, final Class<T> pvClass) {
		Kryo lvKryo = mKryoPool.obtain();
		Input lvInput = mInputPool.obtain();
		
		try {
			lvInput.setBuffer(pvBytes);
			return lvKryo.readObject(lvInput, pvClass);
		} finally {
			mKryoPool.free(lvKryo);
			mInputPool.free(lvInput);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T deserialize(final byte[] pvBytes) {
		// Reads the bytes as a HashMap and casts without checking, so they must have been written
		// from a HashMap and the caller's T must accept one.
		return (T) deserialize(pvBytes, HashMap.class);
	}

}
