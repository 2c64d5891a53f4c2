/*
 * MIDlet lifecycle entry point that routes every display change through device.DisplayBridge.
 * startApp hands off to the bridge's launcher, and initGame builds the canvas and locale settings
 * once, guarded by the initialized flag. toggleScreen shows a SplashScreen when nothing is
 * current; otherwise it re-shows the current screen, resuming the canvas first if that screen is
 * the canvas. pauseApp and destroyApp pause or stop the canvas before the bridge exits.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	public LocaleSettings localeSettings;
	public GameCanvas gameCanvas;
	public boolean initialized; // if game has been initialized
	private boolean started;
	public Image splashImage;

	public void clearInitialized() {
		initialized = false;
	}

	public void toggleScreen() {
		if (!started) {
			started = true;
			// On the first call this resets initialized, so the next initGame builds a fresh
			// canvas even if one was made before.
			clearInitialized();
		}

		Displayable cur = device.DisplayBridge.getCurrent(Display.getDisplay(this));

		if (cur == null) {
			device.DisplayBridge.setCurrent(Display.getDisplay(this), new SplashScreen( this ));
		} else {
			if (cur == gameCanvas) {
				gameCanvas.resume();
			}

			device.DisplayBridge.setCurrent(Display.getDisplay(this), cur);
		}
	}

	public GameMIDlet() {
		device.DisplayBridge.midlet = this;
	}

	public void startApp() {
		device.DisplayBridge.launcher.launch();
	}

	public void pauseApp() {
		if (device.DisplayBridge.getCurrent(Display.getDisplay(this)) == gameCanvas) {
			gameCanvas.pause();
		}
	}

	public void destroyApp(boolean p1) {
		if (gameCanvas != null) {
			gameCanvas.stop();
			gameCanvas.pause();
		}

		device.DisplayBridge.exit(4);
	}

	public synchronized void initGame() {
		// The synchronized check-and-set keeps concurrent callers from building two canvases, and
		// later calls do nothing until clearInitialized runs.
		if (!initialized) {
			initialized = true;
			gameCanvas = new GameCanvas(this);
			localeSettings = new LocaleSettings(gameCanvas, System.getProperty("microedition.locale"), System.getProperty("microedition.encoding"));
			GameCanvas.localeSettings = localeSettings;
		}
	}

	public void showGame() {
		device.DisplayBridge.setCurrent(Display.getDisplay(this), gameCanvas);
	}

	public void quit()
	{
		destroyApp(false);
		device.DisplayBridge.exit(4);
	}
	
	public static Image loadImage( final String res )
	{
		Image i = null;
		
		try
		{
			i = Image.createImage( res );
		}
		catch( IOException e )
		{
			System.out.println("Error loading Image "+res+" "+e.getMessage());
		}
	
		return i;
	}

}
