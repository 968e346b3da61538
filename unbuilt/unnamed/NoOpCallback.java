/*
 * One shared instance serves wherever a Completion.Listener is required but nothing should happen.
 */
package unnamed;

/**
 * Listener that ignores every event.
 */
public final class NoOpCallback implements Completion.Listener {
   public static final NoOpCallback instance = new NoOpCallback();

   @Override
   public void onComplete() {
   }

   @Override
   public void cancel() {
   }
}
