/*
 * A marker type for scoped providers that adds nothing to Provider.
 */
package di.scoped;

import inject.Provider;

public interface ScopedProvider extends Provider {
}
