import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator set up in the test JVM without a display, and the game loaded once. */
public final class Emulator
{
	private static GameMIDlet midlet;

	public static synchronized GameMIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			EmulatorContext context = new EmulatorContext()
			{
				private final DisplayComponent displayComponent = new NoUiDisplayComponent();
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return displayComponent; }
				public InputMethod getDeviceInputMethod() { return inputMethod; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fontManager; }
				public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			new Common(context).setRecordStoreManager(new MemoryRecordStoreManager());
			midlet = new GameMIDlet();
			midlet.initGame();
			midlet.gameCanvas.start();
			waitFor(() -> PoolGame.state == PoolGame.MENU, 10000);
		}
		return midlet;
	}

	public interface Condition
	{
		boolean holds();
	}

	public static boolean waitFor(Condition condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}
}
