import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

// ================================================================
// EmulatorRunner — runs a test class inside MicroEmulator, as the emulator runs a MIDlet
// ================================================================
// The emulator boots headless once per JVM. The game and the tests are then loaded through
// its MIDlet class loader, which rewrites their resource lookups the way a phone resolves
// them ("".getClass().getResourceAsStream reads the JAR), so every test sees one game.
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    public EmulatorRunner(Class<?> test) throws InitializationError {
        super(load(test));
    }

    // The emulator's class rewriting drops annotations, so the tests are found on the class as
    // compiled and run on the class as loaded.
    protected List<FrameworkMethod> computeTestMethods() {
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
        Class<?> original;
        try {
            original = Class.forName(getTestClass().getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (Method m : original.getMethods()) {
            if (m.isAnnotationPresent(Test.class)) {
                try {
                    methods.add(new FrameworkMethod(getTestClass().getJavaClass().getMethod(m.getName())));
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return methods;
    }

    private static synchronized Class<?> load(Class<?> test) throws InitializationError {
        try {
            if (loader == null) {
                Field emulator = Headless.class.getDeclaredField("emulator");
                emulator.setAccessible(true);
                ((Common) emulator.get(new Headless())).initParams(
                        new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                        J2SEDevice.class);
                File tests = new File(EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
                config.setDelegationType("delegating");
                loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                    // The game and the tests are in the default package; every class in a
                    // package (the emulator, JUnit, the JDK) is the one the runner uses.
                    public boolean classLoadByParent(String name) {
                        return name.indexOf('.') >= 0 || super.classLoadByParent(name);
                    }
                };
                loader.configure(config, true);
                loader.addURL(new File(tests.getParentFile(), "classes").toURI().toURL());
                loader.addURL(tests.toURI().toURL());
                MIDletResourceLoader.classLoader = loader;
            }
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
