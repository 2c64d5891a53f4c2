/*
 * Shows a splash image, a "Loading" label and a progress bar while a background thread initializes
 * the game. The constructor loads the splash and starts the thread. run builds and starts the game
 * canvas, and repaints this screen about every 50 ms while PoolGame.state is 0 or 1. It then hands
 * over to the game once.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends FullCanvas implements Runnable
{
  private final GameMIDlet midlet;
  private volatile boolean started = false;
  
  public LoadingCanvas(GameMIDlet midlet)
  {
    this.midlet = midlet;
    
    // Preload logo image.
    midlet.splashImage = GameMIDlet.loadImage("/p2.png");
    
    new Thread(this).start();
  }
  
  public void run()
  {
    // Initialize game engine.
    midlet.initGame();
    midlet.gameCanvas.start();
    
    long t0 = 0L, t1 = 0L;
    
    // Display loading indicator until initial loading of game engine is complete.
    synchronized (this)
    {
      while (PoolGame.state == 0 || PoolGame.state == 1)
      {
        t0 = System.currentTimeMillis();
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
        
        t1 = System.currentTimeMillis();
        // Sleeps only for what is left of a 50 ms frame, so a slow repaint is not followed by
        // extra delay.
        if (t1 - t0 < 50L) {
          try
          {
            wait(50L - (t1 - t0));
          }
          catch (Exception e) {}
        }
      }
    }
    
    // Proceed with initialization.
    startLoading();
  }
  
  public void paint(Graphics g)
  {
    int width = getWidth();
    int height = getHeight();
    
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    
    if (midlet.splashImage != null) {
      g.drawImage(midlet.splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
    g.setColor(0xF0F0F0);
    g.drawString("Loading", width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
    // Display progress bar according to the loading step of game engine.
    g.drawRect((width >> 1) - 33, height - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 8, 66, 6);
    if (midlet.gameCanvas != null)
    {
      g.setColor(0xC00000);
      // Fill width is loadStep times 4, so step 16 gives 64 pixels and fills the inside of the
      // 66-wide outline.
      g.fillRect((width >> 1) - 32, height - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 7, midlet.gameCanvas.loadStep << 2, 5);
    }
  }
  
  /**
   * Keys are ignored while loading.
   */
  public void keyPressed(int key) { }
  
  
  private synchronized void startLoading()
  {
    // The flag ensures showGame runs at most once.
    if (!started)
    {
      started = true;
      midlet.showGame();
    }
  }
}
