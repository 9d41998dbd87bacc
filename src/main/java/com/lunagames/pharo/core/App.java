/*
 * Runs the framework around the views. startApp loads global values from app.prop, the saved
 * settings record and the language strings, parses app.xml, sets up the canvas and starts a
 * thread. Every 50 ms that thread applies a pending view change, calls frame on the view and
 * repaints. A view is found by resolving each app.xml child's id attribute as a global value and
 * comparing it with the requested id; onCreateView then builds its type. Global values live in one
 * static table that every view shares, so views pass state by setting and reading names.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The framework MIDlet: global values, the views of app.xml on one full-screen canvas with a
// soft-key bar, the frame loop and the phone services the views use.
public class App extends MIDlet implements Runnable
{
    /**
     * View ids below zero never match app.xml, because onViewChange searches only for ids of 0 or
     * more. EXIT and GETMORE get their own handling, and NONE does nothing.
     */
    public static final int SYSTEMVIEW_NONE = -1;
    public static final int SYSTEMVIEW_EXIT = -2;
    public static final int SYSTEMVIEW_GETMORE = -3;
    /**
     * These are the key codes views receive for the left and right soft keys, once softKey has
     * mapped the raw codes -6 and -7.
     */
    public static final int LSK = 17;
    public static final int RSK = 18;

    public static int DISPLAYWIDTH;
    public static int DISPLAYHEIGHT;
    /**
     * This is the display height less the soft-key font height and 2 pixels. Views paint above it,
     * and the soft-key bar is painted below it.
     */
    public static int VIEWHEIGHT;
    public static String APPID;

    /**
     * Set once by startApp. Static helpers that call back into the MIDlet, such as setView,
     * getFont and a notified setGlobalValue, need it set.
     */
    static App app;
    static Display display;
    static AppCanvas canvas;
    /**
     * Holds every global value as a string keyed by name: app.prop, language strings, saved
     * settings and values the views set.
     */
    static Hashtable values = new Hashtable();
    /**
     * Holds the images kept by getImage, keyed by resource path, so each is created once.
     */
    static Hashtable images = new Hashtable();
    /**
     * A stack of the clip rectangles saved by pushClip and restored by popClip.
     */
    static Vector clips = new Vector();
    static Node config;
    static IView view;
    static Node viewNode;
    static int currentView = SYSTEMVIEW_NONE;
    /**
     * Written by activateView from any thread and read by the frame loop, which clears hasPending
     * before it switches.
     */
    static int pendingView;
    static boolean hasPending;
    /**
     * Toggled every 10 frames, which is about every 500 ms at 50 ms a frame.
     */
    static boolean flashed;
    static boolean pauseSuppressed;
    static boolean firstLaunch;
    static boolean running;
    static String sk1 = "";
    static String sk2 = "";

    protected void startApp()
    {
        // A second startApp, such as one after a pause, returns here, so setup and the frame
        // thread happen only once.
        if (app != null)
            return;
        app = this;
        APPID = getAppProperty("MIDlet-Name");
        loadGlobalValues("/app.prop");
        byte[] data = loadData("sys_" + APPID);
        // If there is no saved record, this is the first launch. Otherwise the record's sys.lang
        // and sys.sound lines overwrite the app.prop defaults.
        firstLaunch = data == null;
        if (data != null)
            setValues(new String(data));
        // Until now values were stored without notification. Setting these again with notification
        // makes onSetGlobalValue load the string file for the language now in force.
        setGlobalValue("sys.lang", getGlobalValue("sys.lang"));
        setGlobalValue("sys.sound", getGlobalValue("sys.sound"));
        try
        {
            config = Node.parse(getClass().getResourceAsStream("/app.xml"));
        }
        catch (Exception e)
        {
            throw new RuntimeException("app.xml: " + e);
        }
        canvas = new AppCanvas();
        canvas.setFullScreenMode(true);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        DISPLAYWIDTH = canvas.getWidth();
        DISPLAYHEIGHT = canvas.getHeight();
        VIEWHEIGHT = DISPLAYHEIGHT - getFont("softkey").getHeight() - 2;
        // onStart runs after the canvas and the sizes exist and before the frame thread starts, so
        // a subclass can pick the first view there.
        onStart();
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
    }

    public void onStart()
    {
    }

    public static boolean isFirstLaunch()
    {
        return firstLaunch;
    }

    public void run()
    {
        int frames = 0;
        while (running)
        {
            if (hasPending)
            {
                hasPending = false;
                // The pending change is applied on this thread, between frames, so it never runs
                // inside a view's own handler.
                setView(pendingView);
            }
            if (view != null)
                view.frame();
            if (++frames % 10 == 0)
                flashed = !flashed;
            canvas.repaint();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Switches at once on the calling thread; activateView defers the switch to the frame loop
     * instead.
     */
    public static void setView(int id)
    {
        app.onViewChange(id, currentView);
    }

    // Changes the view before the next frame, so a view may call it from its frame or key handler.
    public static void activateView(int id)
    {
        pendingView = id;
        hasPending = true;
    }

    public static int getCurrentView()
    {
        return currentView;
    }

    protected void onViewChange(int id, int prevView)
    {
        // Exit stops the loop and ends the MIDlet. The id is negative, so the search below is
        // skipped.
        if (id == SYSTEMVIEW_EXIT)
        {
            running = false;
            notifyDestroyed();
        }
        else if (id == SYSTEMVIEW_GETMORE)
        {
            try
            {
                // Hands the url.getmore value to the platform. A failure is ignored, and the
                // current view stays.
                platformRequest(getGlobalValue("url.getmore", ""));
            }
            catch (Exception e)
            {
            }
        }
        // A linear search of app.xml's top-level children; an id that matches none leaves the
        // current view in place. The old view is closed before the new one is created. sk1, sk2
        // and viewNode are set before init, so init can still change a label through setSK1.
        for (int i = 0; id >= 0 && i < config.getChildren().size(); i++)
        {
            Node node = (Node) config.getChildren().elementAt(i);
            if (getGlobalValueInt(node.getAttribute("id"), SYSTEMVIEW_NONE) == id)
            {
                if (view != null)
                    view.close(true);
                IView next = onCreateView(node.getAttribute("type"));
                next.initPosition(0, 0, DISPLAYWIDTH, VIEWHEIGHT);
                viewNode = node;
                sk1 = getGlobalValue(node.getAttribute("sk1"), "");
                sk2 = getGlobalValue(node.getAttribute("sk2"), "");
                next.init(id, prevView, node, true);
                // Until init returns, view still refers to the old view, which the painter may
                // draw.
                currentView = id;
                view = next;
                return;
            }
        }
    }

    public IView onCreateView(String type)
    {
        if (type.equals("pharo.menu"))
            return new MenuView();
        if (type.equals("pharo.text"))
            return new TextView();
        return null;
    }

    protected void onKeyEvent(boolean pressed, int key)
    {
        IView v = view;
        if (v == null)
            return;
        // Soft keys get action 0. Other keys map their game action to 19 for up, 20 down, 21 left,
        // 22 right, 23 fire, or 0 otherwise.
        int action = 0;
        if (key != LSK && key != RSK)
        {
            int game = canvas.getGameAction(key);
            action = game == Canvas.UP ? 19 : game == Canvas.DOWN ? 20 : game == Canvas.LEFT ? 21
                : game == Canvas.RIGHT ? 22 : game == Canvas.FIRE ? 23 : 0;
        }
        if (pressed)
        {
            v.keyPressed(key, action);
            // The view sees RSK first. Then, if the node has a back attribute, the view whose id
            // that global value names is queued.
            if (key == RSK && viewNode.getAttribute("back") != null)
                activateView(getGlobalValueInt(viewNode.getAttribute("back")));
        }
        else
            v.keyReleased(key, action);
    }

    public static String getGlobalValue(String name)
    {
        // A null name yields null, so looking up an absent XML attribute falls through to the
        // default.
        return name == null ? null : (String) values.get(name);
    }

    public static String getGlobalValue(String name, String def)
    {
        String value = getGlobalValue(name);
        return value == null ? def : value;
    }

    public static int getGlobalValueInt(String name)
    {
        return getGlobalValueInt(name, 0);
    }

    public static int getGlobalValueInt(String name, int def)
    {
        try
        {
            // A missing name and a non-numeric value both throw here and return def. For example,
            // a line "a= 5" stores " 5", and parseInt rejects the space, so def is returned.
            return Integer.parseInt(getGlobalValue(name));
        }
        catch (Exception e)
        {
            return def;
        }
    }

    public static void setGlobalValue(String name, String value)
    {
        setGlobalValue(name, value, true);
    }

    // A notified change reaches onSetGlobalValue before the value is stored.
    public static void setGlobalValue(String name, String value, boolean notify)
    {
        if (notify)
            app.onSetGlobalValue(name, value);
        // A null value deletes the name, so later lookups return null or the default.
        if (value == null)
            values.remove(name);
        else
            values.put(name, value);
    }

    protected void onSetGlobalValue(String name, String value)
    {
        // Choosing a language loads str_<lang>.prop, whose strings replace the current ones name
        // by name. A missing file changes nothing.
        if (name.equals("sys.lang"))
            loadGlobalValues("/str_" + value + ".prop");
    }

    // Stores the name=value lines of a UTF-8 resource without notifying; a missing one is skipped.
    public static void loadGlobalValues(String path)
    {
        InputStream in = App.class.getResourceAsStream(path);
        if (in == null)
            return;
        try
        {
            // The stream is read in 512-byte chunks and decoded as UTF-8 in one piece, so a
            // multi-byte character split across chunks stays intact.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            setValues(new String(out.toByteArray(), "UTF-8"));
        }
        catch (Exception e)
        {
        }
    }

    static void setValues(String text)
    {
        // Text is split at \n and each line is trimmed, so \r\n endings also work. Lines with no
        // '=' or a leading '=' are skipped, and the value is everything after the first '='. For
        // example, "a=b=c" stores "b=c" under a.
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            int eq = line.indexOf('=');
            if (eq > 0)
                setGlobalValue(line.substring(0, eq), line.substring(eq + 1), false);
            start = end + 1;
        }
    }

    public static void saveSystemSettings()
    {
        // Written as two name=value lines, so startApp reads them back through setValues.
        saveData("sys_" + APPID, ("sys.lang=" + getGlobalValue("sys.lang") + "\nsys.sound="
            + getGlobalValue("sys.sound")).getBytes());
    }

    // One record store per name, holding one record; null when absent.
    public static byte[] loadData(String name)
    {
        try
        {
            // The store is opened without creating it, so a missing store throws and yields null.
            // Only record 1 is read.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void saveData(String name, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // In a new store, addRecord creates record 1; every later save overwrites record 1.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static String getProperty(String name)
    {
        return app.getAppProperty(name);
    }

    public static Image loadImage(String path)
    {
        return loadImage(path, false);
    }

    public static Image loadImage(String path, boolean keep)
    {
        try
        {
            // If the image can't be created, null is returned. A kept image is cached under its
            // path.
            Image img = Image.createImage(path);
            if (keep)
                images.put(path, img);
            return img;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static Image getImage(String path)
    {
        Image img = (Image) images.get(path);
        // Only getImage caches; loadImage(path) alone never does.
        return img != null ? img : loadImage(path, true);
    }

    public static void pushClip(Graphics g, int x, int y, int w, int h)
    {
        // Saves the current clip, then narrows it by intersection, since clipRect never widens it.
        // popClip must follow, in reverse order.
        clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
        g.clipRect(x, y, w, h);
    }

    public static void popClip(Graphics g)
    {
        int[] clip = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    protected Font onGetFont(String style)
    {
        return Font.getDefaultFont();
    }

    public static Font getFont(String style)
    {
        return app.onGetFont(style);
    }

    public static int getScrollIconSize()
    {
        return 6;
    }

    public static boolean isFlashed()
    {
        return flashed;
    }

    public static void suppressPause(boolean suppress)
    {
        pauseSuppressed = suppress;
    }

    public static void setSK1(String label)
    {
        sk1 = label;
    }

    public static void vibrate(int ms)
    {
        display.vibrate(ms);
    }

    public static void paintHeader(Graphics g, String text)
    {
        Image img = getImage("/top_header.png");
        g.drawImage(img, DISPLAYWIDTH / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.setFont(getFont("header"));
        // The text is centred vertically in the header image; with a 30-pixel image and a 14-pixel
        // font it starts at y 8.
        g.drawString(text, DISPLAYWIDTH / 2, (img.getHeight() - g.getFont().getHeight()) / 2,
            Graphics.TOP | Graphics.HCENTER);
    }

    // Draws text in the current font, broken at spaces into lines no wider than w.
    public static void drawWrapped(Graphics g, String text, int x, int y, int w)
    {
        // A line is drawn once adding the next word would make it wider than w. For example, if
        // "one two" fits but "one two three" doesn't, "one two" is drawn and "three" starts the
        // next line, one font height lower.
        Font font = g.getFont();
        String line = "";
        int start = 0;
        // The <= lets the segment after the last space be taken; start then passes the length and
        // the loop ends.
        while (start <= text.length())
        {
            int end = text.indexOf(' ', start);
            if (end < 0)
                end = text.length();
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > w)
            {
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
                joined = word;
            }
            line = joined;
            start = end + 1;
        }
        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static int softKey(int key)
    {
        // Maps the soft-key codes -6 and -7 to LSK and RSK; every other code passes through
        // unchanged.
        return key == -6 ? LSK : key == -7 ? RSK : key;
    }

    class AppCanvas extends Canvas
    {
        protected void paint(Graphics g)
        {
            // Each paint clears the whole screen and lets the view draw. It then sets the clip to
            // the bar below VIEWHEIGHT and repaints the bar, so the view never covers the soft-key
            // labels, whatever clip it left behind.
            g.setColor(0x000000);
            g.fillRect(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
            g.setFont(Font.getDefaultFont());
            IView v = view;
            if (v != null)
                v.paint(g);
            g.setClip(0, VIEWHEIGHT, DISPLAYWIDTH, DISPLAYHEIGHT - VIEWHEIGHT);
            g.setColor(0x000000);
            g.fillRect(0, VIEWHEIGHT, DISPLAYWIDTH, DISPLAYHEIGHT - VIEWHEIGHT);
            g.setColor(0xffffff);
            g.setFont(getFont("softkey"));
            g.drawString(sk1, 2, DISPLAYHEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(sk2, DISPLAYWIDTH - 2, DISPLAYHEIGHT - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        protected void keyPressed(int key)
        {
            onKeyEvent(true, softKey(key));
        }

        protected void keyReleased(int key)
        {
            onKeyEvent(false, softKey(key));
        }

        protected void pointerPressed(int x, int y)
        {
            if (view != null)
                view.pointerPressed(x, y);
        }

        protected void pointerReleased(int x, int y)
        {
            if (view != null)
                view.pointerReleased(x, y);
        }

        protected void pointerDragged(int x, int y)
        {
            if (view != null)
                view.pointerDragged(x, y);
        }

        protected void hideNotify()
        {
            // suppressPause keeps pause and resume from reaching the view when the canvas is
            // hidden or shown.
            if (!pauseSuppressed && view != null)
                view.pause();
        }

        protected void showNotify()
        {
            if (!pauseSuppressed && view != null)
                view.resume();
        }
    }
}
