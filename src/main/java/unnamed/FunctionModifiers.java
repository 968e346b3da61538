/*
 * Declares boolean queries for the external, infix, inline, operator and suspend modifiers of a
 * callable function.
 */
package unnamed;

import kotlin.Function;
import kotlin.reflect.KCallable;

public interface FunctionModifiers extends KCallable, Function {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
