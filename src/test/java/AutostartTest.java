import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 23: reception started by itself at start once Varie > autostart is ticked. */
public class AutostartTest {
    @BeforeClass
    public static void boot() throws Exception {
        // stores kept in files, so that they outlive an exit and a new start
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        startGateway();
        start("--rms", "file");
    }

    @Test
    public void tickedAutostartConnectsAtTheNextStart() throws Exception {
        waitFor("JackSMS");
        login("mario", "segreto");
        setOption("Varie", "#1", 0);
        assertEquals("nothing started before", 0, gatewayLines("reception", 0).size());
        press("Esci");
        while (MIDletBridge.getCurrentMIDlet() != null) {
            Thread.sleep(50);
        }
        start("--rms", "file");
        waitFor("Ricezione messaggi");
        assertTrue(waitForText("Connessione effettuata").contains("Connessione: Ok"));
        assertNotNull(gatewayLine("reception: mario online"));
        press("OK");
        waitFor("JackSMS");
    }
}
