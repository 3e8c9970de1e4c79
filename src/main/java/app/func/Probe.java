/*
 * Declares no methods of its own and only names a FunctionDelegate subtype.
 */
package app.func;

import app.callable.FunctionDelegate;

public interface Probe extends FunctionDelegate {
}
