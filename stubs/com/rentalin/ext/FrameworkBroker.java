// Stand-in for the host framework's broker: an in-process registry of snaplets, shared by every
// broker in the process, that creates, runs, invokes and stops them.
package com.rentalin.ext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each call finds its registration by name in the static map, under the map's lock. createSnaplet
 * builds the class through its no-argument constructor and overwrites any entry of the same name.
 * startSnaplet starts a new thread only when none is alive. invoke calls the first public method
 * found with a matching name and argument count. The auto-start flag is only stored and read back.
 */
public class FrameworkBroker {
    private static class Registration {
        Snaplet snaplet;
        Thread thread;
        boolean autoStart;
    }

    private static final Map<String, Registration> registry = new LinkedHashMap<>();

    public String[] getRegisteredSnaplets(String className) throws FrameworkException, IOException {
        synchronized (registry) {
            return registry.entrySet().stream()
                    .filter(e -> e.getValue().snaplet.getClass().getName().equals(className))
                    .map(Map.Entry::getKey).toArray(String[]::new);
        }
    }

    public void createSnaplet(String className, String name) throws FrameworkException, IOException {
        Registration reg = new Registration();
        try {
            reg.snaplet = (Snaplet) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new FrameworkException("Unable to create snaplet " + className + ": " + e);
        }
        synchronized (registry) {
            registry.put(name, reg);
        }
    }

    public void startSnaplet(String name) throws FrameworkException, IOException {
        Registration reg = lookup(name);
        synchronized (reg) {
            if (reg.thread == null || !reg.thread.isAlive()) {
                reg.thread = new Thread(reg.snaplet, name);
                reg.thread.start();
            }
        }
    }

    public Object invoke(String name, String method, Object[] args) throws FrameworkException, IOException {
        Snaplet snaplet = lookup(name).snaplet;
        Object[] actual = args == null ? new Object[0] : args;
        for (Method m : snaplet.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == actual.length) {
                try {
                    return m.invoke(snaplet, actual);
                } catch (InvocationTargetException e) {
                    throw new FrameworkException(e.getCause().getMessage());
                } catch (ReflectiveOperationException e) {
                    throw new FrameworkException("Unable to invoke " + method + ": " + e);
                }
            }
        }
        throw new FrameworkException("No method " + method + " on " + name);
    }

    public void unRegisterSnaplet(String name) throws FrameworkException, IOException {
        lookup(name).snaplet.stop();
        synchronized (registry) {
            registry.remove(name);
        }
    }

    public void enableAutoStart(String name, boolean enabled) throws FrameworkException, IOException {
        lookup(name).autoStart = enabled;
    }

    public boolean isAutoStartEnabled(String name) throws FrameworkException {
        return lookup(name).autoStart;
    }

    private static Registration lookup(String name) throws FrameworkException {
        synchronized (registry) {
            Registration reg = registry.get(name);
            if (reg == null)
                throw new FrameworkException("No snaplet registered as " + name);
            return reg;
        }
    }
}
