/*
 * Sends through a Vodafone-SMS account and reaches the "Codice ottico" form. It checks that an
 * empty code is refused, that a wrong code comes back as a failure, and that the code logged by
 * the gateway sends the message and counts it for the account.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: a service that asks for the code shown in an image. */
public class ImageCodeTest {
    @BeforeClass
    public static void boot() throws Exception {
        startGateway();
        start();
        login("mario", "segreto");
        addAccount("Vodafone-SMS", "Voda", "mario", "pw", "3401234567");
        // The last assertion expects the gateway to log this send as "(http)".
        setOption("Tipo di connessione", "#0", 1);
    }

    /**
     * The code form holds the text field first and the image second, so item 1 must carry an
     * image.
     */
    static void sendFromTextScreen(String text) throws InterruptedException {
        textScreen();
        type("", text);
        press("Invia");
        waitFor("Codice ottico");
        assertNotNull(((ImageItem) ((javax.microedition.lcdui.Form) current()).get(1)).getImage());
    }

    @Test
    public void codeAskedWrongCodeRefusedRightCodeSends() throws Exception {
        pick("Nuovo SMS");
        type("Destinatario", "3331234567");
        press("Scrivi");
        sendFromTextScreen("primo");
        press("Conferma");
        assertTrue(alert().contains("Non hai inserito il codice ottico"));
        type("Codice", "XXXXX");
        press("Conferma");
        waitFor("Invio SMS");
        waitForText("Il codice inserito non corrisponde");
        // The gateway answered status 0 with result 8, and the app showed the matching predefined
        // message.
        assertNotNull(gatewayLine("reply: 0\t8"));

        press("Indietro");
        sendFromTextScreen("secondo");
        // the code shown in the image, as the stand-in logs it: "code <session> <code>"
        String[] code = gatewayLines("code ", 2).get(1).split(" ");
        type("Codice", code[2].toLowerCase());
        press("Conferma");
        waitFor("SMS Inviato");
        waitForText("SMS rimanenti: 9");
        // The follow-up request has the form "1\t<serviceId>\t<code>\t<session>\tJackSMS" with
        // serviceId 1, and the code is typed in lower case and still accepted.
        assertNotNull(gatewayLine("send (http): 1\t1\t" + code[2].toLowerCase() + "\t" + code[1] + "\tJackSMS"));
        press("Menu");
        pick("Statistiche");
        assertTrue(screen(), screen().contains("Voda: 1"));
        press("Indietro");
    }
}
