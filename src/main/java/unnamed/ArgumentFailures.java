/*
 * Throws an IllegalArgumentException whose message is the text followed by the object's string
 * form.
 */
package unnamed;

public final class ArgumentFailures {
    public static void failWithMessage(String str, Object obj) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IllegalArgumentException(sb.toString());
    }
}
