/*
 * One emulator with memory-backed record stores serves every test. start waits for the language
 * menu and goes on to the main menu. Each test leaves the app on the main menu, so the next test
 * can choose an item by index. Result titles are compared with the result<nr>_en.prop files, and
 * the More job is checked through MicroEmulator's log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lunagames.pharo.core.App;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// The menu jobs, each from the main menu back to it.
public class JobsTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start("memory");
        Phone.waitView("view.lang");
        Phone.toMain();
    }

    // Job 5.
    @Test
    public void allResultsStepAndWrap() throws Exception
    {
        // Item 2, counted from 0, opens the all-results view on result 1.
        Phone.choose(2);
        Phone.waitView("view.result-all");
        assertEquals(Phone.title(1), App.getGlobalValue("result.title"));
        // LEFT from result 1 wraps to 10; two RIGHTs from 10 go to 1 and then to 2.
        Phone.press(Phone.LEFT);
        assertEquals(Phone.title(10), App.getGlobalValue("result.title"));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(Phone.title(2), App.getGlobalValue("result.title"));
        Phone.toMain();
    }

    // Job 6: the left then the right soft key advance today's result, wrapping, and store it.
    @Test
    public void todaysResultAdvancesByHand() throws Exception
    {
        // Set before choosing, so the today view loads result 10.
        App.setGlobalValue("result.today", "10");
        Phone.choose(1);
        Phone.waitView("view.result-today");
        assertEquals(Phone.title(10), App.getGlobalValue("result.title"));
        Phone.press(Phone.LSK, Phone.RSK);
        assertEquals(1, App.getGlobalValueInt("result.today"));
        // The saved record holds the number as a 4-byte int.
        byte[] saved = App.loadData("today_" + App.APPID);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
        Phone.waitView("view.ad");
        Phone.press(Phone.FIRE);
        Phone.waitView("view.main");
    }

    // Job 7: the Sound menu opens on the current choice, so choosing at once keeps it.
    @Test
    public void soundMenuOpensOnCurrentChoice()
    {
        // DOWN then FIRE picks off. Reopening the menu selects off, so FIRE alone keeps it, and UP
        // then FIRE switches back to on.
        chooseSound(Phone.DOWN, Phone.FIRE);
        assertEquals("off", App.getGlobalValue("sys.sound"));
        chooseSound(Phone.FIRE);
        assertEquals("off", App.getGlobalValue("sys.sound"));
        chooseSound(Phone.UP, Phone.FIRE);
        assertEquals("on", App.getGlobalValue("sys.sound"));
    }

    /**
     * Each choice passes through the ad and back to the main menu.
     */
    static void chooseSound(int... keys)
    {
        Phone.choose(3);
        Phone.waitView("view.sound");
        Phone.press(keys);
        Phone.waitView("view.ad");
        Phone.press(Phone.FIRE);
        Phone.waitView("view.main");
    }

    // Jobs 8 and 11: Help and About, each left with the right soft key through the ad, which
    // stands only in front of the main menu.
    @Test
    public void helpAndAboutGoBackThroughAd()
    {
        Phone.choose(5);
        Phone.waitView("view.help");
        Phone.toMain();
        Phone.choose(6);
        Phone.waitView("view.about");
        Phone.toMain();
    }

    // Job 9: More hands the JAD's More-URL to the platform and stays on the main menu.
    @Test
    public void moreRequestsJadUrl()
    {
        final Vector messages = new Vector();
        // Collects every log message, since the More request shows up in the log.
        Logger.addAppender(new LoggerAppender()
        {
            public void append(LoggingEvent event)
            {
                messages.addElement(event.getMessage());
            }
        });
        Phone.choose(7);
        Phone.sleep(500);
        // The JAD's URL must appear in some message; on failure the message list is printed.
        assertTrue(messages.toString(), messages.toString().contains("http://localhost:8080/more"));
        // More doesn't change the view, so the main menu is still current.
        Phone.waitView("view.main");
    }
}
