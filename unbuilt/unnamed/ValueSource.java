/*
 * Observable source with two callback calls, fetch and observe, each returning a Subscription.
 */
package unnamed;

public interface ValueSource extends Observable {


    Subscription fetch(Function2 callback);

    Subscription observe(Function2 callback);
}
