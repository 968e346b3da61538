/*
 * Builds the Filled.Hd vector icon on first use and keeps it in a static field, so later calls
 * return the same instance without rebuilding it. The path is four closed subpaths on a 24 by 24
 * viewport, filled black.
 */
package unnamed;

public abstract class HdIcon {

    /**
     * Null until the first getHdIcon call finishes building.
     */
    public static ImageVector cachedIcon;

    public static final ImageVector getHdIcon(Icons.Filled $this$getHdIcon) {
        ImageVector imageVector = cachedIcon;
        if (imageVector != null) {
            Intrinsics.checkNotNull(imageVector);
            return imageVector;
        }
        ImageVector.Builder builder = new ImageVector.Builder("Filled.Hd", 
                DensityUtils.dp(24.0f), 
                DensityUtils.dp(24.0f), 
                24.0f, 24.0f, 0L, 0, false, 96, null);
        int i = VectorKt.getDefaultFillType();
        SolidColor solidColor = new SolidColor(Color.Companion.getBlack(), null);
        int i2 = StrokeCap.Companion.getButt();
        int i3 = StrokeJoin.Companion.getMiter();
        PathBuilder pathBuilder = new PathBuilder();
        // Outer shape: a rectangle from (3,3) to (21,21) whose corners curve over 2 units.
        pathBuilder.moveTo(19.0f, 3.0f);
        pathBuilder.lineTo(5.0f, 3.0f);
        pathBuilder.curveToRelative(-1.11f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f);
        pathBuilder.verticalLineToRelative(14.0f);
        pathBuilder.curveToRelative(0.0f, 1.1f, 0.89f, 2.0f, 2.0f, 2.0f);
        pathBuilder.horizontalLineToRelative(14.0f);
        pathBuilder.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f);
        pathBuilder.lineTo(21.0f, 5.0f);
        pathBuilder.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f);
        pathBuilder.close();

        // Outline spanning x 6 to 11 and y 9 to 15: two 1.5-wide vertical bars joined between y
        // 11.5 and 13. It is drawn in the opposite direction to the outer shape, so the default
        // non-zero fill leaves it as a hole.
        pathBuilder.moveTo(11.0f, 15.0f);
        pathBuilder.lineTo(9.5f, 15.0f);
        pathBuilder.verticalLineToRelative(-2.0f);
        pathBuilder.horizontalLineToRelative(-2.0f);
        pathBuilder.verticalLineToRelative(2.0f);
        pathBuilder.lineTo(6.0f, 15.0f);
        pathBuilder.lineTo(6.0f, 9.0f);
        pathBuilder.horizontalLineToRelative(1.5f);
        pathBuilder.verticalLineToRelative(2.5f);
        pathBuilder.horizontalLineToRelative(2.0f);
        pathBuilder.lineTo(9.5f, 9.0f);
        pathBuilder.lineTo(11.0f, 9.0f);
        pathBuilder.verticalLineToRelative(6.0f);
        pathBuilder.close();

        // Outline from (13,9) to (18,15) with its right corners curved over 1 unit, also drawn
        // against the outer shape's direction.
        pathBuilder.moveTo(13.0f, 9.0f);
        pathBuilder.horizontalLineToRelative(4.0f);
        pathBuilder.curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f);
        pathBuilder.verticalLineToRelative(4.0f);
        pathBuilder.curveToRelative(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f);
        pathBuilder.horizontalLineToRelative(-4.0f);
        pathBuilder.lineTo(13.0f, 9.0f);
        pathBuilder.close();

        // A 2 by 3 rectangle inside the previous outline, drawn the other way round, so the area
        // it covers is filled again.
        pathBuilder.moveTo(14.5f, 13.5f);
        pathBuilder.horizontalLineToRelative(2.0f);
        pathBuilder.verticalLineToRelative(-3.0f);
        pathBuilder.horizontalLineToRelative(-2.0f);
        pathBuilder.verticalLineToRelative(3.0f);
        pathBuilder.close();

        // The icon is stored before returning, so the build runs only while cachedIcon is null.
        ImageVector imageVector2 = ImageVector.Builder.addPath$default(builder, pathBuilder.getNodes(), i, "", solidColor, 1.0f, null, 1.0f, 1.0f, i2, i3, 1.0f, 0.0f, 0.0f, 0.0f, 14336, null).build();
        cachedIcon = imageVector2;
        Intrinsics.checkNotNull(imageVector2);
        return imageVector2;
    }
}
