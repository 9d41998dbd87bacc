/*
 * Checks the app's rules by driving the emulated phone through the Phone helper and reading and
 * writing App global values. calc enters view.calc with given inputs and returns
 * MIDletEntry.result. record builds stored save data, and invoke runs MIDletEntry's own init
 * methods by reflection on the running MIDlet. All tests share the one app started in start, so
 * global values set in one test stay for later ones unless the app clears them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lunagames.pharo.core.App;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The rules the jobs rest on, driven through view changes and global values.
public class RulesTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start("memory");
        // Waiting for view.lang ensures the app has reached its first view before any test drives
        // it.
        Phone.waitView("view.lang");
    }

    /**
     * Going to view.help before view.calc makes each call a new entry into view.calc, with input.1
     * and input.2 already set. The result is then read back from MIDletEntry.result.
     */
    static int calc(String name, String gender)
    {
        Phone.open("view.help");
        App.setGlobalValue("input.1", name);
        App.setGlobalValue("input.2", gender);
        Phone.open("view.calc");
        return MIDletEntry.result;
    }

    @Test
    public void calcResultFollowsInputsScoreAndGroup()
    {
        int result = calc("Anna", "f");
        assertTrue(result >= 1 && result <= 10);
        // The name's case must not change the result, and a gender of "-" must count the same as
        // no gender.
        assertEquals(result, calc("ANNA", "f"));
        assertEquals(calc("Ben", "-"), calc("Ben", null));
        // With score-plus set to 7 twice, the result is expected at the top, 10. With score-min 20
        // it is expected at the floor, 1.
        App.setGlobalValue("result.score-plus", "7");
        App.setGlobalValue("result.score-plus", "7");
        assertEquals(10, calc("Anna", "f"));
        App.setGlobalValue("result.score-min", "20");
        assertEquals(1, calc("Anna", "f"));
        // Once result.group names g, the range comes from g.result.items, so a score-plus of 30 is
        // expected to give 3. result.title is expected to be filled with that group's text.
        App.setGlobalValue("result.group", "g");
        App.setGlobalValue("g.result.items", "3");
        App.setGlobalValue("result.score-plus", "30");
        assertEquals(3, calc("Anna", "f"));
        assertEquals("Group three", App.getGlobalValue("result.title"));
        // Entering the main menu clears score and group; the ad stands in front of it once.
        App.activateView(App.getGlobalValueInt("view.main"));
        Phone.waitView("view.ad");
        assertEquals("", App.getGlobalValue("result.score"));
        assertEquals("", App.getGlobalValue("result.group"));
        // Asking for view.help while the ad shows is expected to land on view.main, the view the
        // ad was placed in front of.
        App.activateView(App.getGlobalValueInt("view.help"));
        Phone.waitView("view.main");
    }

    /**
     * Builds a save record of two big-endian ints, 8 bytes in all: the result index, then a day of
     * month.
     */
    static byte[] record(int index, int day) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(index);
        out.writeInt(day);
        return bytes.toByteArray();
    }

    /**
     * Looks up a no-argument method declared on MIDletEntry, private ones included, and calls it
     * on the MIDlet the emulator is running. Any exception the method throws arrives wrapped in
     * InvocationTargetException.
     */
    static void invoke(String method) throws Exception
    {
        Method m = MIDletEntry.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void todaysResultAdvancesOnNewDayOnly() throws Exception
    {
        // The stored day is picked to differ from today: day 2 when today is the 1st, otherwise
        // day 1. From that other day, stored index 10 is expected to become 1, and _save.day is
        // expected to be rewritten to today.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        App.saveData("today_" + App.APPID, record(10, today == 1 ? 2 : 1));
        invoke("initResultToday");
        assertEquals(1, App.getGlobalValueInt("result.today"));
        assertEquals(today, App.getGlobalValueInt("_save.day"));
        // When the saved day is today, the stored index 4 must be kept as it is.
        App.saveData("today_" + App.APPID, record(4, today));
        invoke("initResultToday");
        assertEquals(4, App.getGlobalValueInt("result.today"));
        // The soft-key advance needs the left soft key just before and today's result screen.
        Phone.open("view.result-today");
        Phone.press(Phone.LSK, Phone.FIRE);
        Phone.toMain();
        Phone.open("view.help");
        Phone.press(Phone.LSK);
        Phone.toMain();
        // Neither key sequence may change result.today on the day already saved.
        assertEquals(4, App.getGlobalValueInt("result.today"));
    }

    @Test
    public void getMoreUrlKeepsOtherValuesAndDefaultsToEmpty() throws Exception
    {
        // initGetMore must keep a URL that is already set and turn a missing one into an empty
        // string.
        App.setGlobalValue("url.getmore", "http://localhost/more");
        invoke("initGetMore");
        assertEquals("http://localhost/more", App.getGlobalValue("url.getmore"));
        App.setGlobalValue("url.getmore", null);
        invoke("initGetMore");
        assertEquals("", App.getGlobalValue("url.getmore"));
    }
}
