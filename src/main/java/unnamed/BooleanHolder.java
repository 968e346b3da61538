/*
 * Compose State whose value is fixed at construction; each getValue call boxes the stored boolean.
 */
package unnamed;

import androidx.compose.runtime.State;

public final class BooleanHolder implements State {
    public final boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return Boolean.valueOf(this.value);
    }
}
