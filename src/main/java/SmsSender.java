/*
 * Sends one request to an HTTP server on its own thread, shows progress on a form and turns the
 * first line of the reply into a result. The two public constructors build the two kinds of
 * request: a message send with account data, recipient and text, or a follow-up that carries a
 * code the user typed and a session from an earlier reply. run builds the form, starts a
 * TransferTimer thread, posts the tab-separated request and reads the status line. Status 2 makes
 * it read an image and ask for the code, and the Conferma command then starts a new SmsSender of
 * the second kind, which carries the session and the seconds already counted. Traffic is summed in
 * app.trafficBytes, which the shared constructor resets to zero for every request.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Invia uno SMS tramite HTTP (connessione compatibile) e gestisce la richiesta del codice ottico

final class SmsSender implements Runnable, CommandListener {

    private Display display;
    private TextField codeField;
    private StringItem timerItem, trafficItem, statusItem;
    private Form form;
    private TransferTimer monitor;

    /**
     * recipient stays null in a code follow-up, and buildRequest relies on that null to choose the
     * request kind.
     */
    private String serverUrl, serviceId, data1, data2, notes, recipient, text, signature;
    /**
     * session comes in through the follow-up constructor and is overwritten when a reply with
     * status 2 arrives.
     */
    private String code, session;
    /**
     * Holds the time already counted: it is passed to this request's TransferTimer and, after a
     * status 2 reply, handed on to the follow-up request.
     */
    private int seconds = 0;
    /**
     * These flags make repeated showResult calls append the result item and the Menu/Indietro
     * commands only once.
     */
    private boolean resultShown = false, menuAdded = false;
    public JackSMS app;

    // Richiesta di invio del messaggio
    public SmsSender(JackSMS app, String url, String serviceId, String data1, String data2, String notes, String recipient, String text, String signature) {
        this(app, url, serviceId, signature);
        this.data1 = data1;
        this.data2 = data2;
        this.notes = notes;
        this.recipient = recipient;
        // Tabs and newlines become spaces because the request fields are separated by tabs and the
        // body ends with a newline; for example "ciao\tsono\n" becomes "ciao sono".
        this.text = text.replace('\t', ' ').replace('\n', ' ').trim();
    }

    // Invio del codice ottico letto dall'utente
    public SmsSender(JackSMS app, String url, String serviceId, String code, String session, String signature, int seconds) {
        this(app, url, serviceId, signature);
        this.code = code;
        this.session = session;
        this.seconds = seconds;
    }

    private SmsSender(JackSMS app, String url, String serviceId, String signature) {
        this.app = app;
        // The traffic counter restarts here, so a code follow-up counts only its own bytes.
        this.app.trafficBytes = 0;
        this.serverUrl = url;
        this.serviceId = serviceId;
        this.signature = signature;
        this.display = Display.getDisplay(this.app);
    }

    /**
     * Kind 0 gives "0\tdata1\tdata2\tnotes\tserviceId\trecipient\ttext\t" and kind 1 gives
     * "1\tserviceId\tcode\tsession\t". The last field is the signature only when serverUrl is
     * exactly that one address, and the literal "JackSMS" otherwise.
     */
    private String buildRequest() {
        String request;
        if (recipient != null) {
            request = "0\t" + data1 + "\t" + data2 + "\t" + notes + "\t" + serviceId + "\t" + recipient + "\t" + text + "\t";
        } else {
            request = "1\t" + serviceId + "\t" + code + "\t" + session + "\t";
        }
        return request + (serverUrl.equals("http://sms.example/") ? signature : "JackSMS");
    }

    /**
     * Commands are told apart by their label text, so these strings must match the labels given to
     * the Command objects in showResult, run and the code form.
     */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (label.equals("Conferma")) {
            String typed = codeField.getString();
            // An empty code shows an error alert and makes no request, so the user stays on the
            // code form.
            if (!typed.equals("")) {
                new Thread(new SmsSender(app, serverUrl, serviceId, typed, session, signature, seconds)).start();
            } else {
                display.setCurrent(new Alert("Errore", "Non hai inserito il codice ottico", null, AlertType.ERROR));
            }
        } else if (label.equals("Esci")) {
            app.exitApp();
        } else if (label.equals("Indietro")) {
            app.showScreen("Send_3");
        } else if (label.equals("Menu")) {
            app.reopenMain();
        }
    }

    /**
     * A null title keeps the current form title. The result item and the commands are added only
     * on the first call, but the status text is replaced on every call.
     */
    private void showResult(String title, String status, String result) {
        if (title != null) {
            form.setTitle(title);
        }
        if (!resultShown) {
            resultShown = true;
            form.append(new StringItem("\nRisultato: ", result));
        }
        statusItem.setText(status);
        if (!menuAdded) {
            menuAdded = true;
            form.addCommand(new Command("Menu", Command.OK, 1));
            form.addCommand(new Command("Indietro", Command.BACK, 2));
        }
        monitor.stopTimer();
        form.setCommandListener(this);
    }

    public void run() {
        form = new Form("Invio SMS");
        // Each StringItem is kept in a field as it is appended, because the timer and showResult
        // update them later.
        form.append(timerItem = new StringItem("Timer invio: ", "\n"));
        form.append(trafficItem = new StringItem("Traffico: ", "\n"));
        form.append(statusItem = new StringItem("Invio SMS: ", "in corso...\n"));
        form.addCommand(new Command("Esci", Command.EXIT, 2));
        form.setCommandListener(this);
        display.setCurrent(form);

        // The timer starts before the URL check, so showResult always has a running monitor to
        // stop.
        monitor = new TransferTimer(timerItem, trafficItem, seconds, this.app);
        new Thread(monitor).start();

        if (!serverUrl.startsWith("http://")) {
            showResult(null, "fallito\n", "L'indirizzo " + serverUrl + " non è accettabile");
            return;
        }

        HttpConnection conn = null;
        DataInputStream input = null;
        try {
            conn = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
            conn.setRequestMethod(HttpConnection.POST);
            // The body is the request plus a closing newline, and its byte length is added to the
            // traffic count.
            byte[] body = (this.buildRequest() + "\n").getBytes();
            OutputStream output = conn.openOutputStream();
            output.write(body);
            output.close();
            app.trafficBytes += body.length;

            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                showResult(null, "fallito\n", "Il messaggio non è stato inviato perchè il server " + serverUrl + " ha risposto in maniera inadeguata.");
                return;
            }

            // La prima riga della risposta contiene lo stato
            input = conn.openDataInputStream();
            // Reads one byte at a time up to a newline or the end of the stream and drops carriage
            // returns. The trimmed length plus one for the newline is added to the traffic count.
            StringBuffer lineBuffer = new StringBuffer();
            int ch;
            while ((ch = input.read()) != -1 && ch != '\n') {
                if (ch != '\r') {
                    lineBuffer.append((char) ch);
                }
            }
            String line = lineBuffer.toString().trim();
            app.trafficBytes += line.length() + 1;
            // The status line must contain a tab; for example "1\t0" gives status "1" and the rest
            // "0". A line without a tab counts as a bad reply.
            int tab = line.indexOf('\t');
            if (tab == -1) {
                showResult(null, "fallito\n", "Il messaggio non è stato inviato perchè il server " + serverUrl + " ha risposto in maniera inadeguata.");
                return;
            }
            String status = line.substring(0, tab);
            line = line.substring(tab + 1);

            if (status.equals("2")) {
                // Lo stato 2 indica l'invio dell'immagine del codice ottico
                session = line.substring(line.indexOf('\t') + 1);
                int length = Integer.parseInt(line.substring(0, line.indexOf('\t')));
                statusItem.setText("Ricezione immagine...\n");
                app.trafficBytes += length;
                byte[] imageData = new byte[length];
                input.readFully(imageData);
                Image image = Image.createImage(imageData, 0, imageData.length);

                // The elapsed seconds are saved before the timer stops, so the follow-up request
                // carries them on.
                seconds = monitor.getElapsedSeconds();
                monitor.stopTimer();

                // The code form replaces the progress form, and this method returns without
                // calling showResult. The finally block still runs.
                form = new Form("Codice ottico");
                form.append(codeField = new TextField("Codice:", "", 50, TextField.ANY));
                form.append(new ImageItem("", image, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
                form.addCommand(new Command("Conferma", Command.OK, 1));
                form.setCommandListener(this);
                display.setCurrent(form);
                return;
            }

            // Risultato dell'invio: un codice numerico breve rimanda a un messaggio predefinito
            String result = line;
            String params = "";
            tab = line.indexOf('\t');
            if (tab != -1) {
                result = line.substring(0, tab);
                params = line.substring(tab + 1);
            }
            // A result of one or two characters is read as an index into JackSMS.errorMessages
            // when it is below errorMessageCount; for example "8" becomes errorMessages[8]. Every
            // "<param>" in the text is then replaced by params.
            if (result.length() <= 2) {
                int i = Integer.parseInt(result);
                if (i < JackSMS.errorMessageCount) {
                    result = JackSMS.errorMessages[i];
                }
            }
            result = JackSMS.replaceAll(result, "<param>", params);

            // Only status "1" counts as sent and raises the sent counter. Any other status shows a
            // failure with the same result text.
            if (status.equals("1")) {
                showResult("SMS Inviato", "OK\n", result);
                app.incrementSentCount();
            } else {
                showResult(null, "fallito\n", result);
            }
        } catch (Exception e) {
            monitor.stopTimer();
            Alert alert = new Alert("I/O Error", "Errori nella  comunicazione con il server: " + e.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        } finally {
            // Errors while closing are ignored. The connection is closed only when the
            // misc_closeafter setting equals "1".
            try {
                if (input != null) {
                    input.close();
                }
                if (conn != null && app.getSetting("misc_closeafter").equals("1")) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
