/*
 * Looks up a module by class and fails with ModuleNotFoundException when none matches.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;

public interface ModuleManager {

    <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException;
}
