/*
 * Receives the bytes just written to the device. The implementations shown return 0 after
 * cancellation and 1 otherwise.
 */
package pl.selletor.hu.glasses.communication;

public interface ProgressCallback {
	public int progress(int writtenBytesCount);
}
