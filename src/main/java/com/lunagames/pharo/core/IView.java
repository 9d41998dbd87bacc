/*
 * When App switches to a view it calls initPosition then init, and it calls close on the old view.
 * It calls frame every 50 ms and paint on each repaint, and the canvas passes on key, pointer,
 * pause and resume events.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

// A screen of the app; App creates it from app.xml and hands it frames, paints and keys.
public interface IView
{
    void init(int viewId, int prevViewId, Node config, boolean isTopLevel);
    void initPosition(int x, int y, int width, int height);
    void move(int x, int y);
    void paint(Graphics g);
    void keyPressed(int key, int action);
    void keyReleased(int key, int action);
    void pause();
    void resume();
    void close(boolean isTopLevel);
    void frame();
    void pointerPressed(int x, int y);
    void pointerReleased(int x, int y);
    void pointerDragged(int x, int y);
}
