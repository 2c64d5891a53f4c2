/*
 * Runs the game's MIDlet lifecycle. The first start shows a LoadingCanvas; initGame then builds
 * the PoolGame canvas and its Dictionary once, and showGame makes the canvas current. Pausing
 * stops the canvas and resuming restarts it, while destroyApp shows achievements before stopping
 * it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public Image splashImage;
	public Dictionary      strings;
	public PoolGame gameCanvas;
	public boolean initialized = false;
	
	public void startApp()
	{
		Displayable disp = Display.getDisplay(this).getCurrent();
		
		// No current screen means a first launch rather than a resume.
		if (disp == null)
		{
			Display.getDisplay(this).setCurrent(new LoadingCanvas(this));				
		}
		else
		{
			// start if called by resume
			if (disp == gameCanvas)
			{
				gameCanvas.start();
			}
			
			Display.getDisplay(this).setCurrent(disp);	
		}			
	}

	public void pauseApp()
	{
		if (Display.getDisplay(this).getCurrent() == gameCanvas)
			gameCanvas.stop();
	}

	public void destroyApp(boolean unconditional)
	{
		if(gameCanvas != null)
		{
			gameCanvas.showAchievements();
			gameCanvas.stop();
		}
	}

	public synchronized void initGame()
	{
		// initialized and synchronized together make repeated calls build the game only once.
		if (!initialized)
		{
			initialized = true;
			gameCanvas = new PoolGame(this);
			strings = new Dictionary(
				gameCanvas, 
				System.getProperty("microedition.locale"), 
				System.getProperty("microedition.encoding"));
			// Stored statically as well, so game code can reach the strings without this MIDlet.
			PoolGame.strings = strings;
		}		
	}

	public void showGame()
	{
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	public static Image loadImage(String resource)
	{
		Image result = null;
		try
		{
			result = Image.createImage(resource);
		}
		catch (IOException e)
		{
			// Returns null on failure, so callers must handle a missing image.
			System.out.println("Error loading Image " + resource + " " + e.getMessage());
		}
		return result;
	}
}
