/*
 * Drives the running app through its menus to create, reject, rename and delete sending accounts
 * and services. It checks list sizes, alert texts, the service information screen and the
 * per-account counters on Statistiche. Both tests share one app started once, and each test begins
 * and ends at the main menu "JackSMS". No method order is fixed, so list sizes are compared with
 * the size read at the start of each test, and the counts stay right whichever test runs first.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 5: sending accounts, and the service list behind them. */
public class AccountsTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void addListModifyDeleteAccounts() throws Exception {
        pick("Servizi");
        // The size is read first because the other test may already have added accounts.
        int before = ((List) waitFor("Servizi d'invio")).size();
        press("Aggiungi");
        pick("JackSMS");
        waitFor("Aggiungi dati");
        // The proposed account name is the chosen service's name, "JackSMS".
        assertEquals("a free name is proposed", "JackSMS", ((TextField) item("Nome account")).getString());
        assertTrue(screen(), screen().contains("Messaggi gratuiti"));
        press("Salva");
        // Saving with every field empty is refused first for the empty Username, and only after
        // that for the empty account name.
        assertTrue("empty required field", alert().startsWith("Errore: Il campo Username"));
        type("Username", "mario");
        type("Nome account", "");
        press("Salva");
        assertTrue(alert().contains("Il campo Nome account è vuoto."));
        type("Nome account", "Mio");
        press("Salva");
        waitFor("Servizi d'invio");
        press("Aggiungi");
        pick("Vodafone-SMS");
        // Reusing the name "Mio" on a different service must hit the duplicate-name check.
        type("Nome account", "Mio");
        type("Username", "anna");
        type("Password", "pw");
        press("Salva");
        assertTrue(alert().contains("già in uso"));
        type("Nome account", "Voda");
        press("Salva");
        List accounts = (List) waitFor("Servizi d'invio");
        // Two accounts were added: "Mio" and "Voda".
        assertEquals(before + 2, accounts.size());

        // modify: the data come back, a rename moves the stats counter
        pick("Mio");
        waitFor("Modifica account");
        assertEquals("mario", ((TextField) item("Username")).getString());
        // Renaming onto a name another account already has is refused just as it is when adding.
        type("Nome account", "Voda");
        press("Salva");
        assertTrue("rename onto another account", alert().contains("già in uso"));
        type("Nome account", "Mario");
        type("Username", "mario2");
        press("Salva");
        waitFor("Servizi d'invio");
        pick("Mario");
        assertEquals("mario2", ((TextField) item("Username")).getString());
        press("Indietro");
        press("Indietro");
        pick("Statistiche");
        String stats = screen();
        // Statistiche lists the counters by account name, so after the rename "Mario" appears and
        // "Mio" is gone.
        assertTrue(stats, stats.contains("Mario: 0") && stats.contains("Voda: 0") && !stats.contains("Mio:"));
        press("Indietro");

        // delete
        pick("Servizi");
        mark("Voda");
        press("Cancella");
        accounts = (List) waitFor("Servizi d'invio");
        assertEquals(before + 1, accounts.size());
        // Leaving with an account marked but not deleted must not change the list. Statistiche
        // then no longer shows the deleted "Voda".
        mark("Mario");
        press("Indietro");
        pick("Statistiche");
        assertFalse(screen().contains("Voda"));
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void serviceListInfoAndDeleteRefusedWhileInUse() throws Exception {
        // The account puts the Tim service in use, so that service cannot be deleted.
        addAccount("Tim", "MioTim", "luca", "pw");
        pick("Servizi");
        press("Lista servizi");
        List services = (List) waitFor("Lista servizi");
        int before = services.size();
        pick("Tim");
        waitFor("Informazioni servizio");
        String info = screen();
        // The information screen reports "nessuno" for a third data field that is not set.
        assertTrue(info, info.contains("Lunghezza SMS: 146") && info.contains("Dato 1: Username") && info.contains("Dato 3: nessuno"));
        press("Indietro");
        mark("Tim");
        press("Cancella");
        // The refusal leaves the service list size unchanged. EuroSMS, which has no account using
        // it, is then deleted.
        assertTrue(alert().contains("è in uso da uno o più accounts"));
        assertEquals(before, ((List) waitFor("Lista servizi")).size());
        mark("EuroSMS");
        press("Cancella");
        services = (List) waitFor("Lista servizi");
        assertEquals(before - 1, services.size());
        for (int i = 0; i < services.size(); i++) {
            assertNotEquals("EuroSMS", services.getString(i));
        }

        // a service added by hand, then modified, reads back field by field
        press("Aggiungi");
        waitFor("Aggiungi servizio");
        // Pairs of field label and value, typed in this order into the form.
        String[][] fields = {{"Nome servizio", "Prova"}, {"ID", "99"}, {"Lunghezza", "120"}, {"URL", "http://prova.example/"},
            {"Dato n.1", "Username"}, {"Dato n.2", "Password"}, {"Tip", "Sim"}, {"Descrizione", "Servizio di prova"}};
        for (String[] f : fields) {
            type(f[0], f[1]);
        }
        press("Salva");
        pick("Prova");
        info = screen();
        // The value typed into "Tip" is shown back as "Dato 3".
        assertTrue(info, info.contains("Lunghezza SMS: 120") && info.contains("Dato 2: Password") && info.contains("Dato 3: Sim")
                && info.contains("Descrizione: Servizio di prova"));
        press("Indietro");
        mark("Prova");
        press("Modifica");
        waitFor("Modifica servizio");
        assertEquals("Sim", ((TextField) item("Tip")).getString());
        // A modify that changes only the length must keep "Tip" and "Descrizione" as they were.
        type("Lunghezza", "130");
        type("URL", "http://prova.example/");
        press("Salva");
        pick("Prova");
        info = screen();
        assertTrue(info, info.contains("Lunghezza SMS: 130") && info.contains("Dato 3: Sim") && info.contains("Descrizione: Servizio di prova"));
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }
}
