/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain
 * Canvas that covers the whole screen. Only what this MIDlet calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
