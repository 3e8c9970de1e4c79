/*
 * Builds a ModelPaths from the core.SdkContext in the component context, the same dependency that
 * StoreFactory uses.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;
import app.mlmodel.ModelPaths;

public final class TransportFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		return new ModelPaths(components.get(core.SdkContext.class));
	}
}
