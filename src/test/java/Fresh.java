import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.rms.RecordStore;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;

/**
 * Runs each test as a new start of the program: the default package (the game and the tests) is
 * loaded anew, so the game's statics start over, on the emulator's device that its Headless
 * launcher boots once, with the records in memory and cleared before each test.
 */
public class Fresh extends BlockJUnit4ClassRunner {
    private static boolean booted;

    public Fresh(Class<?> testClass) throws Exception {
        super(testClass);
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                if (!booted) {
                    Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
                    booted = true;
                }
                String[] stores = RecordStore.listRecordStores();
                for (int i = 0; stores != null && i < stores.length; i++) {
                    RecordStore.deleteRecordStore(stores[i]);
                }
                restart(method.getDeclaringClass(), method.getName());
            }
        };
    }

    /**
     * Runs the named method of the test class in a new start of the program; the records stay.
     */
    public static void restart(Class<?> testClass, String methodName) throws Throwable {
        URL[] urls = {new File("target/test-classes/").toURI().toURL(), new File("target/classes/").toURI().toURL()};
        ClassLoader program = new URLClassLoader(urls, Fresh.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') != -1) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        Class<?> copy = program.loadClass(testClass.getName());
        try {
            copy.getMethod(methodName).invoke(copy.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
