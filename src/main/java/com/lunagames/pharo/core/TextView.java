/*
 * Draws an optional header, then an optional image centred under it, then the text below both,
 * using the sz-body layout values. With a next attribute, frame counts its calls and, when the
 * count reaches time, calls keyPressed(0, 0), which queues the next view.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The pharo.text view: a header, an optional image and wrapped text; with next it moves on after
// time frames or on any key but RSK.
class TextView implements IView
{
    Node config;
    int frames;

    public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
    {
        this.config = config;
    }

    public void initPosition(int x, int y, int width, int height)
    {
    }

    public void paint(Graphics g)
    {
        int y = 0;
        if (config.getAttribute("title") != null)
        {
            App.paintHeader(g, App.getGlobalValue(config.getAttribute("title"), ""));
            // Without a title, the image and text start at the top of the screen.
            y = App.getGlobalValueInt("sz-body-y");
        }
        if (config.getAttribute("img") != null)
        {
            Image img = App.getImage(config.getAttribute("img"));
            g.drawImage(img, App.DISPLAYWIDTH / 2, y, Graphics.TOP | Graphics.HCENTER);
            // The text starts 2 pixels below the image.
            y += img.getHeight() + 2;
        }
        g.setColor(0xffffff);
        g.setFont(App.getFont("text"));
        App.drawWrapped(g, App.getGlobalValue(config.getAttribute("text"), ""),
            App.getGlobalValueInt("sz-body-x"), y, App.getGlobalValueInt("sz-body-w"));
    }

    public void frame()
    {
        // frames counts from when this instance was created. With time 40 and 50 ms frames, next
        // opens after about 2 seconds.
        if (config.getAttribute("next") != null
            && ++frames == Integer.parseInt(config.getAttribute("time")))
            keyPressed(0, 0);
    }

    public void keyPressed(int key, int action)
    {
        // RSK is left to App's back handling, so it never triggers next here.
        if (key != App.RSK && config.getAttribute("next") != null)
            App.activateView(App.getGlobalValueInt(config.getAttribute("next")));
    }

    public void move(int x, int y) {}
    public void keyReleased(int key, int action) {}
    public void pause() {}
    public void resume() {}
    public void close(boolean isTopLevel) {}
    public void pointerPressed(int x, int y) {}
    public void pointerReleased(int x, int y) {}
    public void pointerDragged(int x, int y) {}
}
