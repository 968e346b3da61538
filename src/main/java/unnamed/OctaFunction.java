/*
 * Kotlin function type with eight untyped arguments and an untyped result.
 */
package unnamed;

import kotlin.Function;

public interface OctaFunction extends Function {
    Object invoke(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8);
}
