package ch.welrorel.javie.api;

/**
 * A Java array borrowed from a pool (IArrayPools). The array may be longer than requested:
 * getLength is the requested length and only that many elements are in use. release gives the
 * array back to the pool, after which neither it nor this object may be used.
 *
 * @param <A> the array type: byte[], short[], float[] ...
 */
public interface IArray<A> {

	public A getArray();

	public int getLength();

	public void release();

}
