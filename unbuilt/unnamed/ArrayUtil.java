package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

public abstract class ArrayUtil {
    public static final Object[] newArrayOfSameType(Object[] objArr, int length) {
        // Throws NullPointerException for a null array before reflection runs.
        objArr.getClass();
        // A String[] input yields a String[] of the given length filled with nulls, not an
        // Object[].
        Object newInstance = Array.newInstance(objArr.getClass().getComponentType(), length);
        newInstance.getClass();
        return (Object[]) newInstance;
    }

    public static int deepHashCode(Object[] objArr) {
        return Arrays.deepHashCode(objArr);
    }

    public static final void checkToIndex(int toIndex, int size) {
        // Equal values pass; only toIndex greater than size raises.
        if (toIndex > size) {
            IndexErrors.raise("toIndex (", toIndex, ") is greater than size (", size);
        }
    }
}
