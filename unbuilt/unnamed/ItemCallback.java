/*
 * Single-method callback that receives a target together with an untyped item.
 */
package unnamed;

public interface ItemCallback {
    void accept(ItemTarget target, Object item);
}
