/*
 * Draws strings from bitmap font strips: each glyph set is one image with its glyphs side by side,
 * and an offset table gives each glyph's start x. drawText anchors the text, measuring it with
 * getTextWidth for right or centred anchors, then clips to each glyph's column and shifts the
 * strip so that glyph lands at the pen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GlyphFont
{
  public PoolGame game = null;
  public Image[] images;
  
  /**
   * Glyph n spans x from entry n to entry n+1, so '0' is 7 pixels wide and '1' is 4; the 44
   * entries cover indexes 0 to 42, which are '0' through 'Z'.
   */
  private static final int[][] glyphOffsets = { { 0, 7, 11, 18, 25, 32, 39, 46, 53, 60, 67, 71, 75, 79, 83, 87, 91, 95, 
    102, 110, 
    117, 124, 131, 138, 145, 152, 156, 163, 170, 177, 186, 193, 200, 
    207, 214, 221, 228, 235, 
    242, 249, 258, 265, 272, 279 } };
  
  public int[] heights;
  
  public GlyphFont(PoolGame game, String[] imageFiles)
  {
    this.game = game;
    this.images = new Image[imageFiles.length];
    this.heights = new int[imageFiles.length];
    for (int i = 0; i < imageFiles.length; i++)
    {
      this.images[i] = PoolGame.resources.loadImage(imageFiles[i]);
      this.heights[i] = this.images[i].getHeight();
    }
  }
  
  public void drawText(Graphics g, StringBuffer sb, int x, int y, int mode, int glyphSet, int delta)
  {
    drawText(g, sb.toString(), x, y, mode, glyphSet, delta);
  }
  
  public void drawText(Graphics g, String s, int x, int y, int mode, int glyphSet, int delta)
  {
    int clipX = g.getClipX();
    int clipWidth = g.getClipWidth();
    int clipY = g.getClipY();
    int clipHeight = g.getClipHeight();
    
    if (y + 10 <= clipY) {
      return;
    }
    if (y >= clipY + clipHeight) {
      return;
    }
    if ((mode & Graphics.VCENTER) != 0) {
      y -= (this.heights[glyphSet] >> 1);
    } else if ((mode & Graphics.BOTTOM) != 0) {
      y -= this.heights[glyphSet];
    }
    if ((mode & Graphics.RIGHT) != 0) {
      x -= getTextWidth(s, glyphSet, delta);
    } else if ((mode & Graphics.HCENTER) != 0) {
      x -= (getTextWidth(s, glyphSet, delta) >> 1);
    }
    int dx = x;
    int clipYC = y >= clipY ? y : clipY;
    int clipHeightC = y + this.heights[glyphSet] <= clipY + clipHeight ? this.heights[glyphSet] : clipY + 
      clipHeight - y;
    
    for (int i = 0; i < s.length(); i++)
    {
      // A space gives -16 and is handled below; any other character under '0' gives a negative
      // index and draws nothing.
      int index = s.charAt(i) - '0';
      
      if (index >= 0)
      {
        g.setClip(dx, clipYC, 
          this.glyphOffsets[glyphSet][(index + 1)] - this.glyphOffsets[glyphSet][index], clipHeightC);
        // Drawing the strip left by the glyph's start puts that glyph at dx, and the clip hides
        // its neighbours.
        g.drawImage(this.images[glyphSet], dx - this.glyphOffsets[glyphSet][index], y, 
          Graphics.TOP | Graphics.LEFT);
        dx += this.glyphOffsets[glyphSet][(index + 1)] - this.glyphOffsets[glyphSet][index] + 
          delta;
      }
      else if (index == -16)
      {
        // space
        dx += 5;
      }
    }
    // Restores the caller's clip, which the glyph loop replaced.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public int getTextWidth(String s, int glyphSet, int delta)
  {
    int result = 0;
    
    for (int i = 0; i < s.length(); i++)
    {
      int index = s.charAt(i) - '0';
      
      if (index >= 0) {
        // Each glyph adds its width plus delta, so "10" with delta 1 is (4+1)+(7+1) = 13.
        result += this.glyphOffsets[glyphSet][(index + 1)] - this.glyphOffsets[glyphSet][index] + delta;
      } else if (index == -16) {
        result += 5;
      }
    }
    return result;
  }
}
