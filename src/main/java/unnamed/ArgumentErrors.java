/*
 * Throws an IllegalArgumentException whose message is the given text, the value, then a closing
 * double quote.
 */
package unnamed;

public final class ArgumentErrors {
   public static void throwIllegalArgument(String message, Object value) {
      throw new IllegalArgumentException((new StringBuilder(message)).append(value).append('"').toString());
   }
}
