/*
 * Collects every ComponentRegistry.Binding that the context holds into a set and builds a single
 * ComponentRegistry from that set.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;
import app.registry.ComponentRegistry;

import java.util.Set;

public final class ListenerSetFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		Set<ComponentRegistry.Binding> registryBindings =
				components.getAll(ComponentRegistry.Binding.class);
		return new ComponentRegistry(registryBindings);
	}
}
