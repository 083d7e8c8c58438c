package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.IArray;

/**
 * Pools of Java arrays, so that large arrays are reused instead of reallocated. Each method
 * returns an array of at least length elements whose contents are undefined; the caller must
 * release it.
 */
public interface IArrayPools {

	public IArray<byte[]> getByteArray(int length);

	public IArray<short[]> getShortArray(int length);

	public IArray<float[]> getFloatArray(int length);

}
