/*
 * Builds a core.StorageSelector around a provider for Storage, passing the provider rather than a
 * resolved Storage.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;

import core.Storage;

public final class ProviderFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		return new core.StorageSelector(components.getProvider(Storage.class));
	}
}
