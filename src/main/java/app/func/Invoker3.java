/*
 * Function contract that takes three untyped arguments and returns an untyped result.
 */
package app.func;

import app.callable.FunctionDelegate;

public interface Invoker3 extends FunctionDelegate {
    Object invoke(Object p0, Object p1, Object p2);
}
