/*
 * Detects Android when the class loads by probing for classes through reflection, and forced makes
 * isOnAndroid true regardless. isRobolectric reads forced only during initialization, so setting
 * forced later changes isOnAndroid but not isRobolectric.
 */
package unnamed;

public abstract class AndroidEnv {
    public static boolean forced;
    public static final Class memoryClass = loadClass("libcore.io.Memory");
    public static final boolean isRobolectric = !forced && loadClass("org.robolectric.Robolectric") != null;

    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable th) {
            return null;
        }
    }

    public static Class getMemoryClass() {
        return memoryClass;
    }

    public static boolean isOnAndroid() {
        return forced || (memoryClass != null && !isRobolectric);
    }
}
