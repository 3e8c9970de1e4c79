/*
 * Builds a SettingsHolder from the core.SdkContext that the component context supplies.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;
import app.config.SettingsHolder;

public final class StoreFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		return new SettingsHolder(components.get(core.SdkContext.class));
	}
}
