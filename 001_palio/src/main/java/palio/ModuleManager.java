package palio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import palio.modules.core.Module;

/**
 * Registry of the module classes: each module class registers itself by name when it is loaded.
 */
public final class ModuleManager {

    private static final class Registration {
        final Class<?> moduleClass;
        final int level;
        final Instance.InstanceType[] types;

        Registration(Class<?> moduleClass, int level, Instance.InstanceType[] types) {
            this.moduleClass = moduleClass;
            this.level = level;
            this.types = types;
        }
    }

    private static final Map<String, Registration> MODULES = new ConcurrentHashMap<>();

    private ModuleManager() {
    }

    public static void registerModule(String name, Class moduleClass, int level) {
        MODULES.put(name, new Registration(moduleClass, level, null));
    }

    /** Registers a module offered only by instances of the given types. */
    public static void registerModule(String name, Class moduleClass, int level, Instance.InstanceType... types) {
        MODULES.put(name, new Registration(moduleClass, level, types));
    }

    /** The level the module was registered with, or -1. */
    public static int getLevel(String name) {
        Registration registration = MODULES.get(name);
        return registration != null ? registration.level : -1;
    }

    /** Loads the class (which registers the module) and creates the module for the instance. */
    static Module createModule(Instance instance, String name, String className, java.util.Properties params) throws PalioException {
        try {
            Class.forName(className, true, ModuleManager.class.getClassLoader());
            Registration registration = MODULES.get(name);
            if (registration == null) {
                throw new PalioException("Class " + className + " registers no module " + name);
            }
            if (registration.types != null && !java.util.Arrays.asList(registration.types).contains(instance.getType())) {
                throw new PalioException("Module " + name + " is not offered by " + instance.getType() + " instances");
            }
            return (Module) registration.moduleClass.getConstructor(Instance.class, java.util.Properties.class).newInstance(instance, params);
        } catch (ReflectiveOperationException e) {
            throw PalioException.putException("Can't create module " + name, e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
        }
    }
}
