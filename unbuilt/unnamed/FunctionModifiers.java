package unnamed;

/**
 * Modifier queries for a callable function reference: external, infix, inline, operator, suspend.
 */
public interface FunctionModifiers extends CallableRef, FunctionRef {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
