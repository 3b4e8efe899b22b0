import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 11, 13 and 18: sending over HTTP and direct, the last SMS, statistics. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {
    @BeforeClass
    public static void boot() throws Exception {
        startGateway();
        start();
        login("mario", "segreto");
        addAccount("JackSMS", "Mio", "mario");
        addAccount("Rossoalice", "Alice", "rosa", "pw");
    }

    static void send(String account, String to, String text) throws InterruptedException {
        pick("Nuovo SMS");
        if (((javax.microedition.lcdui.List) current()).getString(1).equals("Altri")) {
            pick("Altri");
        }
        pick(account);
        type("Destinatario", to);
        press("Scrivi");
        for (int i = 0; i < 500 && !(current() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        type("", text);
        press("Invia");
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
        send("Mio", "3331234567", "ciao\nda HTTP");
        waitFor("SMS Inviato");
        assertTrue(screen(), screen().contains("Risultato: SMS inviato con successo.\nSMS rimanenti: 9"));
        assertTrue(gatewayLine("send (http)").endsWith("0\tmario\t\t\t0\t3331234567\tciao da HTTP\tJackSMS"));
        assertTrue(new String(Files.readAllBytes(gatewayDir.resolve("outbox.log"))).contains("JackSMS\tmario\t3331234567\tciao da HTTP"));
        press("Menu");
        pick("Statistiche");
        assertTrue(screen(), screen().contains("Mio: 1") && screen().contains("Alice: 0") && screen().contains("Totale SMS Inviati: 1"));
        press("Indietro");

        // the service refuses an account without its required data: nothing counted
        send("Alice", "3331234567", "senza dominio");
        waitFor("Invio SMS");
        assertTrue(screen(), screen().contains("Invio SMS: fallito") && screen().contains("Username o password del servizio scelto non validi"));
        press("Menu");

        // the last SMS sent, and "Avanti" to send it again to the same recipient
        pick("SMS Salvati");
        pick("Ultimo SMS");
        waitFor("Ultimo SMS");
        assertTrue(screen(), screen().contains("Account: Alice") && screen().contains("Destinatario: 3331234567") && screen().contains("Messaggio: senza dominio"));
        press("Avanti");
        for (int i = 0; i < 500 && !(current() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        assertEquals("senza dominio", ((TextBox) current()).getString());
        assertEquals(150, ((TextBox) current()).getMaxSize());
        press("Indietro");
        waitFor("Invia con Alice");
        assertEquals("3331234567", ((TextField) item("Destinatario")).getString());
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void c_sendDirectAndDailyStatsReset() throws Exception {
        pick("Impostazioni");
        pick("Tipo di connessione");
        tick("#0", 1, true);
        press("Salva");
        press("Indietro");
        send("Mio", "3337654321", "diretto");
        waitFor("SMS Inviato");
        assertTrue(screen(), screen().contains("SMS rimanenti: 8"));
        assertTrue(gatewayLine("send (direct)").contains("\t3337654321\tdiretto\t"));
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
