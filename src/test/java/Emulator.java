import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLContext;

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

/**
 * MicroEmulator set up in the test JVM without a display, the MIDlet loaded once with its score
 * account in the application properties, and a score server that records the requests and gives
 * the set reply, served over HTTPS by the stand-in's serve behind its proxy on a free loopback port,
 * which the JVM's HTTPS proxy setting points at, with the stand-in's key pair as the JVM's trust.
 */
public final class Emulator
{
	public static final int FIRE = -5, LEFT = -3, SOFT_RIGHT = -7;

	/** Bodies of the requests the server got. */
	public static final List<String> requests = new Vector<String>();
	/** What the server answers. */
	public static volatile String reply = "000 rank 1";

	private static GameMIDlet midlet;

	public static synchronized GameMIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			SSLContext tls = ScoreServer.tls("target/scoreserver.p12");
			SSLContext.setDefault(tls);
			int proxyPort = ScoreServer.serve(0, tls, exchange ->
			{
				requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				byte[] body = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			});
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", Integer.toString(proxyPort));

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
			new Common(context)
			{
				{
					setRecordStoreManager(new MemoryRecordStoreManager());
					jad.getMainAttributes().putValue("Score-Game-Id", "7");
					jad.getMainAttributes().putValue("Score-Player-Id", "42");
					jad.getMainAttributes().putValue("Score-Password", "secret");
					jad.getMainAttributes().putValue("Score-Table-Id", "3");
				}
			};
			midlet = new GameMIDlet();
			org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
			midlet.initGame();
			midlet.gameCanvas.start();
			waitFor(() -> PoolGame.state == PoolGame.MENU, 10000);
			midlet.showGame();
			waitFor(() -> javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() == midlet.gameCanvas, 5000);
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
			Thread.sleep(5);
		}
		return true;
	}

	/** A key held for the given time, as a player presses it. */
	public static void press(int keyCode, long millis) throws Exception
	{
		midlet.gameCanvas.keyPressed(keyCode);
		Thread.sleep(millis);
		midlet.gameCanvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Back to the main menu from wherever the last test left the game. */
	public static void toMenu() throws Exception
	{
		while (PoolGame.state != PoolGame.MENU)
		{
			waitFor(() -> PoolGame.state != PoolGame.SHOT && PoolGame.state != PoolGame.SHOT_END, 20000);
			waitFor(() -> PoolGame.stateFrames > 12, 2000);
			press(SOFT_RIGHT, 60);
		}
	}

	/** Chooses the main menu's item with fire, as a player does. */
	public static GameMIDlet choose(int item) throws Exception
	{
		midlet();
		toMenu();
		GameUtil.selectedIndex = item;
		press(FIRE, 60);
		return midlet;
	}

	/** A new frame from the menu's Play, then a bare table: the cue ball and the balls given as slot, x, y. */
	public static PoolGame frame(int... balls) throws Exception
	{
		choose(0);
		waitFor(() -> PoolGame.state == PoolGame.AIM, 2000);
		for (int i = 16; i < 256; i += 16)
		{
			PoolGame.objects[i] = 0;
		}
		for (int i = 0; i < balls.length; i += 3)
		{
			int off = balls[i] << 4;
			PoolGame.objects[off] = 1;
			PoolGame.objects[off + 1] = balls[i + 1];
			PoolGame.objects[off + 2] = balls[i + 2];
		}
		return midlet.gameCanvas;
	}

	/** A frame in which the player is on the black, straight in front of a pocket, the computer on the stripes. */
	public static PoolGame onTheBlack() throws Exception
	{
		PoolGame game = frame(0, 608, 10000, 8, 608, 3000, 9, 12000, 20000);
		game.playerTypes[0] = 1;
		game.playerTypes[1] = 3;
		return game;
	}

	/** The first request the server gets after the given number of them. */
	public static String requestAfter(int sent) throws Exception
	{
		waitFor(() -> requests.size() > sent, 5000);
		return requests.get(sent);
	}

	/** Shoots with fire held for the given time and waits until the next turn or the frame's end. */
	public static void shoot(long millis) throws Exception
	{
		press(FIRE, millis);
		waitFor(() -> PoolGame.state == PoolGame.SHOT || PoolGame.state == PoolGame.SHOT_END, 2000);
		waitFor(() -> PoolGame.state != PoolGame.SHOT && PoolGame.state != PoolGame.SHOT_END, 30000);
	}
}
