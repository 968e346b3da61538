/*
 * Extends the session contract with bindRequest, which takes a target, a callback and a
 * continuation handle.
 */
package unnamed;

public interface SessionFactory extends SessionContract {
    Object bindRequest(RequestTarget target, Callback0 callback, ContinuationHandle continuation);
}
