/*
 * Hands out byte, short and float arrays wrapped as IArray and reuses released ones. Each request
 * finds or creates a concurrent queue keyed by a type letter and the length, polls it until an
 * entry still holds its array, and otherwise allocates a new array. release() puts the array back
 * into that same queue, so only requests of the identical type and length share arrays.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.services.IArrayPools;

import com.google.inject.Singleton;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Released arrays are kept by type and length (softly, so the garbage collector may still take
 * them) and handed out again for a request of the same length.
 */
@Singleton
public class ArrayPoolsImpl implements IArrayPools {

	/**
	 * Keys join the type letter and the length, e.g. "F1024" for float arrays of 1024 elements.
	 */
	private final Map<String, Queue<SoftReference<Object>>> _pools = new ConcurrentHashMap<>();

	public IArray<byte[]> getByteArray(int length) {
		return get("B", length, new IntFunction<byte[]>() {
			@Override
			public byte[] apply(int n) {
				return new byte[n];
			}
		});
	}

	public IArray<short[]> getShortArray(int length) {
		return get("S", length, new IntFunction<short[]>() {
			@Override
			public short[] apply(int n) {
				return new short[n];
			}
		});
	}

	public IArray<float[]> getFloatArray(int length) {
		return get("F", length, new IntFunction<float[]>() {
			@Override
			public float[] apply(int n) {
				return new float[n];
			}
		});
	}

	private <A> IArray<A> get(String type, final int length, IntFunction<A> factory) {
		final Queue<SoftReference<Object>> pool = _pools.computeIfAbsent(type + length,
				new Function<String, Queue<SoftReference<Object>>>() {
					@Override
					public Queue<SoftReference<Object>> apply(String k) {
						return new ConcurrentLinkedQueue<SoftReference<Object>>();
					}
				});
		A array = null;
		SoftReference<Object> ref;
		// Entries whose array the garbage collector has already cleared are dropped while polling.
		while (array == null && (ref = pool.poll()) != null) {
			@SuppressWarnings("unchecked")
			A a = (A) ref.get();
			array = a;
		}
		// A new array from the factory is zero-filled; a reused one keeps whatever its last user
		// wrote into it.
		final A result = (array != null) ? array : factory.apply(length);
		return new IArray<A>() {
			private boolean _released;

			public A getArray() {
				return result;
			}

			public int getLength() {
				return length;
			}

			// The flag turns a second release into a no-op, so one array is not queued twice.
			public void release() {
				if (!_released) {
					_released = true;
					pool.add(new SoftReference<Object>(result));
				}
			}
		};
	}

}
