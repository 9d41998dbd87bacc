/*
 * Walks the app as a user would, using only key presses and commands through the Phone helper,
 * from the first view to a computed result. It then checks the global values left along the way.
 */
import static org.junit.Assert.assertEquals;

import com.lunagames.pharo.core.App;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class ScanTest
{
    // Jobs 3 and 4: Back leaves the name box; name, gender and a held scanner lead through the
    // slides to the computed result and its text.
    @Test
    public void scanLeadsToResult() throws Exception
    {
        Phone.start("memory");
        Phone.waitView("view.lang");
        Phone.toMain();
        Phone.press(Phone.FIRE);
        Phone.waitView("view.input");
        // Back on the name box goes to the ad view, and FIRE there returns to view.main.
        Phone.command(Command.BACK, null);
        Phone.waitView("view.ad");
        Phone.press(Phone.FIRE);
        Phone.waitView("view.main");
        Phone.press(Phone.FIRE);
        Phone.waitView("view.input");
        Phone.command(Command.OK, "Anna");
        Phone.waitView("view.gender");
        assertEquals("Anna", App.getGlobalValue("input.1"));
        // DOWN then FIRE picks the second gender entry, which the check on input.2 expects to be
        // f.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitView("view.calc");
        // Keeping LSK down on view.calc until view.result appears stands for the held scanner. The
        // key is released only afterwards.
        Phone.display().keyPressed(Phone.LSK);
        Phone.waitView("view.result");
        Phone.display().keyReleased(Phone.LSK);
        assertEquals("f", App.getGlobalValue("input.2"));
        assertEquals(Phone.title(MIDletEntry.result), App.getGlobalValue("result.title"));
    }
}
