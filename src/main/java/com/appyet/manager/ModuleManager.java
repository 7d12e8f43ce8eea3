/*
 * Builds the module list from three parallel resource arrays, joining entries at the same index,
 * and finds a module by id with a linear scan.
 */
package com.appyet.manager;

import android.content.res.Resources;

import com.appyet.data.Module;
import com.family.affairs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's modules, read from the shipped settings; the first is the one the app opens with.
 */
public class ModuleManager {
    public final List<Module> modules = new ArrayList<>();

    public ModuleManager(Resources resources) {
        int[] ids = resources.getIntArray(R.array.module_ids);
        String[] names = resources.getStringArray(R.array.module_names);
        String[] urls = resources.getStringArray(R.array.module_forum_urls);
        // The loop runs over the ids, so names and urls need at least as many entries, or indexing
        // throws.
        for (int i = 0; i < ids.length; i++) {
            modules.add(new Module(ids[i], names[i], urls[i]));
        }
    }

    public Module getModule(long id) {
        for (Module module : modules) {
            if (module.id == id) {
                return module;
            }
        }
        // An unknown id gives null, which callers have to check.
        return null;
    }
}
