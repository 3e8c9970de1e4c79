/*
 * Builds a lookup from each Binding's class to its ComponentProvider, and copies the entries into
 * a HashMap once at construction.
 */
package app.registry;

import app.inject.ComponentProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComponentRegistry {
    private final Map bindings;

    public ComponentRegistry(Set<Binding> bindings) {
        this.bindings = new HashMap();
        // When two bindings share a type, the later put replaces the earlier one, so the Set's
        // iteration order decides which provider is kept.
        for (Binding binding : bindings) {
            this.bindings.put(binding.getType(), binding.getValue());
        }
    }

    public static class Binding {
        private final Class type;
        private final ComponentProvider value;

        public Binding(Class type, ComponentProvider value) { 
            this.type = type;
            this.value = value;
        }

        final ComponentProvider getValue() { 
            return value;
        }

        final Class getType() { 
            return type;
        }
    }
}
