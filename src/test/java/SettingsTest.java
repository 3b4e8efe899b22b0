/*
 * Checks, from a freshly started app, that three menu entries stay locked until both the app's own
 * username and password are saved. It then writes every other settings section and reopens each
 * one to see the value kept. The tests pass in either order: the first logs in only after checking
 * the lock, and the second never touches Accesso. Both tests return to the main menu.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 3: the app's own account, and every other settings section saved and shown again. */
public class SettingsTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void withoutAccessTheLockedEntriesRefuseThenOpen() throws Exception {
        // Each locked entry answers with an alert, and dismissing it through alert() must lead
        // back to the main menu.
        for (String entry : new String[] {"Nuovo SMS", "SMS Salvati", "Instant Messenger"}) {
            pick(entry);
            assertTrue(entry, alert().contains("Vai nella sezione Impostazioni"));
            waitFor("JackSMS");
        }
        // a password alone is not enough
        login("", "segreto");
        pick("Nuovo SMS");
        assertTrue(alert().contains("Vai nella sezione Impostazioni"));
        // The full login is then read back from the Accesso form to show it was stored.
        login("mario", "segreto");
        pick("Impostazioni");
        pick("Accesso");
        assertEquals("mario", ((TextField) item("Username")).getString());
        assertEquals("segreto", ((TextField) item("Password")).getString());
        press("Indietro");
        press("Indietro");
        // past the lock: no sending account yet
        pick("Nuovo SMS");
        // With access but no sending account, only Nuovo SMS still refuses, while the other two
        // entries open.
        assertTrue(alert().contains("almeno un account"));
        pick("SMS Salvati");
        waitFor("SMS Salvati");
        press("Indietro");
        pick("Instant Messenger");
        waitFor("Instant Messenger");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void everySectionIsSavedAndShownAgain() throws Exception {
        pick("Impostazioni");
        pick("Firma");
        // The trailing newline is typed on purpose, and the reopened field must hold the text
        // without it.
        type("Imposta firma", "Ciao da Mario\n");
        press("Salva");
        pick("Firma");
        assertEquals("line breaks are trimmed", "Ciao da Mario", ((TextField) item("Imposta firma")).getString());
        press("Indietro");

        pick("Contatore");
        assertFalse(((ChoiceGroup) item("#0")).isSelected(0));
        tick("#0", 0, true);
        press("Salva");
        pick("Contatore");
        assertTrue(((ChoiceGroup) item("#0")).isSelected(0));
        press("Indietro");

        pick("Scelta servizio");
        // item("#0") counts only choice groups, so #0 is the first group whatever labelled items
        // come before it.
        assertTrue("default: last used, others", ((ChoiceGroup) item("#0")).isSelected(0));
        tick("#0", 1, true);
        press("Salva");
        pick("Scelta servizio");
        assertTrue(((ChoiceGroup) item("#0")).isSelected(1));
        press("Indietro");

        pick("Tipo di connessione");
        assertTrue("default: HTTP", ((ChoiceGroup) item("#0")).isSelected(0));
        tick("#0", 1, true);
        press("Salva");
        pick("Tipo di connessione");
        assertTrue(((ChoiceGroup) item("#0")).isSelected(1));
        press("Indietro");

        pick("Varie");
        tick("#0", 0, true);
        // Only groups #0 and #2 are ticked. Group #1 is left alone and must stay off after saving.
        tick("#2", 0, true);
        press("Salva");
        pick("Varie");
        assertTrue("GPRS close", ((ChoiceGroup) item("#0")).isSelected(0));
        assertFalse("autostart", ((ChoiceGroup) item("#1")).isSelected(0));
        assertTrue("light mode", ((ChoiceGroup) item("#2")).isSelected(0));
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }
}
