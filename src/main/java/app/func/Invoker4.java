/*
 * Same shape as Invoker3, except that invoke takes four arguments.
 */
package app.func;

import app.callable.FunctionDelegate;

public interface Invoker4 extends FunctionDelegate {
    Object invoke(Object p0, Object p1, Object p2, Object p3);
}
