/*
 * Exercises message reception through the app: a failed first connection, queued messages, refused
 * and accepted connections, incoming messages shown as alerts and counted, the last received list
 * and the loss of the connection. The methods run in name order because state carries over. a0
 * runs with no gateway and starts it at its end, and e stops it.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 15, 16 and 17: Instant Messenger reception, queued messages, the last five, Informazioni. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReceptionTest {
    /**
     * The login uses a wrong password on purpose, so the first queued fetch fails on credentials.
     * The Chat account belongs to "anna", the sender of the incoming messages.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
        login("mario", "sbagliata");
        // anna writes to mario's virtual number through the chat service
        addAccount("JackSMS-Chat", "Chat", "anna", "lettera");
    }

    @Test
    public void a0_receptionWithoutServerFailsAndCanBeTriedAgain() throws Exception {
        pick("Instant Messenger");
        pick("Attiva ricezione messaggi");
        waitFor("Ricezione messaggi");
        // With no gateway running, the connection fails, and the menu entry goes back to "Attiva
        // ricezione messaggi" so it can be tried again.
        assertTrue(waitForText("Ci sono stati errori durante la connessione al server.").contains("Connessione: Fallita"));
        press("OK");
        pick("Instant Messenger");
        assertEquals("Attiva ricezione messaggi", ((List) waitFor("Instant Messenger")).getString(0));
        press("Indietro");
        // The gateway is started only here, so the later tests have a server.
        startGateway();
    }


    @Test
    public void a_queuedMessagesWrongCredentialsThenNone() throws Exception {
        pick("Instant Messenger");
        pick("Ricevi messaggi in coda");
        waitFor("Ricezione Messaggi");
        waitForText("Username o password di JackSMS non validi");
        press("Menu");
        login("mario", "segreto");
        pick("Instant Messenger");
        pick("Ricevi messaggi in coda");
        waitFor("Ricezione Messaggi");
        waitForText("Risultato: Nessun messaggio in coda");
        press("Indietro");
        waitFor("Instant Messenger");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void b_receptionRefusedThenAcceptedMessagesArriveAndCount() throws Exception {
        login("mario", "sbagliata");
        pick("Instant Messenger");
        pick("Attiva ricezione messaggi");
        // the refusal ends the connection: reported, then the reason stays on the form
        assertTrue(alert().startsWith("Connessione persa"));
        waitForText("non validi");
        press("OK");
        login("mario", "segreto");
        pick("Instant Messenger");
        pick("Attiva ricezione messaggi");
        waitFor("Ricezione messaggi");
        assertTrue(waitForText("Connessione effettuata").contains("Connessione: Ok"));
        press("OK");
        pick("Instant Messenger");
        // While reception is active, the first menu entry shows its status instead of the start
        // command.
        assertEquals("Stato ricezione: Attivo", ((List) waitFor("Instant Messenger")).getString(0));
        press("Indietro");

        // A number that matches no user is refused by the service.
        sendSms("Chat", "3409999999", "nessuno");
        waitFor("Invio SMS");
        waitForText("Non esiste nessun utente corrispondente");
        press("Menu");
        sendSms("Chat", "3400000001", "ciao Mario, ci vediamo stasera");
        // The incoming message appears as an alert before the send result.
        assertEquals("Nuovo messaggio: Da: anna\nciao Mario, ci vediamo stasera", alert());
        waitFor("SMS Inviato");
        press("Menu");
        sendSms("Chat", "3400000001", "a dopo");
        assertEquals("Nuovo messaggio: Da: anna\na dopo", alert());
        waitFor("SMS Inviato");
        press("Menu");
        pick("Statistiche");
        // Both delivered messages are counted as received.
        assertTrue(screen(), screen().contains("Totale SMS Ricevuti: 2"));
        press("Indietro");
    }

    @Test
    public void c_lastReceivedMessagesAndOneOpened() throws Exception {
        pick("Instant Messenger");
        pick("Ultimi messaggi ricevuti");
        List last = (List) waitFor("Ultimi messaggi ricevuti");
        // Each entry shows "#n" and the first 15 characters of the message, and an empty slot
        // shows as an empty string.
        assertEquals("newest first, 15 characters", "#1 Da: anna a dopo", last.getString(0));
        assertEquals("#2 Da: anna ciao M", last.getString(1));
        assertEquals("", last.getString(2));
        pick("#2");
        assertEquals("Messaggio: Da: anna\nciao Mario, ci vediamo stasera", alert());
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void d_informazioniAlertReturnsToTheList() throws Exception {
        pick("Instant Messenger");
        pick("Informazioni");
        String info = alert();
        assertTrue(info, info.startsWith("Informazioni: La ricezione dei messaggi"));
        waitFor("Instant Messenger");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void e_lostConnectionIsReported() throws Exception {
        stopGateway();
        // Stopping the gateway ends the active reception, and the app reports it with this alert.
        assertEquals("Connessione persa: La ricezione degli SMS è ora disattivata.", alert());
    }
}
