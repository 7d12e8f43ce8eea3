package com.appyet.manager;

/**
 * Remembers the module the user is in.
 */
public class ModuleTracker {
    public long currentModuleId = -1;

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }
}
