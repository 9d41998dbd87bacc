/*
 * Shows a 32-character TextBox over the canvas, with its title and text taken from global values
 * and OK and Back commands labelled by sk1 and sk2. commandAction only queues the next view
 * through activateView and puts the canvas back; the frame loop then makes the switch.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The pharo.ex.textinput view: a TextBox editing the global value `name`; OK stores it and opens
// next, Back opens back, and either returns to the canvas.
public class TextInputView implements IView, CommandListener
{
    Node config;
    TextBox box;

    public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
    {
        this.config = config;
        box = new TextBox(App.getGlobalValue(config.getAttribute("title"), ""),
            App.getGlobalValue(config.getAttribute("name"), ""), 32, TextField.ANY);
        box.addCommand(new Command(App.getGlobalValue(config.getAttribute("sk1"), ""), Command.OK, 1));
        box.addCommand(new Command(App.getGlobalValue(config.getAttribute("sk2"), ""), Command.BACK, 1));
        box.setCommandListener(this);
        App.display.setCurrent(box);
    }

    public void commandAction(Command c, Displayable d)
    {
        String next = "back";
        if (c.getCommandType() == Command.OK)
        {
            // Stored with notification, so onSetGlobalValue sees the new text before it is kept.
            App.setGlobalValue(config.getAttribute("name"), box.getString());
            next = "next";
        }
        // Any command other than OK counts as Back.
        App.activateView(App.getGlobalValueInt(config.getAttribute(next)));
        App.display.setCurrent(App.canvas);
    }

    public void initPosition(int x, int y, int width, int height) {}
    public void move(int x, int y) {}
    public void paint(Graphics g) {}
    public void keyPressed(int key, int action) {}
    public void keyReleased(int key, int action) {}
    public void pause() {}
    public void resume() {}
    public void close(boolean isTopLevel) {}
    public void frame() {}
    public void pointerPressed(int x, int y) {}
    public void pointerReleased(int x, int y) {}
    public void pointerDragged(int x, int y) {}
}
