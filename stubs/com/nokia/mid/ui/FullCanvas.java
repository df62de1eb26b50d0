// Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas
// that takes the whole screen. GameCanvas extends it and uses only Canvas members.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
