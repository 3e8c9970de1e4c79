/*
 * Builds a core.Client from the core.Config that the component context supplies.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;

public final class ClientFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		core.Config config = components.get(core.Config.class);
		return new core.Client(config);
	}
}
