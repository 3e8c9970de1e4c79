/*
 * Same shape as Invoker3, except that invoke takes six arguments.
 */
package app.func;

import app.callable.FunctionDelegate;

public interface Invoker6 extends FunctionDelegate {
    Object invoke(Object p0, Object p1, Object p2, Object p3, Object p4, Object p5);
}
