/*
 * Starts the app without a gateway and checks the first main menu, the empty statistics and the
 * default service list. It then checks the Info screen across a pause and resume. Methods run in
 * name order so that zzExitEndsTheMidlet, which leaves no MIDlet running, comes last.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 21, 22: start, Info, pause and resume, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void startShowsMenuStoresAndDefaultServices() throws Exception {
        List main = (List) waitFor("JackSMS");
        assertEquals(9, main.size());
        assertEquals("Nuovo SMS", main.getString(0));
        assertEquals("Info", main.getString(8));
        // config records: the counters start at 0
        pick("Statistiche");
        // No account is added in this class, so the statistics list none and the total is 0.
        assertTrue(screen(), screen().contains("Nessun account presente"));
        assertTrue(screen(), screen().contains("Totale SMS Inviati: 0"));
        press("Indietro");
        // default services: all sixteen offered when adding an account
        pick("Servizi");
        press("Aggiungi");
        List services = (List) waitFor("Seleziona servizio");
        assertEquals(16, services.size());
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void infoShowsVersionAndPauseResumeKeepsScreen() throws Exception {
        pick("Info");
        waitFor("Informazioni");
        assertTrue(screen(), screen().contains("Versione: 2.45"));
        // Pause and resume are called directly through the MIDlet's access object, as the host
        // would call them, and the screen shown before must come back.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("Informazioni");
        press("Indietro");
        waitFor("JackSMS");
        // the menu still answers after the resume
        pick("Info");
        waitFor("Informazioni");
        press("Indietro");
    }

    @Test
    public void zzExitEndsTheMidlet() throws Exception {
        waitFor("JackSMS");
        press("Esci");
        // Exit does not end the MIDlet at once, so this polls for up to 10 seconds until the host
        // reports no current MIDlet.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
