package unnamed;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.channels.SendChannel;

/**
 * Coroutine scope that is also a SendTarget and exposes a further SendTarget through
 * getMutableDelegate.
 */
public interface MutableStateHolder extends CoroutineScope, SendChannel {
    SendChannel getMutableDelegate();
}
