/*
 * Sends one request to the SMS server over a socket from a background thread and shows progress
 * and the outcome on a form. run() builds the progress form, starts a TransferTimer thread, writes
 * one tab-separated request line and reads one response line whose first field is a status. Status
 * 2 carries a code image and a session; the image is read and a code-entry form is shown, and
 * Conferma starts an SmsSender with the typed code, the session and the elapsed seconds. Status 1
 * reports success and 0 failure, while showFailure also covers other statuses and early errors.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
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

// Invia uno SMS tramite il server e gestisce la richiesta del codice ottico

final class SmsSender2 implements Runnable, CommandListener {

    private Display display;
    private TextField codeField;
    private StringItem timerItem, trafficItem, statusItem;
    private Form form;
    private TransferTimer monitor;

    private String data1, data2, notes, recipient, text, signature, serviceId;
    private String serverUrl, session, code;
    /**
     * Seconds already counted; the timer starts from this value, and it is overwritten with the
     * elapsed time when the code image arrives.
     */
    private int seconds;
    /**
     * These flags make showFailure add the result line and the Menu and Indietro commands only
     * once, even when it runs more than once.
     */
    private boolean resultShown = false, menuAdded = false; // risultato e menu impostati

    private DataInputStream input = null;
    private DataOutputStream output = null;
    private StreamConnection connection = null;
    private StringBuffer lineBuffer = null;
    public JackSMS app;

    public SmsSender2(JackSMS app, final String url, final String serviceId, final String data1, final String data2, final String notes, final String recipient, final String text, final String signature) {
        this.app = app;
        // Resets the app-wide traffic counter that run() adds sent and received sizes to.
        this.app.trafficBytes = 0;  
        this.serverUrl = url;
        this.data1 = data1;
        this.data2 = data2;
        this.notes = notes;
        this.recipient = recipient;
        // Request fields are joined by tabs and the request ends with a newline, so both become
        // spaces to keep the text in one field.
        this.text = text.replace('\t', ' ').replace('\n', ' ').trim();
        this.signature = signature;
        this.serviceId = serviceId;
        this.seconds = 0;
        this.display = Display.getDisplay(this.app);
    }

    private String buildRequest() {
        String request = "";
        // A non-null data1 selects the send request, type 0; otherwise type 1 carries the typed
        // code and the server session.
        if (data1 != null) {
            // Richiesta di invio del messaggio
            request = "0\t" + data1 + "\t" + data2 + "\t" + notes + "\t" + serviceId + "\t" + recipient + "\t" + text + "\t";
            // Only this exact URL gets the user's signature as the last field; any other server
            // gets a fixed literal instead.
            if (serverUrl.equals("http://sms.example/")) {
                request += signature + "";
            } else {
                request += "JackSMS";
            }
        } else {
            // Richiesta con i codici locale e remoto
            request = "1\t" + serviceId + "\t" + code + "\t" + session + "\t";
            // For example, serviceId 7, code ab and session s1 give "1\t7\tab\ts1\t" before the
            // last field.
            if (serverUrl.equals("http://sms.example/")) {
                request += signature + "";
            } else {
                request += "JackSMS";
            }
        }
        return request;
    }

    private void showError(String error) {
        Alert a = new Alert("Errore", error, null, AlertType.ERROR);
        display.setCurrent(a);
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (label.equals("Conferma")) {
            // Legge il codice ottico inserito
            String typed;
            // A non-empty code is required, and the SmsSender runs on its own thread so network
            // work stays off the UI event thread.
            if (!(typed = codeField.getString()).equals("")) {
                // Invia il codice ottico in un thread separato
                SmsSender smsTransaction = new SmsSender(app, serverUrl, serviceId, typed, session, signature, seconds);
                new Thread(smsTransaction).start();
            } else {
                showError("Non hai inserito il codice ottico");
            }
        } else if (label.equals("Esci")) {
            app.exitApp();
        } else if (label.equals("Indietro")) {
            app.showScreen("Send_3");
        } else if (label.equals("Menu")) {
            app.reopenMain(); // Ritorna al menu principale
        }
    }

    private void showFailure(String result) {
        // The result text is appended only on the first failure, but the status text is set on
        // every call.
        if (!resultShown) {
            resultShown = true;
            form.append(new StringItem("\nRisultato: ", result));
        }
        statusItem.setText("fallito\n");
        if (!menuAdded) {
            menuAdded = true;
            form.addCommand(new Command("Menu", Command.OK, 1));
            form.addCommand(new Command("Indietro", Command.BACK, 2));
        }
        // monitor is still null when the URL check fails, because the timer is only created after
        // that check.
        if (monitor != null) {
            monitor.stopTimer();
        }
        form.setCommandListener(this);
    }

    public void run() {
        // Componi interfaccia utente temporanea
        form = new Form("Invio SMS");
        form.append(timerItem = new StringItem("Timer invio: ", "\n"));
        form.append(trafficItem = new StringItem("Traffico: ", "\n"));
        form.append(statusItem = new StringItem("Invio SMS: ", "in corso...\n"));
        form.addCommand(new Command("Esci", Command.EXIT, 2));
        form.setCommandListener(this);
        display.setCurrent(form);

        // Verifica indirizzo inserito
        if (!serverUrl.startsWith("http://")) {
            showFailure("L'indirizzo " + serverUrl + " non è accettabile");
            return;
        }
        String address = serverUrl.substring(7); //toglie http://
        String host = address.substring(0, address.indexOf('/')); //estrae l'host
        // The socket target is fixed and does not depend on serverUrl.
        String socketUrl = "socket://sms.example:5552";

        try {
            int pos;
            boolean success = false;
            String outcome = "";

            // Inizializza un TransferTimer in un thread separato
            monitor = new TransferTimer(timerItem, trafficItem, seconds, this.app);
            (new Thread(monitor)).start();

            // The true flag passed to Connector.open asks for timeout exceptions on the
            // connection.
            try { //connessione al server
                // Predispone la linea di comunicazione con il server
                connection = (StreamConnection) Connector.open(socketUrl, Connector.READ_WRITE, true);
            } catch (ConnectionNotFoundException cnfe) {
                showFailure("Protocollo non supportato. " + cnfe.toString());
                return;
            } catch (IOException ioe) {
                showFailure("Ci sono stati errori durante la connessione al server.\n\n" + ioe.toString());
                return;
            } catch (ClassCastException cce) {
                showFailure("L'URL del server non è valido\n\n" + cce.toString());
            } catch (Exception e) {
                showFailure("JackSMS non dispone delle autorizzazioni necessarie per la connessione ad internet.\n\n" + e.toString());
                return;
            }

            // Apri gli stream di lettura e scrittura
            output = connection.openDataOutputStream();

            // Invia la richiesta al server
            String request = this.buildRequest() + "\n";
            // Counts request characters, which equal bytes only for single-byte text.
            app.trafficBytes += request.length(); // Aggiungi dati inviati
            output.write(request.getBytes());
            output.flush();

            // Apri lo stream di ricezione e attendi la risposta del server
            input = connection.openDataInputStream();
            lineBuffer = new StringBuffer();
            // readLine drops the ending \n and any \r, which is why the received traffic adds 1
            // per line.
            String line = readLine();

            // null means the read failed, and readLine has already shown an error with the partial
            // data.
            if (line == null) {
                showFailure("Il messaggio non è stato inviato perchè il server " + serverUrl + " ha risposto in maniera inadeguata.");
                return;
            }

            // Aggiungi i dati ricevuti al traffico
            app.trafficBytes += line.length() + 1;

            line = line.replace('\n', ' ').trim();
            // The status is the text before the first tab; a line without a tab makes substring
            // throw into the outer catch.
            String status = line.substring(0, line.indexOf('\t'));
            line = line.substring(line.indexOf('\t') + 1);
            String params = "";

            if (status.equals("2")) {
                // Lo stato 2 indica l'invio dell'immagine del codice ottico
                session = line.substring(line.indexOf('\t') + 1);
                // For example, the line "2\t1500\tabc" gives status 2, session "abc" and length
                // 1500.
                int length = Integer.parseInt(line.substring(0, line.indexOf('\t')));
                if (length < 0) {
                    throw new IOException("Dimensione immagine non valida: " + length);
                }

                statusItem.setText("Ricezione immagine...\n");
                success = true;

                // Aggiungi l'immagine al traffico
                app.trafficBytes += length;

                // Scarica l'immagine dal server man mano che i dati arrivano
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int remaining = length;
                // Reads at most 1024 bytes per call and never past length, so 1500 bytes take 1024
                // and then 476; an early end of stream stops the loop with fewer bytes.
                while (remaining > 0) {
                    int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (n == -1) {
                        break;
                    }
                    imageStream.write(chunk, 0, n);
                    remaining -= n;
                }
                byte[] imageData = imageStream.toByteArray();
                Image image = Image.createImage(imageData, 0, imageData.length);

                // Crea l'interfaccia utente per la lettura del codice ottico
                form = new Form("Codice ottico");
                form.append(codeField = new TextField("Codice:", "", 50, TextField.ANY));
                ImageItem imageItem = new ImageItem("", image, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null);
                form.append(imageItem);
                form.addCommand(new Command("Conferma", Command.OK, 1));

                // Salva il tempo trascorso dal timer
                seconds = monitor.getElapsedSeconds();
                // The elapsed time is saved before the timer stops, and Conferma later passes it
                // to SmsSender.
                monitor.stopTimer();

                form.setCommandListener(this);
                display.setCurrent(form);
            } else {
                // Risultato dell'invio
                String result;
                // For example, "5\tfoo" gives result "5" and params "foo"; a line without a tab is
                // all result, and params stays empty.
                pos = line.indexOf('\t');
                if (pos != -1) {
                    params = line.substring(line.indexOf('\t') + 1);
                    result = line.substring(0, line.indexOf('\t'));
                } else {
                    result = line;
                }

                // Un codice numerico breve rimanda a un messaggio predefinito
                if (result.length() <= 2) {
                    // A result of one or two chars is read as an index into the app's message
                    // table; a non-numeric result throws into the outer catch, and an index at or
                    // above the count keeps the number as text.
                    int i = Integer.parseInt(result);
                    if (i < JackSMS.errorMessageCount) {
                        result = JackSMS.errorMessages[i];
                    }
                }

                // Each <param> marker in the message is replaced by the text after the second tab.
                result = JackSMS.replaceAll(result, "<param>", params);
                outcome = result;

                // Success adds its commands directly and sets menuAdded, so a later showFailure
                // does not add them again.
                if (status.equals("1")) {
                    success = true;
                    statusItem.setText("OK\n");
                    form.setTitle("SMS Inviato");
                    form.append(new StringItem("\nRisultato: ", result));
                    form.addCommand(new Command("Menu", Command.OK, 1));
                    form.addCommand(new Command("Indietro", Command.BACK, 2));
                    menuAdded = true;
                    form.setCommandListener(this);
                    monitor.stopTimer();
                    app.incrementSentCount(); // Aggiorna il numero di messaggi inviati
                } else if (status.equals("0")) {
                    // success only marks the status as handled; status 0 still ends in showFailure
                    // with the server's message.
                    success = true;
                    showFailure(result);
                }
            }

            // Statuses other than 0, 1 and 2 end here with their decoded message.
            if (!success) {
                showFailure(outcome);
            }

            // Chiudi la connessione se richiesto
            if (app.getSetting("misc_closeafter").equals("1") && this.connection != null) {
                // Reached only when the misc_closeafter setting is 1, while the streams below are
                // closed whenever they were opened.
                connection.close();
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }

        } catch (Exception e) {
            // Any I/O or parsing error after the connection attempt stops the timer and shows an
            // alert that stays until the user dismisses it.
            monitor.stopTimer();
            Alert alert = new Alert("I/O Error", "Errori nella  comunicazione con il server: " + e.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
    }

    /**
     * Builds one line byte by byte, polling available() so that read() is called only when data is
     * waiting; \r bytes are dropped and \n ends the line.
     */
    private String readLine() {
        int ch = 0;
        try {
            for (;;) {
                // When no data is waiting, ch keeps its last value, which is never \n at that
                // point, so the loop polls again.
                if (input.available() > 0 && (ch = input.read()) != '\n') {
                    if (ch == -1) {
                        // An end of stream reports how many chars were already buffered.
                        throw new Exception("EOF @ " + lineBuffer.length());
                    } else if (ch != '\r') // elimina i ritorno carrello che possono sporcare il risultato
                    {
                        lineBuffer.append((char) ch);
                    }
                } else if (ch == '\n') {
                    // Recupera la stringa e ripulisci il buffer per il prossimo
                    // input
                    String line = lineBuffer.toString();
                    // Clearing the buffer lets a later call start with an empty line.
                    lineBuffer.delete(0, lineBuffer.length());
                    return line;
                }
            }
        } catch (Exception e) {
            // On error the partial line goes to the app's own error screen, and returning null
            // tells run() to give up.
            String response = lineBuffer.toString();
            app.showError("Errore durante la lettura: " + e.toString()
                    + "\n\nDati ricevuti: "
                    + response);
        }
        return null;
    }
}
