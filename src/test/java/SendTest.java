/*
 * Drives the app through the Phone helpers against a running gateway process. It sends one SMS
 * over HTTP and one over the direct socket, and checks each against the gateway's log and outbox.
 * It also reads the statistics and the last-SMS screen. The methods run in name order and build on
 * each other: a_ needs no SMS sent yet, and b_ and c_ rely on the counts and remaining allowance
 * left by the test before. Each test ends on the main menu, which the next one assumes.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 11, 13 and 18: sending over HTTP and direct, the last SMS, statistics. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {
    /**
     * The gateway must be up before the app sends anything. Login comes before addAccount because
     * Nuovo SMS and SMS Salvati stay locked until the app's own account is saved.
     */
    @BeforeClass
    public static void boot() throws Exception {
        startGateway();
        start();
        login("mario", "segreto");
        addAccount("JackSMS", "Mio", "mario");
        // Rossoalice gets only two values, and b_ expects the gateway to refuse sends from this
        // account.
        addAccount("Rossoalice", "Alice", "rosa", "pw");
    }


    @Test
    public void a_lastSmsBeforeAnySendIsRefused() throws Exception {
        pick("SMS Salvati");
        pick("Ultimo SMS");
        assertTrue(alert().contains("Non hai inviato ancora nessun SMS"));
        waitFor("SMS Salvati");
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void b_sendOverHttpCountsAndKeepsTheLastSms() throws Exception {
        sendSms("Mio", "3331234567", "ciao\nda HTTP");
        waitFor("SMS Inviato");
        // The gateway allows 10 SMS per service, user and day. After the first send it replies
        // with 10 - 0 - 1 = 9 left.
        waitForText("Risultato: SMS inviato con successo.\nSMS rimanenti: 9");
        // The gateway reads the request only up to the first newline, so the app must have turned
        // the text's line break into a space. The whole request then arrives as one line ending
        // with the text and JackSMS.
        assertTrue(gatewayLine("send (http)").endsWith("0\tmario\t\t\t0\t3331234567\tciao da HTTP\tJackSMS"));
        assertTrue(new String(Files.readAllBytes(gatewayDir.resolve("outbox.log"))).contains("JackSMS\tmario\t3331234567\tciao da HTTP"));
        press("Menu");
        pick("Statistiche");
        assertTrue(screen(), screen().contains("Mio: 1") && screen().contains("Alice: 0") && screen().contains("Totale SMS Inviati: 1"));
        press("Indietro");

        // the service refuses an account without its required data: nothing counted
        sendSms("Alice", "3331234567", "senza dominio");
        waitFor("Invio SMS");
        // A refusal happens before the gateway's day counter is touched, so c_ still sees 8 left
        // after its own send.
        assertTrue(waitForText("Username o password del servizio scelto non validi").contains("Invio SMS: fallito"));
        press("Menu");

        // the last SMS sent, and "Avanti" to send it again to the same recipient
        pick("SMS Salvati");
        pick("Ultimo SMS");
        waitFor("Ultimo SMS");
        // The last SMS is kept even though this send failed, so it names Alice rather than Mio.
        assertTrue(screen(), screen().contains("Account: Alice") && screen().contains("Destinatario: 3331234567") && screen().contains("Messaggio: senza dominio"));
        press("Avanti");
        assertEquals("senza dominio", textScreen().getString());
        assertEquals(150, textScreen().getMaxSize());
        press("Indietro");
        // Going back from the text box returns to the recipient form, which Avanti also filled in.
        waitFor("Invia con Alice");
        assertEquals("3331234567", ((TextField) item("Destinatario")).getString());
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void c_sendDirectAndDailyStatsReset() throws Exception {
        // Entry 1 of the first choice group is the non-default connection type. This send
        // therefore reaches the gateway's direct port and is logged as send (direct).
        setOption("Tipo di connessione", "#0", 1);
        sendSms("Mio", "3337654321", "diretto, perché è così");
        waitFor("SMS Inviato");
        waitForText("SMS rimanenti: 8");
        assertTrue(gatewayLine("send (direct)").contains("\t3337654321\tdiretto, "));
        // accented letters take more bytes than characters: the whole text still arrives
        assertTrue(new String(Files.readAllBytes(gatewayDir.resolve("outbox.log")), StandardCharsets.UTF_8).contains("\t3337654321\tdiretto, perché è così\n"));
        press("Menu");
        pick("Statistiche");
        assertTrue(screen(), screen().contains("Mio: 2") && screen().contains("Totale SMS Inviati: 2"));
        press("Indietro");
        // a new day: the per-account counters start again, the totals stay
        ((JackSMS) midlet).storeSetting("stats-day", "xx");
        pick("Statistiche");
        assertTrue(screen(), screen().contains("Mio: 0") && screen().contains("Totale SMS Inviati: 2"));
        press("Indietro");
        waitFor("JackSMS");
    }
}
