/*
 * Runs the connection test first with no gateway and then with one. It then runs the service-list
 * update, which needs the gateway that a_ started, so the methods run in name order. The update is
 * run twice to show that a catalogue already installed adds nothing.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 20 and 19: the connection test, then the update of the service list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * Opens Test connessione and returns the screen text once the direct test has passed or
     * failed, leaving the app on the main menu.
     */
    static String connectionTest() throws InterruptedException {
        pick("Impostazioni");
        pick("Test connessione");
        waitFor("Test Connessione");
        String shown = waitForText("Test connessione Diretta");
        // waitForText only shows that the test began. This loop waits up to 300 × 50 ms = 15 s
        // more for the final line, and ends early on success or on the direct error.
        for (int i = 0; i < 300 && !shown.endsWith("funzionante") && !shown.contains("Diretta\n\nErrore"); i++) {
            Thread.sleep(50);
            shown = screen();
        }
        press("Menu");
        waitFor("JackSMS");
        return shown;
    }

    @Test
    public void a_connectionTestFailsWithoutServerThenWorks() throws Exception {
        String shown = connectionTest();
        assertTrue(shown, shown.contains("Errore: Ci sono stati errori durante la connessione al server."));
        assertFalse(shown, shown.contains("funzionante"));
        // The gateway is started only here, so the first run above had nothing to answer it.
        startGateway();
        shown = connectionTest();
        assertTrue(shown, shown.contains("Connessione http funzionante") && shown.contains("Connessione diretta funzionante"));
        assertNotNull(gatewayLine("http GET http://gateway.example/"));
    }

    @Test
    public void b_updateAddsNewServicesAndNamesNewerVersion() throws Exception {
        pick("Update");
        press("Avvia");
        waitFor("Update");
        // The request carries v=2.45, which differs from the gateway's newest version 2.46, so the
        // reply names a newer version.
        String shown = waitForText("Nuova versione: 2.46");
        assertTrue(shown, shown.contains("Nuovo servizio: SmsDemo") && shown.contains("E' stato aggiunto un nuovo servizio.")
                && shown.contains("Nuova versione: 2.46") && shown.contains("Permessi: OK"));
        // the installed service ids go with the request
        String asked = gatewayLine("http GET http://gateway.example/?action=Update&v=2.45&s=");
        // The ids are compared as sets, so their order in the request does not matter; indexOf + 3
        // skips the &s= itself.
        assertEquals(asked, new java.util.TreeSet<String>(java.util.Arrays.asList("0,1,2,3,6,7,40,21,30,32,4,60,24,14,91,16".split(","))),
                new java.util.TreeSet<String>(java.util.Arrays.asList(asked.substring(asked.indexOf("&s=") + 3).split(","))));
        press("Menu");
        // nothing new now: the same catalogue adds no second copy
        pick("Update");
        press("Avvia");
        shown = waitForText("Nessun nuovo servizio disponibile.");
        assertTrue(shown, shown.contains("Aggiornamento: eseguito."));
        press("Menu");
        pick("Servizi");
        press("Aggiungi");
        List services = (List) waitFor("Seleziona servizio");
        // Sixteen default services plus SmsDemo, which shows the second update added no copy.
        assertEquals(17, services.size());
        pick("SmsDemo");
        waitFor("Aggiungi dati");
        assertTrue(screen(), screen().contains("Servizio aggiunto dal gateway di prova"));
    }
}
