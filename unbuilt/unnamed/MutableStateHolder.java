package unnamed;

/**
 * Coroutine scope that is also a SendTarget and exposes a further SendTarget through
 * getMutableDelegate.
 */
public interface MutableStateHolder extends CoroutineScope2, SendTarget {
    SendTarget getMutableDelegate();
}
