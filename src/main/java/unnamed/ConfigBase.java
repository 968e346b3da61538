/*
 * Stateless abstract base; the marker-taking constructor ignores its argument and delegates to the
 * no-argument one.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ConfigBase {

    public ConfigBase(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public ConfigBase() {
    }
}
