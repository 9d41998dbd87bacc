/*
 * Gives the tests a phone. start runs the MIDlet in MicroEmulator's headless mode inside the test
 * JVM. Keys go straight to the emulator display, each as a press and a release. The waits poll
 * App's current view against the id that a view name resolves to. The constants are the raw key
 * codes the canvas receives.
 */
import com.lunagames.pharo.core.App;

import java.util.Properties;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Starts MIDletEntry in MicroEmulator's Headless mode in this JVM and presses its keys.
public class Phone
{
    /**
     * softKey turns LSK and RSK into App.LSK and App.RSK.
     */
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start(String rms)
    {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
            "MIDletEntry", "--propertiesjad", "heartbeat.jad"});
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int... keys)
    {
        for (int key : keys)
        {
            display().keyPressed(key);
            display().keyReleased(key);
            // 50 ms is one frame of App's loop, enough for a queued view change to happen before
            // the next key.
            sleep(50);
        }
    }

    // Chooses a menu item counted from 0, whichever item was selected.
    static void choose(int item)
    {
        // Eight UPs reach the top of any menu of up to nine items, since the selection stops at
        // index 0.
        for (int i = 0; i < 8; i++)
            press(UP);
        for (int i = 0; i < item; i++)
            press(DOWN);
        press(FIRE);
    }

    // Waits for the command on the current screen, puts the text into its text box unless it is
    // null, and runs the command.
    static void command(int type, String text)
    {
        // Retries for about 5 s, because a TextBox may not be current yet when this is called.
        for (int i = 0; i < 100; i++)
        {
            Displayable current = display().getCurrent();
            for (Object ui : display().getCurrentUI().getCommandsUI())
                if (((CommandUI) ui).getCommand().getCommandType() == type)
                {
                    if (text != null)
                        ((TextBox) current).setString(text);
                    display().commandAction(((CommandUI) ui).getCommand(), current);
                    return;
                }
            sleep(50);
        }
        Assert.fail("no command " + type);
    }

    // Opens a view as a menu item or a view's own change does, and waits until it shows.
    static void open(String view)
    {
        // Queued the same way as a menu choice, so the switch happens on the frame thread.
        App.activateView(App.getGlobalValueInt(view));
        waitView(view);
    }

    static String title(int resultNr) throws Exception
    {
        Properties p = new Properties();
        p.load(Phone.class.getResourceAsStream("/result" + resultNr + "_en.prop"));
        return p.getProperty("result.title");
    }

    static void waitView(String view)
    {
        // Polls up to 600 times at 50 ms, about 30 s; the assert then names the view that never
        // appeared.
        for (int i = 0; i < 600 && App.getCurrentView() != App.getGlobalValueInt(view); i++)
            sleep(50);
        Assert.assertEquals(view, App.getGlobalValueInt(view), App.getCurrentView());
    }

    // From the language menu or any screen with back="view.main": through the ad to the main menu.
    static void toMain()
    {
        // RSK must lead to the ad, and FIRE on the ad must lead to the main menu, as the two waits
        // check.
        press(RSK);
        waitView("view.ad");
        press(FIRE);
        waitView("view.main");
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }
}
