/*
 * Holds a fixed module list and returns the first module that is an instance of the requested
 * class, so a superclass or interface also matches.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;

import java.util.List;

public class ModuleManagerImpl implements ModuleManager {

    private final List<Object> modules;

    public ModuleManagerImpl(Object... modules) {
        // List.of rejects null modules with NullPointerException.
        this.modules = List.of(modules);
    }

    @Override
    public <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException {
        for (Object module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        throw new ModuleNotFoundException(moduleClass.getName());
    }
}
