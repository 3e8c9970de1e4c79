/*
 * Returns whatever core.Config.create() produces and takes nothing from the component context.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;

public final class SingletonFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		return core.Config.create();
	}
}
