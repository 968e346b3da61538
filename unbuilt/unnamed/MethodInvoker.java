/*
 * Declares a named invocable with a size that is called with a list of arguments and returns an
 * InvocationResult or throws reflection exceptions.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface MethodInvoker {

    String getName();

    InvocationResult invoke(List arguments) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    int getSize();
}
