/*
 * Builds a windowless MicroEmulator environment once for the tests. It supplies an EmulatorContext
 * with a no-UI display component, J2SE input, display and fonts, and resources from the test class
 * path, then starts the emulator with in-memory record stores and a resizable 176 x 220 device.
 * After that it loads the game's data through Lookup.load.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's 176 x 220 device without a window, as its Headless
 * launcher does, so images, fonts and record stores work, and loads the game's data.
 */
final class Midp {

	/**
	 * ready is set only after every step has succeeded, so if a step throws, the next call runs
	 * the whole setup again.
	 */
	private static boolean ready;

	/**
	 * Being synchronized lets callers on different threads share a single setup.
	 */
	static synchronized void init() {
		if (ready) {
			return;
		}
		final EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(final String name) {
				// Resources resolve through Midp's class, so a name starting with "/" is read from
				// the root of the class path.
				return Midp.class.getResourceAsStream(name);
			}

			public boolean platformRequest(final String url) {
				// Returning false turns down every platform request.
				return false;
			}
		};
		final List params = new ArrayList();
		params.add("--rms");
		// With memory record stores nothing outlives the JVM, but stores do persist between tests,
		// which is why tests delete "settings".
		params.add("memory");
		params.add("--resizableDevice");
		params.add("176");
		params.add("220");
		new Common(context).initParams(params,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// The data is loaded only once the device exists, and before ready is set.
		Lookup.load();
		ready = true;
	}
}
