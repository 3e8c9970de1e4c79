/*
 * Creates a ComponentRegistry.Binding that pairs ComponentType.class with a SettingsHolder
 * provider, which is the binding type ListenerSetFactory collects.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;
import app.config.SettingsHolder;
import app.registry.ComponentRegistry;
import app.registry.ComponentType;

public final class RegistryFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		return new ComponentRegistry.Binding(
				ComponentType.class,
				components.getProvider(SettingsHolder.class)
		);
	}
}
