import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts TankFightMIDlet once under MicroEmulator's headless device (RMS in memory) and runs each
 * test class inside the emulator's MIDlet class loader, so the tests share the running program's
 * classes and its resource loading. JUnit itself stays with the test's own loader.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner
{
	private static MIDletClassLoader loader;

	public EmulatorRunner(Class<?> testClass) throws Exception
	{
		super(emulatorLoader().loadClass(testClass.getName()));
	}

	private static synchronized MIDletClassLoader emulatorLoader() throws Exception
	{
		if (loader == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "TankFightMIDlet"});
			loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			loader.addURL(new File("target/test-classes").toURI().toURL());
			Field byParent = MIDletClassLoader.class.getDeclaredField("noPreporcessingNames");
			byParent.setAccessible(true);
			byParent.set(loader, new HashSet<Object>()
			{
				public boolean contains(Object name)
				{
					return ((String) name).startsWith("org.junit.") || ((String) name).startsWith("org.hamcrest.");
				}
			});
		}
		return loader;
	}
}
