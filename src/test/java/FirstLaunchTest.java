/*
 * Drives the first launch in this JVM against a fresh file-backed home. It then runs main in a new
 * JVM over the same home to check that the chosen language was saved. The child prints one LAUNCH
 * line, which the parent compares with its own values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lunagames.pharo.core.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FirstLaunchTest
{
    // Jobs 1, 2 and 10: the first launch asks for the language, which changes the texts and is
    // kept; Exit ends the MIDlet; the next launch starts at the splash screen in that language.
    @Test
    public void firstLaunchAsksLanguageAndNextLaunchKeepsIt() throws Exception
    {
        // A new home directory each run means no saved settings, so App sees a first launch.
        File home = new File("target/home-" + System.nanoTime()).getAbsoluteFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
        Phone.waitView("view.lang");
        // DOWN then FIRE picks the second language item.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitView("view.splash");
        Phone.waitView("view.ad");
        Phone.press(Phone.FIRE);
        Phone.waitView("view.main");
        assertEquals("Herzschlag-Scanner", App.getGlobalValue("str.main"));
        Phone.press(Phone.RSK);
        Phone.sleep(300);
        // RSK on the main menu ends the MIDlet, so the current MIDlet is no longer a MIDletEntry.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MIDletEntry);

        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home,
            "FirstLaunchTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        // Skips the child's other output until the LAUNCH line.
        while ((line = out.readLine()) != null && !line.startsWith("LAUNCH"))
            ;
        assertEquals("LAUNCH " + App.getGlobalValue("view.splash") + " Herzschlag-Scanner", line);
    }

    // The next launch, in its own JVM.
    public static void main(String[] args)
    {
        Phone.start("file");
        // Gives startApp and the first view change time to finish before the state is read.
        Phone.sleep(500);
        System.out.println("LAUNCH " + App.getCurrentView() + " " + App.getGlobalValue("str.main"));
        System.exit(0);
    }
}
