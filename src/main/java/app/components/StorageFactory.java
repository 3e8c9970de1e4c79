/*
 * Creates a new core.Storage with no dependencies and ignores the component context.
 */
package app.components;

import app.component.ComponentContext;
import app.component.ComponentFactory;

import core.Storage;

public final class StorageFactory implements ComponentFactory {
	@Override
	public final Object create(ComponentContext components) {
		return new Storage();
	}
}
