import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test harness: MicroEmulator's headless device (as org.microemu.app.Headless sets it up) for the tests. */
public final class Midp {
	private static Common emulator;
	private static File recordFolder;

	private Midp() {
	}

	/**
	 * Starts MicroEmulator's headless default device once per JVM; later calls do nothing.
	 * Afterwards Image, Font, Graphics on mutable images and RecordStore work. Record stores live in a fresh,
	 * empty temporary folder made at this start (never the user's ~/.microemulator); they last for the JVM.
	 */
	public static synchronized void boot() throws Exception {
		// Boots once per JVM, so every test class can call this from its @BeforeClass.
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return Midp.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// A fresh folder for each run, so record stores always start empty.
		recordFolder = Files.createTempDirectory("midp-rms").toFile();
		// File.delete does not remove a folder that still holds files, so the files go first. Only
		// files directly in the folder are removed.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				File[] files = recordFolder.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					files[i].delete();
				}
				recordFolder.delete();
			}
		});
		// Points the record stores at the temporary folder instead of the default suite folder.
		FileRecordStoreManager records = new FileRecordStoreManager() {
			protected File getSuiteFolder() { return recordFolder; }
		};
		// The record store manager is set on Common and initialised with it before initParams
		// starts the device.
		Common common = new Common(context);
		common.setRecordStoreManager(records);
		records.init(common);
		ArrayList<String> args = new ArrayList<String>();
		args.add("--usesystemclassloader"); // the MIDlet's classes are the tests' own classes
		// Name of the MIDlet class that initMIDlet later starts.
		args.add("DCPinata");
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Set only after every step above succeeds, so a boot that throws is attempted again on
		// the next call.
		emulator = common;
	}

	/**
	 * Boots if needed, then starts the DCPinata MIDlet as MicroEmulator does (constructor, then startApp, in this
	 * thread; a MIDlet started before is destroyed first) and returns it. MicroEmulator logs and swallows what the
	 * MIDlet throws: this fails with IllegalStateException when the current MIDlet is not a DCPinata afterwards.
	 */
	public static DCPinata startGame() throws Exception {
		boot();
		emulator.initMIDlet(true);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// A MIDlet that throws is logged by MicroEmulator and not rethrown, so this check is the
		// only sign of failure.
		if (!(midlet instanceof DCPinata)) {
			throw new IllegalStateException("DCPinata did not start: " + midlet);
		}
		return (DCPinata) midlet;
	}
}
