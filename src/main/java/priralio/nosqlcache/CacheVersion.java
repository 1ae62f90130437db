/*
 * Holds one package-visible, non-final static delimiter string, "^".
 */
package priralio.nosqlcache;

public class CacheVersion {
	
	
	static String KEY_DELIMETER = "^";

}
