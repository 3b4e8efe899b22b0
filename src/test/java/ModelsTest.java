import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: text models, saved from the text screen, managed under SMS Salvati, used both ways. */
public class ModelsTest {
    static final String LONG = "Arrivo tra dieci minuti, aspettami davanti al bar";
    static final String LONGER = "Arrivo subito, ma prima passo in farmacia e poi dal fornaio a prendere il pane per stasera; "
            + "se fai tardi ti aspetto al bar sotto casa con gli altri. Ciao";

    @BeforeClass
    public static void boot() throws Exception {
        start();
        login("mario", "segreto");
        addAccount("JackSMS", "Mio", "mario");
    }


    @Test
    public void saveListAddModifyDeleteAndUseModels() throws Exception {
        pick("Nuovo SMS");
        type("Destinatario", "3331234567");
        press("Scrivi");
        type("", LONG);
        press("Salva come modello");
        press("Indietro");
        press("Indietro");

        pick("SMS Salvati");
        pick("Modelli");
        List models = (List) waitFor("Modelli");
        assertEquals("long models are cut to 25 characters", LONG.substring(0, 25) + "...", models.getString(0));
        press("Aggiungi");
        type("Testo", "Buon compleanno!");
        press("Salva");
        models = (List) waitFor("Modelli");
        assertEquals("sorted", "Buon compleanno!", models.getString(1));
        // a cut model is still found for modifying
        mark("Arrivo");
        press("Modifica");
        assertEquals(LONG, ((TextField) item("Testo")).getString());
        type("Testo", "Arrivo subito");
        press("Salva");
        models = (List) waitFor("Modelli");
        assertEquals("Arrivo subito", models.getString(0));
        mark("Buon");
        press("Cancella");
        models = (List) waitFor("Modelli");
        assertEquals(1, models.size());
        // one that starts with another model's text, and is longer than Mio's text box
        press("Aggiungi");
        type("Testo", LONGER);
        press("Salva");
        waitFor("Modelli");

        // using a model opens a new SMS with its text, not with one that starts with it
        pick("Arrivo subito");
        waitFor("Invia con Mio");
        type("Destinatario", "3331234567");
        press("Scrivi");
        assertEquals("Arrivo subito", textScreen().getString());
        // and "Seleziona modello" puts one into the text screen
        type("", "");
        press("Seleziona modello");
        pick("Arrivo subito");
        assertEquals("Arrivo subito", textScreen().getString());
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
        // the longer one fills the text box up to its size
        pick("SMS Salvati");
        pick("Modelli");
        pick("Arrivo subito, ");
        type("Destinatario", "3331234567");
        press("Scrivi");
        assertEquals(LONGER.substring(0, 145), textScreen().getString());
        press("Indietro");
        press("Indietro");
        waitFor("JackSMS");
    }
}
