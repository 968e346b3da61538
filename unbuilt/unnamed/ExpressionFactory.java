package unnamed;

/**
 * Creates {@link BoundExpression} instances.
 */
public abstract class ExpressionFactory {

    /**
     * Binds a compiled expression specification to a variable scope.
     *
     * @param spec  the compiled expression specification
     * @param scope the variable scope
     * @return a new BoundExpression
     */
    public static final BoundExpression create(
            ExpressionSpec spec,
            ExpressionScope scope
    ) {
        // Spec and scope are passed as given; nothing is evaluated or checked here.
        return new BoundExpression(spec, scope);
    }
}
