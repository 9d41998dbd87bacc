// Stand-in for the Lunastreams ad network: nothing is fetched or shown. The view is a blank box
// marked as an ad, and any key returns to the view it was opened from.
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

public class LunastreamsAd implements IView
{
    int prevViewId;
    int x, y, w, h;

    public static void prefetch()
    {
    }

    public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
    {
        this.prevViewId = prevViewId;
    }

    public void initPosition(int x, int y, int width, int height)
    {
        this.x = x; this.y = y; w = width; h = height;
    }

    public void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x + 8, y + 8, w - 17, h - 17);
        g.drawString("AD", x + w / 2, y + h / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void keyPressed(int key, int action)
    {
        App.activateView(prevViewId);
    }

    public void pointerPressed(int x, int y)
    {
        App.activateView(prevViewId);
    }

    public void move(int x, int y) {}
    public void keyReleased(int key, int action) {}
    public void pause() {}
    public void resume() {}
    public void close(boolean isTopLevel) {}
    public void frame() {}
    public void pointerReleased(int x, int y) {}
    public void pointerDragged(int x, int y) {}
}
