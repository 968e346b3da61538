/*
 * Represents a two-way choice as a bare int: FIRST is 0 and SECOND is 1, both made by the identity
 * function ofValue, and equalsValue is plain int equality. The Companion getters delegate to the
 * static getters, so both return the same constants.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class IntChoice {
    public static final Companion Companion = new Companion(null);
    public static final int FIRST = ofValue(0);
    public static final int SECOND = ofValue(1);

    public static final boolean equalsValue(int i, int i2) {
        return i == i2;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }


        public final int getFirst() {
            return IntChoice.getFirst();
        }

        public final int getSecond() {
            return IntChoice.getSecond();
        }

        public Companion() {
        }
    }

    public static final int getFirst() {
        return FIRST;
    }

    public static final int getSecond() {
        return SECOND;
    }

    public static int ofValue(int i) {
        return i;
    }


}
