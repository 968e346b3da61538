/*
 * Builds a 24 by 24 vector lock icon from path commands on first use and keeps it in a static
 * field, so later calls return the same object.
 */
package unnamed;

public abstract class LockIcons {
   /**
    * Null until the first getFilled call, then holds the icon that call built.
    */
   public static VectorIcon cachedLockIcon;

   // Builds the filled lock icon once and caches it.
   public static final VectorIcon getFilled(IconSets.Filled filled) {
      VectorIcon cached = LockIcons.cachedLockIcon;
      if (cached != null) {
         return cached;
      }
      // Width and height are 24 dp over a 24 by 24 viewport, so path coordinates map one to one
      // onto dp.
      VectorIcon.Builder builder = new VectorIcon.Builder("Filled.Lock", DpConverter.toDp(24.0F), DpConverter.toDp(24.0F), 24.0F, 24.0F, 0L, 0, false, 96, null);
      int fillType = VectorDefaults.getDefaultFillType();
      SolidFill fill = new SolidFill(ColorValues.Companion.getBlack(), null);
      int strokeCap = StrokeCaps.Companion.getButt();
      int strokeJoin = StrokeJoins.Companion.getBevel();
      IconPathBuilder path = new IconPathBuilder();
      // First subpath is the outer outline: a shackle arc of radius 5 centred at (12, 6) from x 7
      // to 17, joined to a body from x 4 to 20 and y 8 to 22 with rounded corners of radius 2.
      path.moveTo(18.0F, 8.0F);
      path.horizontalLineToRelative(-1.0F);
      path.lineTo(17.0F, 6.0F);
      path.curveToRelative(0.0F, -2.76F, -2.24F, -5.0F, -5.0F, -5.0F);
      path.reflectiveCurveTo(7.0F, 3.24F, 7.0F, 6.0F);
      path.verticalLineToRelative(2.0F);
      path.lineTo(6.0F, 8.0F);
      path.curveToRelative(-1.1F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F);
      path.verticalLineToRelative(10.0F);
      path.curveToRelative(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F);
      path.horizontalLineToRelative(12.0F);
      path.curveToRelative(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F);
      path.lineTo(20.0F, 10.0F);
      path.curveToRelative(0.0F, -1.1F, -0.9F, -2.0F, -2.0F, -2.0F);
      path.close();
      // Second subpath is the keyhole, a circle of radius 2 centred at (12, 15) drawn as four
      // quarter curves, starting and ending at (12, 17).
      path.moveTo(12.0F, 17.0F);
      path.curveToRelative(-1.1F, 0.0F, -2.0F, -0.9F, -2.0F, -2.0F);
      path.reflectiveCurveToRelative(0.9F, -2.0F, 2.0F, -2.0F);
      path.reflectiveCurveToRelative(2.0F, 0.9F, 2.0F, 2.0F);
      path.reflectiveCurveToRelative(-0.9F, 2.0F, -2.0F, 2.0F);
      path.close();
      // Third subpath is the inner edge of the shackle, an arc of radius 3.1 centred at (12, 6)
      // spanning x 8.9 to 15.1 and closing along y 8.
      path.moveTo(15.1F, 8.0F);
      path.lineTo(8.9F, 8.0F);
      path.lineTo(8.9F, 6.0F);
      path.curveToRelative(0.0F, -1.71F, 1.39F, -3.1F, 3.1F, -3.1F);
      path.curveToRelative(1.71F, 0.0F, 3.1F, 1.39F, 3.1F, 3.1F);
      path.verticalLineToRelative(2.0F);
      path.close();
      // Adds the collected path nodes with the default fill type, the black solid fill, butt caps
      // and bevel joins, then builds the icon.
      VectorIcon icon = VectorIcon.Builder
            .addPathDefaults(builder, path.getNodes(), fillType, "", fill, 1.0F, null, 1.0F, 1.0F, strokeCap, strokeJoin, 1.0F, 0.0F, 0.0F, 0.0F, 14336, null).build();
      LockIcons.cachedLockIcon = icon;
      return icon;
   }
}
