/*
 * Holds one value in a public final field set once at construction.
 */
package priralio.nosqlcache.util;

public class FinalWrapper<T> {
	public final T value;
	
	public FinalWrapper(T value) {
		this.value = value;
	}
}
