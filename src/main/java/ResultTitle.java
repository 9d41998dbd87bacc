/*
 * Loads one result and shows it; in the all-results view LEFT and RIGHT step through the results.
 * init picks the result number from the view id, and load clears and reloads it through
 * MIDletEntry. paint reads only global values (result.header, result.img, result.title,
 * result.text) and places them by the info.* layout values. MIDletEntry.result is the shared
 * cursor that browsing moves.
 */
import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The result screen: header, optional image, title and wrapped text of the loaded result.
public class ResultTitle implements IView
{
    /**
     * True only in the view whose id is view.result-all; it gates the key handling, so the today
     * view ignores LEFT and RIGHT.
     */
    boolean browse;

    public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
    {
        browse = viewId == App.getGlobalValueInt("view.result-all");
        // For any other view id neither branch runs, and the result loaded before stays.
        if (browse)
            load(MIDletEntry.result);
        else if (viewId == App.getGlobalValueInt("view.result-today"))
            load(App.getGlobalValueInt("result.today"));
    }

    void load(int resultNr)
    {
        MIDletEntry.clearResult();
        MIDletEntry.loadResultFile(resultNr);
    }

    public void paint(Graphics g)
    {
        App.paintHeader(g, App.getGlobalValue("result.header", ""));
        String img = App.getGlobalValue("result.img", "");
        if (img.length() > 0)
        {
            Image image = App.getImage(img);
            // The image is centred in the info.img box; for example, x 10 and w 100 put its centre
            // at x 60.
            g.drawImage(image, App.getGlobalValueInt("info.img.x") + App.getGlobalValueInt("info.img.w") / 2,
                App.getGlobalValueInt("info.img.y") + App.getGlobalValueInt("info.img.h") / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.setFont(App.getFont("bold"));
        App.drawWrapped(g, App.getGlobalValue("result.title", ""), App.getGlobalValueInt("info.title.x"),
            App.getGlobalValueInt("info.title.y") + 4, App.getGlobalValueInt("info.title.w") - 4);
        g.setFont(App.getFont("text"));
        App.drawWrapped(g, App.getGlobalValue("result.text", ""), App.getGlobalValueInt("info.text.x") + 4,
            App.getGlobalValueInt("info.text.y"), App.getGlobalValueInt("info.text.w") - 8);
    }

    public void keyPressed(int key, int action)
    {
        // App maps LEFT to action 21 and RIGHT to 22.
        if (browse && (action == 21 || action == 22))
        {
            int items = App.getGlobalValueInt("result.items", 1);
            // Stepping past items wraps to 1, and stepping below 1 wraps to items. With 10 items,
            // LEFT from 1 gives 10.
            MIDletEntry.result += action == 22 ? 1 : -1;
            if (MIDletEntry.result > items)
                MIDletEntry.result = 1;
            if (MIDletEntry.result < 1)
                MIDletEntry.result = items;
            load(MIDletEntry.result);
        }
    }

    public void initPosition(int x, int y, int width, int height) {}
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
