/*
 * Lists the app.xml node's children by their text attribute, in as many rows as sz-menufull-h
 * divided by sz-menu-h allows. It keeps the selection visible by moving the first shown row. UP
 * and DOWN move the selection. FIRE or the left soft key stores the item's set/value pair, plays a
 * confirmation sound when sys.sound is on, and queues the item's view.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

// The pharo.menu view: a header and a scrolling list of items; choosing one stores its value and
// opens its view.
class MenuView implements IView
{
    String title;
    Vector items;
    int selected;
    int top;

    public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
    {
        title = App.getGlobalValue(config.getAttribute("title"), "");
        items = config.getChildren();
        if (config.getAttribute("name") != null)
            selected = App.getGlobalValueInt(config.getAttribute("name") + ".item-select", 1) - 1;
    }

    public void initPosition(int x, int y, int width, int height)
    {
    }

    public void paint(Graphics g)
    {
        App.paintHeader(g, title);
        int y = App.getGlobalValueInt("sz-menu-y");
        int h = App.getGlobalValueInt("sz-menu-h");
        int rows = App.getGlobalValueInt("sz-menufull-h") / h;
        int cx = App.DISPLAYWIDTH / 2;
        int s = App.getScrollIconSize();
        // Scrolls just enough to show the selection. With 4 rows, top 0 and selected 5, top
        // becomes 2, so rows 2 to 5 show.
        if (selected < top)
            top = selected;
        if (selected >= top + rows)
            top = selected - rows + 1;
        // An arrow above the list appears when rows are scrolled off the top. The arrow below the
        // list uses the y just past the last drawn row.
        if (top > 0)
            g.fillTriangle(cx - s, y - 1, cx + s, y - 1, cx, y - 1 - s);
        g.setFont(App.getFont("menu"));
        for (int i = top; i < items.size() && i < top + rows; i++, y += h)
        {
            if (i == selected)
                g.drawImage(App.getImage("/menu_bg.png"), App.getGlobalValueInt("sz-menu-x"), y,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(i == selected ? 0xffffff : 0x909090);
            g.drawString(App.getGlobalValue(((Node) items.elementAt(i)).getAttribute("text"), ""),
                cx, y + (h - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        if (top + rows < items.size())
            g.fillTriangle(cx - s, y + 1, cx + s, y + 1, cx, y + 1 + s);
    }

    public void keyPressed(int key, int action)
    {
        // The selection stops at either end and doesn't wrap.
        if (action == 19 && selected > 0)
            selected--;
        else if (action == 20 && selected < items.size() - 1)
            selected++;
        else if (action == 23 || key == App.LSK)
        {
            Node item = (Node) items.elementAt(selected);
            if (item.getAttribute("set") != null)
                App.setGlobalValue(item.getAttribute("set"), item.getAttribute("value"));
            if (App.getGlobalValue("sys.sound", "").equals("on"))
                AlertType.CONFIRMATION.playSound(App.display);
            // An item with no view, or with one that names no known value, gives SYSTEMVIEW_NONE,
            // and the menu stays.
            App.activateView(App.getGlobalValueInt(item.getAttribute("view"), App.SYSTEMVIEW_NONE));
        }
    }

    public void move(int x, int y) {}
    public void keyReleased(int key, int action) {}
    public void pause() {}
    public void resume() {}
    public void close(boolean isTopLevel) {}
    public void frame() {}
    public void pointerPressed(int x, int y) {}
    public void pointerReleased(int x, int y) {}
    public void pointerDragged(int x, int y) {}
}
