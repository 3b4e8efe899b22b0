/*
 * Writes and sends new messages through the app against a gateway. It covers recipient checks,
 * favourites and the address book, the signature, the title counter, the choice of account and
 * text compression. The methods run in name order because later ones depend on earlier state: b
 * expects "Mio" as the last used account and the last text sent by a, and c relies on the second
 * account added in b.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 8: writing a new SMS, and compressing its text. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewSmsTest {
    /** As long as MioTim's text box allows (146), one more than Mio's. */
    static final String TIM_TEXT = "Ci vediamo domani alle otto davanti alla stazione centrale, porta con te i biglietti del treno "
            + "e anche il libro che ti avevo prestato a maggio. Ci";
    /**
     * Only Anna and Carla are favourites, so they are entries 0 and 1 of "Preferiti". Mio is the
     * one account, so "Nuovo SMS" goes straight to its form.
     */
    @BeforeClass
    public static void boot() throws Exception {
        startGateway();
        start();
        login("mario", "segreto");
        addContact("Anna", "3332222222", true);
        addContact("Bruno", "3333333333", false);
        addContact("Carla", "3334444444", true);
        pick("Impostazioni");
        pick("Firma");
        type("Imposta firma", "Saluti");
        press("Salva");
        press("Indietro");
        addAccount("JackSMS", "Mio", "mario");
    }


    @Test
    public void a_oneAccountRecipientRulesFavouritesBookAndTextScreen() throws Exception {
        pick("Nuovo SMS");
        waitFor("Invia con Mio");
        press("Scrivi");
        assertTrue(alert().contains("Non hai inserito il destinatario"));
        type("Destinatario", "33312345");
        press("Scrivi");
        // A number of eight digits is rejected as invalid.
        assertTrue(alert().contains("Il destinatario inserito non è valido."));
        // a favourite goes straight to the text screen, named in its title
        tick("Preferiti", 0, true);
        TextBox box = (TextBox) waitFor("Scrivi a: Anna");
        // The text box size comes from the service, 145 for JackSMS.
        assertEquals("sized by the service", 145, box.getMaxSize());
        press("Indietro");
        waitFor("Invia con Mio");
        // a number typed by hand drops the favourite, which can then be ticked again
        tick("Preferiti", 1, true);
        waitFor("Scrivi a: Carla");
        press("Indietro");
        type("Destinatario", "3339999999");
        // After a number is typed by hand, ticking Carla again still opens her text screen.
        tick("Preferiti", 1, true);
        waitFor("Scrivi a: Carla");
        press("Indietro");
        press("Rubrica");
        pick("Bruno");
        waitFor("Invia con Mio");
        assertEquals("3333333333", ((TextField) item("Destinatario")).getString());
        press("Scrivi");
        box = (TextBox) waitFor("Testo SMS");
        type("", "ciao");
        press("Inserisci firma");
        // The signature is appended after one space.
        assertEquals("ciao Saluti", textScreen().getString());
        // the signature fills the box up to its size, no further
        type("", TIM_TEXT.substring(0, 140));
        press("Inserisci firma");
        // 140 characters plus " Saluti" make 147, which is cut to the box size of 145.
        assertEquals((TIM_TEXT.substring(0, 140) + " Saluti").substring(0, 145), textScreen().getString());
        type("", "ciao Saluti");
        press("Invia");
        waitFor("SMS Inviato");
        press("Menu");

        // the counter in the title, and the last text back on request
        setOption("Contatore", "#0", 0);
        pick("Nuovo SMS");
        type("Destinatario", "3331234567");
        press("Scrivi");
        waitFor("0/145");
        press("Testo ultimo SMS");
        waitFor("11/145");
        assertEquals("ciao Saluti", textScreen().getString());
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }

    @Test
    public void b_accountChoiceLastUsedOthersAllAndAvanti() throws Exception {
        // A second account makes "Nuovo SMS" open the account choice list.
        addAccount("Tim", "MioTim", "luca", "pw");
        pick("Nuovo SMS");
        // the last used account first, then "Altri"
        List accounts = (List) waitFor("Account");
        assertEquals("Mio", accounts.getString(0));
        assertEquals("Altri", accounts.getString(1));
        pick("Altri");
        List all = (List) waitFor("Seleziona l'account:");
        assertEquals(2, all.size());
        pick("MioTim");
        waitFor("Invia con MioTim");
        type("Destinatario", "3331234567");
        press("Scrivi");
        TextBox box = textScreen();
        // TIM_TEXT is 146 characters long, exactly the size of this account's box.
        assertEquals(146, box.getMaxSize());
        type("", TIM_TEXT);
        press("Invia");
        waitFor("SMS Inviato");
        press("Menu");
        // "Avanti" reuses the last account
        pick("Nuovo SMS");
        assertEquals("MioTim", ((List) waitFor("Account")).getString(0));
        press("Avanti");
        waitFor("Invia con MioTim");
        press("Indietro");
        press("Indietro");

        // With this option the full account list opens directly, and the last used account carries
        // the "-> " prefix.
        setOption("Scelta servizio", "#0", 1);
        pick("Nuovo SMS");
        all = (List) waitFor("Seleziona l'account:");
        assertEquals(2, all.size());
        mark("-> MioTim");
        pick("Mio");
        waitFor("Invia con Mio");
        // the last text, longer than this account's box, fills it up to its size
        type("Destinatario", "3331234567");
        press("Scrivi");
        textScreen();
        press("Testo ultimo SMS");
        // The 146-character last text is cut to Mio's 145.
        assertEquals(TIM_TEXT.substring(0, 145), textScreen().getString());
        press("Indietro");
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }

    /**
     * The expected gauge results: at level 3 "ciao a tutti " becomes "CiaoATutti" of 10
     * characters, and at level 5 it becomes "CATtt". At level 1 "aperto  sei" becomes "aXto6", and
     * level 0 leaves the text unchanged.
     */
    @Test
    public void c_compressionLevelsPreviewOkAndIndietro() throws Exception {
        pick("Nuovo SMS");
        pick("Mio");
        type("Destinatario", "3331234567");
        press("Scrivi");
        textScreen();
        type("", "ciao a tutti ");
        press("Compressione");
        waitFor("Compressione Testo");
        gauge(3);
        assertTrue(screen(), screen().contains("Risultato:CiaoATutti") && screen().contains("Caratteri:10/145"));
        gauge(5);
        assertTrue(screen(), screen().contains("Risultato:CATtt"));
        press("Indietro");
        assertEquals("Indietro keeps the text", "ciao a tutti ", textScreen().getString());
        type("", "aperto  sei");
        press("Compressione");
        gauge(1);
        assertTrue(screen(), screen().contains("Risultato:aXto6"));
        gauge(0);
        assertTrue(screen(), screen().contains("Risultato:aperto  sei"));
        gauge(1);
        // OK replaces the text with the result at the current level, while Indietro leaves the
        // text unchanged.
        press("OK");
        assertEquals("aXto6", textScreen().getString());
        press("Indietro");
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }
}
