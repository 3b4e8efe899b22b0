/*
 * Fetches queued incoming messages from a remote server on its own thread and shows them to the
 * user. run builds a progress form and opens an HTTP connection that carries the account and
 * password in a request header. It then reads the reported content length as a status: 1 means an
 * empty queue, 2 means rejected credentials, and larger values mean the messages arrive as
 * numbered response headers. Each message is shown as a modal alert, one at a time, and a result
 * line plus navigation commands close the form. commandAction routes Esci, Indietro and Menu back
 * to the midlet.
 */
import java.io.IOException;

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
import javax.microedition.lcdui.StringItem;

final class MessageReceiver implements Runnable, CommandListener {
    private Alert alert;
    private Display display;
    public JackSMS midlet;
    private String account;
    private String password;
    private StringItem permissionItem;
    private StringItem receiveItem;
    private Form form;
    /**
     * Together with menuShown, these flags let showResult be called more than once while adding
     * the result line and the Menu/Indietro commands only on the first call.
     */
    private boolean resultShown = false;
    private boolean menuShown = false;

    public MessageReceiver(JackSMS midlet, String account, String password) {
        this.midlet = midlet;
        this.account = account;
        this.password = password;
        this.display = Display.getDisplay(this.midlet);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        if (label.equals("Esci")) {
            this.midlet.exitApp();
        } else if (label.equals("Indietro")) {
            this.midlet.showScreen("Receiver");
        } else if (label.equals("Menu")) {
            this.midlet.reopenMain();
        }
    }

    private void showResult(String s) {
        if (!this.resultShown) {
            this.resultShown = true;
            this.form.append(new StringItem("\nRisultato: ", s));
        }
        if (!this.menuShown) {
            this.menuShown = true;
            this.form.addCommand(new Command("Menu", Command.OK, 1));
            this.form.addCommand(new Command("Indietro", Command.BACK, 2));
        }
        this.form.setCommandListener(this);
    }

    public final void run() {
        this.form = new Form("Ricezione Messaggi");
        this.form.append(this.permissionItem = new StringItem("Permessi: ", "\n"));
        this.form.append(this.receiveItem = new StringItem("Ricezione: ", "in corso...\n"));
        this.form.addCommand(new Command("Esci", Command.EXIT, 2));
        this.form.setCommandListener(this);
        this.display.setCurrent(this.form);
        try {
            int length;
            String urlString = "http://ricezione.example/?action=Receive";
            String message = "";
            HttpConnection http = (HttpConnection)Connector.open(urlString);
            // Both credentials travel in a single header value, account and password joined by a
            // tab.
            http.setRequestProperty("J-Auth", this.account + "\t" + this.password);
            this.permissionItem.setText("");
            // An unknown length (-1) and a failure to read it (mapped to 0) both land in the
            // length <= 0 branch, which reports a failed connection.
            try {
                length = (int)http.getLength();
            } catch (Exception e) {
                length = 0;
            }
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                this.receiveItem.setText("");
                this.showResult("Impossibile contattare il server");
            } else if (length > 0) {
                // The server signals status through the body length alone: one byte for an empty
                // queue, two for invalid JackSMS credentials.
                if (length == 1) {
                    this.receiveItem.setText("");
                    this.showResult("Nessun messaggio in coda");
                } else if (length == 2) {
                    this.receiveItem.setText("");
                    this.showResult("Username o password di JackSMS non validi.\n\n Per utilizzare questo software devi registrarti gratuitamente su www.portale.example e inserire nella sezione Impostazioni l'username e la password che sceglierai in fase di registrazione.");
                } else {
                    try {
                        int n = 0;
                        String header = " \t ";
                        // Messages are read from headers named 0, 1, 2 and so on. The loop stops
                        // once a lookup returns null or throws, because both cases assign the
                        // literal empty string. After three messages n is 3 and the summary reads
                        // Ricevuti 3 messaggi; if no header is found, it reads Ricevuti 0
                        // messaggi.
                        while (header != "") {
                            try {
                                header = http.getHeaderField("" + n + "");
                            } catch (Exception exception) {
                                header = "";
                            }
                            if (header == null) {
                                header = "";
                            }
                            if (header != "") {
                                String messageLine = header.trim();
                                this.midlet.incrementReceivedCount();
                                // Each header holds the sender and the text separated by a tab. A
                                // header without a tab makes substring throw, which is caught
                                // below and reported as a receive error.
                                int sep = messageLine.indexOf('\t');
                                String from = messageLine.substring(0, sep);
                                String body = messageLine.substring(sep + 1);
                                // Polls once a second while the previous message alert is still on
                                // screen, so alerts appear one after another. On the first message
                                // alert is still null and no wait happens.
                                while (this.display.getCurrent() == this.alert) {
                                    Thread.sleep(1000L);
                                }
                                // If the icon resource cannot be loaded, the same alert is built
                                // without an image.
                                try {
                                    this.alert = new Alert("Nuovo messaggio", "" + from + "\n" + body, Image.createImage("/menu/3.png"), AlertType.INFO);
                                } catch (Exception e) {
                                    this.alert = new Alert("Nuovo messaggio", "" + from + "\n" + body, null, AlertType.INFO);
                                }
                                // With a FOREVER timeout the alert stays until the user dismisses
                                // it with the blank-labelled OK command, which is what releases
                                // the wait loop for the next message.
                                this.alert.setTimeout(Alert.FOREVER);
                                this.alert.addCommand(new Command("", Command.OK, 0));
                                this.display.setCurrent(this.alert);
                                Thread.sleep(1000L);
                                ++n;
                            } else {
                                this.receiveItem.setText("");
                                // n counts the messages shown, and exactly one gets the singular
                                // wording.
                                if (n == 1) {
                                    this.form.append(new StringItem("\nRisultato: ", "Ricevuto un messaggio"));
                                } else {
                                    this.form.append(new StringItem("\nRisultato: ", "Ricevuti " + n + " messaggi"));
                                }
                                this.form.addCommand(new Command("Menu", Command.OK, 1));
                                this.form.addCommand(new Command("Indietro", Command.BACK, 2));
                                this.form.setCommandListener(this);
                            }
                        }
                    } catch (Exception exception) {
                        this.receiveItem.setText("");
                        this.showResult("Ci sono stati errori durante la ricezione dei messaggi.\n\n" + exception.toString());
                    }
                }
            } else {
                message = "Connessione al server fallita.";
            }
            // Only the length <= 0 branch assigns message, so this reports the connection failure.
            if (message != "") {
                this.showResult(message);
            }
            // The connection is closed only when the misc_closeafter setting is 1.
            if (this.midlet.getSetting("misc_closeafter").equals("1") && http != null) {
                http.close();
            }
        }
        catch (ClassCastException cce) {
            // A URL that Connector.open does not turn into an HttpConnection fails the cast and is
            // reported here.
            this.showResult("L'url del server non è valido\n\n" + cce.toString());
        }
        catch (IOException ioe) {
            this.showResult("Ci sono stati errori durante la connessione al server.\n\n" + ioe.toString());
        }
        catch (Exception exception) {
            // Any other exception, such as a refused network permission, is reported as missing
            // authorization after the permission line is cleared.
            this.permissionItem.setText("");
            this.showResult("JackSMS non dispone delle autorizzazioni necessarie per la connessione ad internet.\n\n" + exception.toString());
        }
    }
}
