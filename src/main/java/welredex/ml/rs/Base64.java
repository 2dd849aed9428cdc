/*
 * Encodes a byte array as standard Base64 text through java.util.Base64.
 */
package welredex.ml.rs;

public class Base64 {
	public static String encodeString(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
