import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The main MIDlet and the listener for every screen it builds. currentScreen names the visible
 * screen, and commandAction uses it to route each command. Settings live in fixed record ids of
 * JackSMS_Configuration, and per-account daily counters live in JackSMS_Stats.
 */
public class JackSMS extends MIDlet implements CommandListener, ItemStateListener {

    private boolean paused = false;
    private Displayable pausedDisplayable;
    public static String VERSION = "2.45";
    private Form recipientForm;
    private Form lastSmsForm;
    private Form statsForm;
    private int maxSmsLength;
    /**
     * Index of the single favourite kept ticked in favoritesChoice, or -1 when none is.
     */
    private int favoriteIndex = -1;
    /**
     * -1 right after Main opens Config, 0 while the section list is shown, and 1–7 for the open
     * section.
     */
    private int configSection = -1;
    /**
     * -1 until the Receiver list has swallowed its opening event, then 0 while its entries are
     * handled.
     */
    private int receiverState = -1;
    /**
     * -1 until the account list has swallowed its opening event, then 0 while selections are
     * handled.
     */
    private int accountListState = -1;
    private String currentAccount; // Utilizzato in fase di invio
    public String messageBody = "";
    private TextField recipientField;
    private String recipientName = "";
    private String recipientNumber = "";
    private TextBox messageBox;
    private ChoiceGroup favoritesChoice;
    private List accountList;
    private List serviceList;
    private List savedList;
    private StringItem accountItem;
    private StringItem destinationItem;
    private StringItem messageItem;
    public boolean receiverActive = false;
    private Form configForm;
    private TextField usernameField;
    private TextField passwordField;
    private TextField signField;
    private ChoiceGroup counterChoice;
    private ChoiceGroup serviceSelectChoice;
    private ChoiceGroup connectionTypeChoice;
    private ChoiceGroup closeAfterChoice;
    private ChoiceGroup autoStartChoice;
    private ChoiceGroup lightChoice;
    private Display display;
    public String currentScreen;
    public int trafficBytes;
    private boolean savedListFirstVisit;
    private List mainList;
    private List configList;
    /**
     * Five slots, newest first, filled by pushReceivedMessage. "" marks an unused slot.
     */
    private String[] receivedMessages = {"", "", "", "", ""};
    public static String[] errorMessages = {"Messaggio inviato.",
            "Username o password di JackSMS non validi.\n\n Per utilizzare questo software devi registrarti gratuitamente su www.sms-portal.example e inserire nella sezione Impostazioni > Accesso l'username e la password scelti in fase di registrazione.",
            "Per utilizzare questo software bisogna leggere ed accettare le condizioni generali d'utilizzo, reperibili sul sito http://www.sms-portal.example/.",
            "Il servizio scelto per l'invio non esiste sul server.",
            "Il destinatario non è valido.",
            "Username o password del servizio scelto non validi.\n\nI dati forniti per l'accesso al sito del servizio scelto per l'invio non sono validi, controlla di averli inseriti correttamente",
            "Il sito del servizio scelto per l'invio non è raggiungibile.\n\nProva ad accedere al sito tramite browser e verifica la sua reperibilità.",
            "Il sito del servizio scelto per l'invio ha risposto in un modo inatteso.\nVerifica che il servizio funzioni correttamente accedendo via browser al sito.",
            "Il codice inserito non corrisponde a quello dell'immagine.\nQuando digiti il codice ottico, fai attenzione a riportare gli stessi caratteri dell'immagine.",
            "La tua sessione è scaduta.\nSolitamente, questo avviene quando impieghi troppo tempo per digitare il caratteri del codice ottico.",
            "Errore da www.190.it: Sito in manutenzione.",
            "Errore da www.190.it: Si è verificato un errore durante l'elaborazione richiesta. Riprova più tardi.",
            "Errore da www.190.it: Servizio momentaneamente non disponibile. Riprova più tardi.",
            "Errore da www.190.it: E' stato raggiunto il limite giornaliero di SMS inviabili.",
            "Errore da www.190.it: Il destinatario non è un numero Vodafone. Il sito www.190.it permette l'invio soltanto a numeri Vodafone.",
            "Errore da www.190.it: E' stato raggiunto il numero massimo di accessi contemporanei al sito www.190.it.",
            "Errore da rossoalice.it: Hai esaurito gli SMS gratuiti per oggi.",
            "SMS inviato con successo.\nSMS rimanenti: <param>",
            "Errore da tin.it: Come username devi inserire la tua email di tin.it. Es: mario.rossi@tin.it.",
            "SMSByMail permette l'invio solo verso numeri Vodafone.",
            "Mittente Vodafone non ammesso.\nNon è possibile usare la parola Vodafone come mittente per SMSByMail.",
            "Mittente non riconosciuto.\nQuesto errore è dovuto al fatto che l'email inserita non risulta registrata al sito www.190.it.",
            "Destinatario non riconosciuto.",
            "Errore da tele2internet.it: Per inviare un SMS è necessario disporre di almeno 4 pepite.",
            "Errore da tele2internet.it: Hai esaurito gli SMS inviabili per oggi.",
            "Errore da tele2internet.it: il tuo messaggio è troppo lungo.",
            "Errore da SMSMail: L'username indicato non risulta essere iscritto a SMSMail.",
            "Errore da SMSMail: Non esiste un utente associato al numero inserito.",
            "Errore da tin.it: Hai esaurito gli SMS gratuiti per oggi per oggi.",
            "Errore da tin.it: Ci sono stati problemi durante il login, riprova.",
            "Errore da InBanca: Per oggi hai esaurito gli SMS gratuiti.",
            "Errore da JackSMS-Chat: Il destinatario non ha attivato la ricezione degli SMS.\n\nPer utilizzare questo servizio occorre che il destinatario abiliti la ricezione degli SMS sul proprio JackSMS.",
            "Errore da JackSMS-Chat: Non esiste nessun utente corrispondente al destinatario da te inserito.",
            "Errore da Microsistemi: Impossibile invare SMS al proprio numero.",
            "Errore da Microsistemi: Il destinatario deve essere un numero valido di cellulare.",
            "Errore da Microsistemi: E' possibile inviare un SMS ogni 30 minuti.",
            "Errore da Microsistemi: Impossibile inviare questo SMS.",
            "Errore da Microsistemi: Il messaggio non è stato inviato.",
            "Errore da rossoalice.it: Servizio temporaneamente fuori uso.",
            "Errore da rossoalice.it: Messaggio troppo lungo, puoi ancora inviare un solo SMS.",
            "Errore da rossoalice.it: Il tuo profilo non è abilitato all'invio di SMS da Web.",
            "Errore da rossoalice.it: Errore di accesso al database.",
            "Errore da SMSHosting: E' possibile inviare 1 SMS per numero al giorno, per un totale complessivo di 1000 SMS.",
            "Errore da Tim.it: Per accedere al servizio è necessario essere autenticati sul sito TIM.",
            "Errore da Tim.it: Oggi hai raggiunto il numero massimo di SMS gratis a tua disposizione.",
            "Errore da Tim.it: Il destinatario non è un TIM.",
            "Errore da Tim.it: Servizio non disponibile."
    };
    public static int errorMessageCount = JackSMS.errorMessages.length;
    private ContactBook addressBook;
    private AccountManager accountsScreen;
    private ServiceManager serviceScreen;
    public RecordStore abookStore;
    public RecordStore accountsStore;
    public RecordStore servicesStore;
    public RecordStore configStore;
    public RecordStore modelsStore;
    public RecordStore statsStore;

    /**
     * Stays up until dismissed, then returns to the screen that was current.
     */
    public final void showError(String errorMessage) {
        Alert alert = new Alert("Errore", errorMessage, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(alert);
    }

    /**
     * Closes by itself after 2000 ms.
     */
    public final void showInfo(String infoMessage) {
        Alert alert = new Alert("Informazione", infoMessage, null, AlertType.INFO);
        alert.setTimeout(2000);
        this.display.setCurrent(alert);
    }

    /**
     * Avvia il programma visualizzando la schermata principale.
     */
    public void startApp() throws MIDletStateChangeException {
        // Used only for the day-of-month stats check below.
        Date date = null;

        // Resuming only brings back the screen saved by pauseApp. The stores stay open and nothing
        // is reloaded. paused is never cleared, so every later startApp also takes this branch.
        if (this.paused) {
            this.paused = true;
            this.display.setCurrent(pausedDisplayable);
            return;
        }

        this.display = Display.getDisplay(this);
        try {
            // Apro gli Store di JackSMS e li creo se necessario
            this.abookStore = RecordStore.openRecordStore("JackSMS_Abook", true);
            this.accountsStore = RecordStore.openRecordStore("JackSMS_Accounts", true);
            this.servicesStore = RecordStore.openRecordStore("JackSMS_Services", true);
            this.configStore = RecordStore.openRecordStore("JackSMS_Configuration", true);
            this.modelsStore = RecordStore.openRecordStore("JackSMS_Models", true);
            this.statsStore = RecordStore.openRecordStore("JackSMS_Stats", true);

            // Controllo la versione del programma per reimpostare la lista
            // servizi
            String strVersion = getSetting("update");
            if (!strVersion.equals(VERSION)) {
                this.servicesStore.closeRecordStore();
                RecordStore.deleteRecordStore("JackSMS_Services");
                this.servicesStore = RecordStore.openRecordStore("JackSMS_Services", true);
            }

            // Config records are addressed by id, and ids in a fresh store start at 1, so the
            // order of the addRecord calls below fixes the key→id map in storeSetting/getSetting.
            // A full layout has 19 records. Ids 1–8 are username, password, sign, last, account,
            // sent, counter and rcvd. Ids 9–16 are servselect, update, conntype, misc_closeafter,
            // misc_autostart, last_dest, last_op and light. Id 17 is stats-day, and ids 18–19 have
            // no key.
            int countRecords = this.configStore.getNumRecords();
            String s = "";
            if (countRecords < 19) {
                // With fewer than 6 records, all 19 are appended. With 6 to 18 records, only the
                // 11 records from servselect onward are appended.
                if (countRecords < 6) {
                    // Aggiungo i dati username, password, firma, ultimo sms,
                    // ultimo account
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);

                    // Azzero sent e rcvd e imposto il counter a off alla prima
                    // esecuzione
                    s = "0";
                    // sent, counter and rcvd start at "0". sent and rcvd must parse as integers
                    // for incrementSentCount/incrementReceivedCount.
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                    this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                }

                // Aggiungo dati servselect, update, conntype, closeafter,
                // autostart, lastdest, lastop, light
                s = "0";
                // last_dest and last_op also start at "0". The "LastSMS" screen reads that pair as
                // "nothing sent yet".
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);

                // Aggiungo dati stats-day e reserved
                s = "";
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
                this.configStore.addRecord(s.getBytes(), 0, s.getBytes().length);
            }

        } catch (Exception e) {
            this.showError("Errore apertura RMS: " + e.toString());
        }

        new ServiceManager(this, true);

        // Imposto lo schermo e visualizzo la Main
        this.currentScreen = "";
        this.showScreen("Main");

        // "1" is written by the "Varie" config section when automatic start of message reception
        // is ticked.
        if (getSetting("misc_autostart").equals("1")) {
            Runnable aRunnable = new SmsReceiver(this);
            (new Thread(aRunnable)).start();
        }

        // Statistiche SMS
        try {
            // CLDC's Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy", so chars 8–10
            // are the two-digit day. For example, "Tue Mar 04 10:00:00 GMT 2008" gives "04".
            date = new Date();
            String dateTimeStr = date.toString();
            String dateStr = dateTimeStr.substring(8, 10);

            // Only the day of the month is compared. When it differs from stats-day, the stats
            // store is dropped and refilled with one zero counter per account, which makes the
            // counters daily.
            if (!dateStr.equals(getSetting("stats-day"))) {
                try {
                    this.statsStore.closeRecordStore();
                    RecordStore.deleteRecordStore("JackSMS_Stats");
                    this.statsStore = RecordStore.openRecordStore("JackSMS_Stats", true);
                } catch (Exception e) {
                    this.showError(e.toString());
                }

                AccountManager accountManager = new AccountManager(this, true);
                String names[] = accountManager.buildAccountNames(false);

                // addStatsRecord skips names that already have a record, so a repeated name in the
                // list gives only one counter.
                for (int i = 0; i < names.length; i++) {
                    this.addStatsRecord(names[i]);
                }

                this.storeSetting("stats-day", dateStr);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Torna alla schermata opportuna al termine di una schermata secondaria.
     */
    public final void handleNavigation(String screenName) {
        // Screens opened from the main menu hand control back here when they close. Their names
        // must match the strings those screens pass in.
        if (screenName.equals("Abook") || screenName.equals("Accounts") || screenName.equals("Servizi") || screenName.equals("Connect")) {
            this.currentScreen = "Main";
            this.receiverState = -1;
            this.display.setCurrent(this.mainList);
            this.mainList.setCommandListener(this);
        } else {
            if (screenName.equals("Models")) {
                this.currentScreen = "SavedSMS";
                this.savedList.setCommandListener(this);
                this.display.setCurrent(this.savedList);
            } else {
                if (screenName.equals("Compression")) {
                    this.currentScreen = "Send_3"; // Send_3 is the SMS text edit form
                    this.messageBox.setCommandListener(this);
                    this.display.setCurrent(this.messageBox);
                } else {
                    if (screenName.equals("Models_Select")) {
                        this.currentScreen = "Send_3";
                        this.messageBox.setCommandListener(this);
                        this.display.setCurrent(this.messageBox);
                    } else {
                        if (screenName.equals("Models_OK")) {
                            // Directly jump to choice of account
                            this.accountListState = 0;
                            this.showScreen("Send_1");
                        }
                    }
                }
            }
        }
    }

    public void pauseApp() {
        this.paused = true;
        this.pausedDisplayable = display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Gestisce la pressione dei controlli a schermo.
     */
    public void itemStateChanged(Item item) {
        // The favourites ChoiceGroup is MULTIPLE but is made to act as a single choice. The
        // previously ticked entry is cleared, the highest remaining ticked index wins, and only
        // that one is re-ticked. If the user just unticked the only entry, nothing remains and
        // index 0 is ticked.
        if (item == this.favoritesChoice) {
            int size = this.favoritesChoice.size();
            boolean selectedFlags[] = new boolean[size];
            int favoriteNumber = 0;
            this.favoritesChoice.getSelectedFlags(selectedFlags);

            // Clearing the old choice first lets a newly ticked entry win even when it sits below
            // the old one.
            if (this.favoriteIndex != -1) {
                selectedFlags[this.favoriteIndex] = false;
            }

            for (int i = 0; i < size; i++) {
                if (selectedFlags[i]) {
                    favoriteNumber = i;
                }
                selectedFlags[i] = false;
            }

            selectedFlags[favoriteNumber] = true;
            this.favoriteIndex = favoriteNumber;

            // Estraggo l'elemento corrispondente
            String s = this.favoritesChoice.getString(favoriteNumber);
            this.favoritesChoice.setSelectedFlags(selectedFlags);

            // Estraggo il numero dalla stringa preferito
            int index = s.indexOf(' ');
            this.recipientName = s.substring(0, index);
            this.recipientNumber = s.substring(index + 1);
            this.recipientField.setString(s.substring(index + 1));

            // Controllo correttezza destinatario

            if (this.recipientField.getString().equals("")) {
                this.showError("Non hai inserito il destinatario del messaggio.");
            } else {
                // Recipients shorter than 9 characters are rejected, the same rule as the "Scrivi"
                // command. A valid favourite goes straight to the text screen.
                if (this.recipientField.getString().length() >= 9) {
                    this.showScreen("Send_3");
                } else {
                    this.showError("Il destinatario inserito non è valido.");
                }
            }
        } else {
            // Editing the number by hand drops the favourite's name, so the Send_3 title does not
            // show a stale name. It also unticks every favourite.
            if (item == this.recipientField) {
                if (this.favoriteIndex != -1) {
                    this.favoriteIndex = -1;
                    this.recipientName = "";
                    this.recipientNumber = "";

                    int nItems = this.favoritesChoice.size();
                    boolean selectedFlags[] = new boolean[nItems];

                    for (int i = 0; i < nItems; i++) {
                        selectedFlags[i] = false;
                    }

                    this.favoritesChoice.setSelectedFlags(selectedFlags);
                }
            }
        }
    }

    /**
     * Gestisce la pressione del tasto a ogni schermata. Utilizzato principalmente per navigare tra le schermate.
     */
    public void commandAction(Command comando, Displayable displayable) {
        String commandLabel = comando.getLabel();

        if (this.currentScreen.equals("Main")) {
            if (commandLabel.equals("Esci")) {
                this.destroyApp(true);
                this.notifyDestroyed();
            } else {
                // Case numbers follow the order of the entries built for "Main" in showScreen, so
                // reordering that menu means renumbering these cases. The first three entries need
                // both the JackSMS username and password to be non-empty.
                switch (this.mainList.getSelectedIndex()) {
                    case 0:
                        if (this.getSetting("username").equals("") || this.getSetting("password").equals("")) {
                            this.showError("Per poter utilizzare questo software devi registrarti gratuitamente su sms-portal.example\nVai nella sezione Impostazioni e inserisci i tuoi dati.");
                        } else {
                            this.accountListState = -1;
                            this.showScreen("Send_1");
                        }
                        break;
                    case 1:
                        if (this.getSetting("username").equals("") || this.getSetting("password").equals("")) {
                            this.showError("Per poter utilizzare questo software devi registrarti gratuitamente su sms-portal.example\nVai nella sezione Impostazioni e inserisci i tuoi dati.");
                        } else {
                            this.showScreen("SavedSMS");
                        }
                        break;
                    case 2:
                        if (this.getSetting("username").equals("") || this.getSetting("password").equals("")) {
                            this.showError("Per poter utilizzare questo software devi registrarti gratuitamente su sms-portal.example\nVai nella sezione Impostazioni e inserisci i tuoi dati.");
                        } else {
                            this.showScreen("Receiver");
                        }
                        break;
                    case 3:
                        this.showScreen("Abook");
                        break;
                    case 4:
                        this.showScreen("Stats");
                        break;
                    case 5:
                        this.showScreen("Accounts");
                        break;
                    case 6:
                        this.configSection = -1;
                        this.showScreen("Config");
                        break;
                    case 7:
                        this.showScreen("Update");
                        break;
                    case 8:
                        this.showScreen("Info");
                        break;
                }
            }
        }

        if (this.currentScreen.equals("Stats")) {
            if (commandLabel.equals("Indietro")) {
                this.currentScreen = "Main";
                this.mainList.setCommandListener(this);
                this.display.setCurrent(this.mainList);
                return;
            }
        }

        if (this.currentScreen.equals("SavedSMS")) {
            if (commandLabel.equals("Indietro")) {
                this.currentScreen = "Main";
                this.mainList.setCommandListener(this);
                this.display.setCurrent(this.mainList);
                return;
            } else {
                // The command that opened this list from Main also reaches this block in the same
                // commandAction call. showScreen("SavedSMS") clears this flag so that event is
                // swallowed here, and only the next selection opens an entry.
                if (!this.savedListFirstVisit) {
                    this.savedListFirstVisit = true;
                    return;
                }

                String s = this.savedList.getString(this.savedList.getSelectedIndex());

                if (s.equals("Ultimo SMS")) {
                    this.showScreen("LastSMS");
                }

                if (s.equals("Modelli")) {
                    new ModelManager(this).showModelList();
                }

                if (s.equals("SMS Inviati")) {
                }

                if (s.equals("SMS Ricevuti")) {
                }
            }
        }

        if (this.currentScreen.equals("LastSMS")) {
            if (commandLabel.equals("Indietro")) {
                this.currentScreen = "SavedSMS";
                this.savedList.setCommandListener(this);
                this.display.setCurrent(this.savedList);
            }

            // Replays the last SMS. Send_1 and Send_2 are built on the way so that recipientForm
            // and recipientField exist before Send_3 reads them. messageBody is set first so that
            // Send_3 opens pre-filled with the old text.
            if (commandLabel.equals("Avanti")) {
                this.messageBody = this.messageItem.getText();
                String accountDisplayName = this.accountItem.getText();
                this.currentAccount = accountDisplayName;
                this.showScreen("Send_1");

                AccountManager accountManager = new AccountManager(this, true);
                this.maxSmsLength = accountManager.getMaxSmsLengthFor(this.currentAccount);

                this.showScreen("Send_2");
                String destination = this.destinationItem.getText();

                // last_dest is "name number" when a name was known and just the number otherwise.
                // This matches how the "Invia" branch stores it.
                if (destination.indexOf(' ') == -1) {
                    this.recipientName = "";
                    this.recipientNumber = destination;
                    this.recipientField.setString("" + recipientNumber);
                } else {
                    int index = destination.indexOf(' ');
                    this.recipientName = destination.substring(0, index);
                    this.recipientNumber = destination.substring(index + 1);
                    this.recipientField.setString("" + recipientNumber);
                }

                this.showScreen("Send_3");
                return;
            }
        }

        if (this.currentScreen.equals("ServiceSelect")) {
            if (commandLabel.equals("Indietro")) {
                this.currentScreen = "Send_1";
                this.accountList.setCommandListener(this);
                this.display.setCurrent(this.accountList);
                return;
            }

            String s = this.serviceList.getString(this.serviceList.getSelectedIndex());

            // Account display names may carry a "-> " prefix, which is stripped before looking the
            // account up. "-> Mio" becomes "Mio".
            if (s.startsWith("-> ")) {
                s = s.substring(3);
            }

            // maxSmsLength becomes the maximum size of the message TextBox built for Send_3.
            AccountManager accountManager = new AccountManager(this, true);
            this.maxSmsLength = accountManager.getMaxSmsLengthFor(s);
            this.currentAccount = s;
            this.showScreen("Send_2");
        }

        ContactBook contactBook;

        if (this.currentScreen.equals("Send_1")) {
            if (commandLabel.equals("Indietro")) {
                this.currentScreen = "Main";
                this.mainList.setCommandListener(this);
                this.display.setCurrent(this.mainList);
                return;
            }

            // "Avanti" is only added to the account list when a last-used account is stored in
            // "account". It reuses that account without a list choice.
            if (commandLabel.equals("Avanti")) {
                String lastService = this.getSetting("account");

                AccountManager am = new AccountManager(this, true);
                this.maxSmsLength = am.getMaxSmsLengthFor(lastService);
                this.currentAccount = lastService;
                this.showScreen("Send_2");
                return;
            }

            // This runs on the same command event that showScreen("Send_1") was opened from,
            // because the Main block above falls through. A value of -1 swallows that first event
            // and arms the list. Only a later selection, with the value at 0, is treated as
            // picking an account.
            if (this.accountListState == 0) {
                String s = this.accountList.getString(this.accountList.getSelectedIndex());

                // servselect "1" lists every account, so there is no "Altri" entry to test for.
                // With "0" the list is the last account plus "Altri", which opens the full
                // ServiceSelect list.
                if (this.getSetting("servselect").equals("1")) {
                    if (s.startsWith("-> ")) {
                        s = s.substring(3);
                    }

                    AccountManager accountManager = new AccountManager(this, true);
                    this.maxSmsLength = accountManager.getMaxSmsLengthFor(s);
                    this.currentAccount = s;
                    this.showScreen("Send_2");
                } else if (s.equals("Altri")) {
                    this.showScreen("ServiceSelect");
                } else {
                    if (s.startsWith("-> ")) {
                        s = s.substring(3);
                    }

                    AccountManager accountManager = new AccountManager(this, true);
                    this.maxSmsLength = accountManager.getMaxSmsLengthFor(s);
                    this.currentAccount = s;
                    this.showScreen("Send_2");
                }
            } else {
                // Consumes the opening event and arms the list for the next selection.
                this.accountListState = 0;
            }
        } else {
            if (this.currentScreen.equals("Send_2")) {
                if (commandLabel.equals("Indietro")) {
                    AccountManager accountManager = new AccountManager(this, true);
                    int size = accountManager.getRecordCount();

                    // With a single account Send_1 is skipped (see showScreen), so going back from
                    // the recipient form returns to Main.
                    if (size == 1) {
                        this.currentScreen = "Main";
                        this.mainList.setCommandListener(this);
                        this.display.setCurrent(this.mainList);
                    } else {
                        this.currentScreen = "Send_1";
                        this.accountList.setCommandListener(this);
                        this.display.setCurrent(this.accountList);
                    }

                    return;
                }

                if (commandLabel.equals("Rubrica")) {
                    contactBook = new ContactBook(this);
                    contactBook.showSelectList();
                    return;
                }

                if (commandLabel.equals("Scrivi")) {
                    if (this.recipientField.getString().equals("")) {
                        this.showError("Non hai inserito il destinatario del messaggio.");
                        return;
                    }

                    if (this.recipientField.getString().length() < 9) {
                        this.showError("Il destinatario inserito non è valido.");
                        return;
                    }

                    this.showScreen("Send_3");
                    return;
                }
            } else {
                if (this.currentScreen.equals("Send_3")) {
                    // The text is captured on every command so it survives a round trip to the
                    // recipient form and back.
                    this.messageBody = this.messageBox.getString();

                    if (commandLabel.equals("Invia")) {

                        // Cleared so the next new message starts empty. lBody below is read from
                        // the box itself.
                        this.messageBody = "";

                        if (this.messageBox.getString().equals("")) {
                            this.showError("Il corpo del messaggio è vuoto.");
                            return;
                        }

                        // Get info of selcted account record
                        String lAccountName = this.currentAccount;
                        this.storeSetting("account", lAccountName);
                        AccountManager aMgr = new AccountManager(this, true);
                        String lServiceId = aMgr.getServiceIdFor(lAccountName);
                        String lServiceUrl = aMgr.getServiceUrlFor(lAccountName);
                        String lAccountUser = aMgr.getAccountUsername(lAccountName);
                        String lAccountPass = aMgr.getAccountPassword(lAccountName);
                        String lAccountNotes = aMgr.getAccountNotes(lAccountName);

                        // Get message body
                        String lRecipient = this.recipientField.getString();

                        // Line breaks become spaces and the ends are trimmed before sending. The
                        // same text is saved as "last".
                        String lBody = this.messageBox.getString();
                        lBody = lBody.replace('\n', ' ');
                        lBody = lBody.replace('\r', ' ');
                        lBody = lBody.trim();

                        // Memorizza il body in config al posto dell'ultimo sms
                        this.storeSetting("last", lBody);

                        // Memorizza il numero del destinatario (nome e
                        // numero)
                        if (!this.recipientName.equals("")) {
                            // Saved as "name number", so "LastSMS" can split it again at the first
                            // space.
                            this.storeSetting("last_dest", this.recipientName + ' ' + lRecipient);
                        } else {
                            this.storeSetting("last_dest", lRecipient);
                        }

                        // Memorizza l'account utilizzato
                        this.storeSetting("last_op", this.currentAccount);

                        // Credenziali JackSMS
                        String aSignature = this.getSetting("username") + ":" + this.getSetting("password");

                        Thread sender;

                        // conntype "0" is the "HTTP" choice in the config section and "1" is
                        // "Diretta". They pick SmsSender or SmsSender2.
                        if (this.getSetting("conntype").equals("0")) {
                            // Connessione compatibile
                            SmsSender lSmsSender = new SmsSender(this, lServiceUrl, lServiceId, lAccountUser, lAccountPass, lAccountNotes, lRecipient, lBody, aSignature);
                            sender = new Thread(lSmsSender);
                        } else {
                            // Connessione diretta (più economica)
                            SmsSender2 lSmsSender = new SmsSender2(this, lServiceUrl, lServiceId, lAccountUser, lAccountPass, lAccountNotes, lRecipient, lBody, aSignature);
                            sender = new Thread(lSmsSender);
                        }
                        sender.start();

                    } else if (commandLabel.equals("Testo ultimo SMS")) {
                        String last = this.getSetting("last");
                        this.messageBox.setString(last.substring(0, Math.min(last.length(), this.messageBox.getMaxSize())));
                    } else if (commandLabel.equals("Seleziona modello")) {
                        new ModelManager(this, this.messageBox).showSelectList();
                    } else if (commandLabel.equals("Salva come modello")) {
                        String model = this.messageBox.getString();
                        try {
                            this.modelsStore.addRecord(model.getBytes(), 0, model.getBytes().length);
                        } catch (Exception e) {
                            this.showError(e.toString());
                        }
                    } else if (commandLabel.equals("Compressione")) {
                        new CompressionDialog(this, this.messageBox);
                    } else if (commandLabel.equals("Inserisci firma")) {
                        String mBody = this.messageBox.getString() + ' ' + this.getSetting("sign");
                        this.messageBox.setString(mBody.substring(0, Math.min(mBody.length(), this.messageBox.getMaxSize())));
                    }

                    // "Indietro" is tested after the chain above, so it also runs when none of
                    // those labels matched.
                    if (commandLabel.equals("Indietro")) {
                        this.currentScreen = "Send_2";
                        this.recipientForm.setCommandListener(this);
                        this.display.setCurrent(this.recipientForm);
                    }

                    return;
                }

                if (this.currentScreen.equals("Receiver")) {
                    if (commandLabel.equals("Indietro")) {
                        this.receiverState = -1;
                        // Torna al menu principale
                        this.currentScreen = "Main";
                        this.mainList.setCommandListener(this);
                        this.display.setCurrent(this.mainList);
                    } else {
                        // Same pattern as Send_1. The event that opened the Receiver list from
                        // Main arrives first with receiverState -1 and only sets it to 0. Later
                        // selections are then read from the list.
                        if (this.receiverState == 0) {
                            List list = (List) this.display.getCurrent();
                            int selectedIndex = list.getSelectedIndex();

                            if (selectedIndex == 0) {
                                // Avvio il servizio di ricezione chat
                                if (!this.receiverActive) {
                                    SmsReceiver smsReceiver = new SmsReceiver(this);
                                    (new Thread(smsReceiver)).start();
                                }
                            } else {
                                if (selectedIndex == 1) {
                                    // Avvio la ricezione dei messaggi in coda
                                    String usr = this.getSetting("username");
                                    String pwd = this.getSetting("password");
                                    MessageReceiver messageReceiver = new MessageReceiver(this, usr, pwd);
                                    (new Thread(messageReceiver)).start();
                                } else {
                                    if (selectedIndex == 2) {
                                        // Mostro gli ultimi messaggi ricevuti
                                        this.showScreen("ReceivedIM");
                                    } else {
                                        if (selectedIndex == 3) {
                                            // Mostro le informazioni riguardanti
                                            // IM
                                            Alert infoAlert = new Alert("Informazioni", "La ricezione dei messaggi è parte di un nuovo modo per comunicare con JackSMS a costi ridottissimi.\nAbilitandola, permetterai agli altri utenti di inviarti, senza limiti di operatore o quantità, tutti i messaggi che desiderano, pagando soltanto il traffico generato.\nPer maggiori informazioni e per conoscere il tuo numero virtuale visita http://www.sms-portal.example/", null, AlertType.INFO);
                                            infoAlert.setTimeout(Alert.FOREVER);
                                            // The current list is passed as the next screen, so
                                            // the alert returns to it when dismissed.
                                            this.display.setCurrent(infoAlert, this.display.getCurrent());
                                        }
                                    }
                                }
                            }
                        } else {
                            // Swallows the opening event from Main.
                            this.receiverState = 0;
                        }
                    }

                    return;
                }

                if (this.currentScreen.equals("Update")) {
                    if (commandLabel.equals("Indietro")) {
                        this.currentScreen = "Main";
                        this.mainList.setCommandListener(this);
                        this.display.setCurrent(this.mainList);
                    } else {
                        if (commandLabel.equals("Avvia")) {
                            // Run the update
                            Runnable updater = new UpdateChecker(this);
                            Thread thread = new Thread(updater);

                            thread.start();
                        }
                    }
                    return;
                }

                if (this.currentScreen.equals("Config")) {
                    if (this.configSection > 0) {
                        if (commandLabel.equals("Indietro")) {
                            // Riapro lo schermo impostazioni
                            this.configSection = 0;
                            this.showScreen("Config");
                            return;
                        }

                        if (commandLabel.equals("Salva")) {
                            // Scrive le impostazioni sul cellulare
                            // Accesso
                            if (this.configSection == 1) {
                                if (this.storeSetting("username", this.usernameField.getString().replace('\n', ' ').trim()) && this.storeSetting("password", this.passwordField.getString().replace('\n', ' ').trim())) {
                                    this.showInfo("Dati salvati");
                                } else {
                                    this.showError("Impossibile salvare i dati.");
                                }
                            }

                            if (this.configSection == 2) {
                                if (this.storeSetting("sign", this.signField.getString().replace('\n', ' ').trim())) {
                                    this.showInfo("Dati salvati");
                                } else {
                                    this.showError("Impossibile salvare i dati.");
                                }
                            }

                            if (this.configSection == 3) {
                                // A ticked "Contatore" is stored as "1". Send_3 checks for "1" to
                                // start a PollTask.
                                String temp = this.counterChoice.isSelected(0) ? "1" : "0";

                                if (this.storeSetting("counter", temp)) {
                                    this.showInfo("Dati salvati");
                                } else {
                                    this.showError("Impossibile salvare i dati.");
                                }
                            }

                            if (this.configSection == 4) {
                                // Index 0 ("Ultimo usato, Altri") is stored as "0", and "Tutti" is
                                // stored as "1".
                                String temp = this.serviceSelectChoice.isSelected(0) ? "0" : "1";

                                if (this.storeSetting("servselect", temp)) {
                                    this.showInfo("Dati salvati");
                                } else {
                                    this.showError("Impossibile salvare i dati.");
                                }
                            }

                            if (this.configSection == 5) {
                                // Index 0 ("HTTP") is stored as "0", and "Diretta" is stored as
                                // "1".
                                String temp = this.connectionTypeChoice.isSelected(0) ? "0" : "1";

                                if (this.storeSetting("conntype", temp)) {
                                    this.showInfo("Dati salvati");
                                } else {
                                    this.showError("Impossibile salvare i dati.");
                                }
                            }

                            if (this.configSection == 6) {
                                String temp1 = this.closeAfterChoice.isSelected(0) ? "1" : "0";
                                String temp2 = this.autoStartChoice.isSelected(0) ? "1" : "0";
                                String temp3 = this.lightChoice.isSelected(0) ? "1" : "0";

                                // The three flags are written in order, and evaluation stops at
                                // the first failed write.
                                if (this.storeSetting("misc_closeafter", temp1) && this.storeSetting("misc_autostart", temp2) && this.storeSetting("light", temp3)) {
                                    this.showInfo("Dati salvati");
                                } else {
                                    this.showError("Impossibile salvare i dati.");
                                }
                            }

                            // Riapro lo schermo impostazioni
                            this.configSection = 0;
                            this.showScreen("Config");
                        }
                        return;
                    }

                    if (commandLabel.equals("Indietro")) {
                        // Torna al menu principale
                        this.currentScreen = "Main";
                        this.mainList.setCommandListener(this);
                        this.display.setCurrent(this.mainList);
                    } else {
                        // Main's "Impostazioni" sets configSection to -1, so the opening event
                        // lands in the else branch and only sets it to 0. A later selection maps
                        // list index 0–6 to sections 1–7. For example, "Varie" at index 5 gives
                        // section 6.
                        if (this.configSection == 0) {
                            this.configSection = this.configList.getSelectedIndex() + 1;
                            this.showScreen("Config");
                        } else {
                            // Swallows the opening event and arms the section list.
                            this.configSection = 0;
                        }
                        return;
                    }
                }

                if (this.currentScreen.equals("Info")) {
                    if (commandLabel.equals("Indietro")) {
                        // Torna al menu principale
                        this.currentScreen = "Main";
                        this.mainList.setCommandListener(this);
                        this.display.setCurrent(this.mainList);
                    }
                } else if (this.currentScreen.equals("ReceivedIM")) {
                    if (commandLabel.equals("Indietro")) {
                        this.currentScreen = "Main";
                        // The selected list index addresses receivedMessages directly. The list
                        // always has five rows, so the index stays in range.
                        this.receiverState = 1;
                        this.mainList.setCommandListener(this);
                        this.display.setCurrent(this.mainList);
                    } else {
                        List list = (List) this.display.getCurrent();
                        int selectedIndex = list.getSelectedIndex();
                        Alert messageAlert = new Alert("Messaggio", this.receivedMessages[selectedIndex], null, AlertType.INFO);
                        messageAlert.setTimeout(Alert.FOREVER);
                        this.display.setCurrent(messageAlert);
                    }
                }
            }
        }
    }

    /**
     * Restituisce la path della immagine
     */
    public static String iconPath(String icon) {
        // Only these service icon ids have their own image. Every other id falls back to
        // "/srv/x.png".
        if (icon.equals("0") || icon.equals("1") || icon.equals("2") || icon.equals("3") || icon.equals("6") || icon.equals("7") || icon.equals("91") || icon.equals("30") || icon.equals("40")) {
            return "/srv/" + icon + ".png";
        } else {
            return "/srv/x.png";
        }
    }

    /**
     * Visualizza la schermata desiderata.
     */
    public final void showScreen(String targetScreen) {
        this.currentScreen = targetScreen;

        if (targetScreen.equals("Main")) {
            Image tmpImages[] = null;
            String tmpStrings[] = {"Nuovo SMS", "SMS Salvati", "Instant Messenger", "Rubrica", "Statistiche", "Servizi", "Impostazioni", "Update", "Info"};

            try {
                // Creo le icone del menu
                tmpImages = new Image[9];
                tmpImages[0] = Image.createImage("/menu/1.png");
                tmpImages[1] = Image.createImage("/menu/2.png");
                tmpImages[2] = Image.createImage("/menu/3.png");
                tmpImages[3] = Image.createImage("/menu/4.png");
                tmpImages[4] = Image.createImage("/menu/5.png");
                tmpImages[5] = Image.createImage("/menu/6.png");
                tmpImages[6] = Image.createImage("/menu/7.png");
                tmpImages[7] = Image.createImage("/menu/8.png");
                tmpImages[8] = Image.createImage("/menu/9.png");

                // The menu is rebuilt on every call, so the list and its commands are never shared
                // with an earlier instance.
                this.mainList = new List("JackSMS", List.IMPLICIT, tmpStrings, tmpImages);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Aggiungo i pulsanti alla lista
            this.mainList.addCommand(new Command("Esci", Command.EXIT, 1));

            // Aggiungo in ascolto
            this.mainList.setCommandListener(this);
            this.display.setCurrent(this.mainList);
        }

        if (targetScreen.equals("Stats")) {

            this.statsForm = new Form("Statistiche");

            // test giorno stats
            try {
                Date date = new Date();
                String dateTimeStr = date.toString();
                String dateStr = dateTimeStr.substring(8, 10);

                // Same daily reset as in startApp, for when the app stays open across a change of
                // day.
                if (!dateStr.equals(getSetting("stats-day"))) {
                    try {
                        this.statsStore.closeRecordStore();
                        RecordStore.deleteRecordStore("JackSMS_Stats");
                        this.statsStore = RecordStore.openRecordStore("JackSMS_Stats", true);
                    } catch (Exception e) {
                        this.showError(e.toString());
                    }

                    AccountManager accountManager = new AccountManager(this, true);
                    String names[] = accountManager.buildAccountNames(false);

                    for (int i = 0; i < names.length; i++) {
                        addStatsRecord(names[i]);
                    }

                    this.storeSetting("stats-day", dateStr);
                }

                // With null filter and comparator the RMS enumeration order is unspecified, so
                // counters may appear in any order.
                RecordEnumeration records = this.statsStore.enumerateRecords(null, null, false);

                if (this.statsStore.getNumRecords() > 0) {
                    this.statsForm.append(new StringItem("SMS inviati oggi:", "\n\n"));
                } else {
                    this.statsForm.append(new StringItem("Nessun account presente", "\n\n"));
                }
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    String rec = readStatsRecord(id);
                    // Each stats record is "<account name>" + char 1 + "<count>". The count is
                    // everything after the first char 1.
                    String name = rec.substring(0, rec.indexOf('\u0001'));
                    String count = rec.substring(rec.indexOf('\u0001') + 1);

                    this.statsForm.append(new StringItem(name + ": ", "" + count + "\n"));
                }
                this.statsForm.append("\n");
                this.statsForm.append(new StringItem("\nTotale SMS Inviati: ", "" + this.getSetting("sent") + "\n"));
                this.statsForm.append(new StringItem("Totale SMS Ricevuti: ", "" + this.getSetting("rcvd")));
            } catch (Exception e) {
                this.showError(e.toString());
            }

            this.statsForm.addCommand(new Command("Indietro", Command.BACK, 2));
            this.statsForm.setCommandListener(this);
            this.display.setCurrent(this.statsForm);
        }

        if (targetScreen.equals("SavedSMS")) {
            String[] strItems = {"Ultimo SMS", "Modelli",};
            this.savedList = new List("SMS Salvati", List.IMPLICIT, strItems, null);
            this.savedList.addCommand(new Command("Indietro", Command.BACK, 2));

            this.display.setCurrent(this.savedList);
            this.savedListFirstVisit = false;
            this.savedList.setCommandListener(this);
        }

        if (targetScreen.equals("LastSMS")) {
            // Both fields still hold their initial "0", which means no SMS has been sent yet.
            if (this.getSetting("last_op").equals("0") && this.getSetting("last_dest").equals("0")) {
                this.showError("Non hai inviato ancora nessun SMS");
                return;
            }

            this.lastSmsForm = new Form("Ultimo SMS");
            this.accountItem = new StringItem("Account: ", this.getSetting("last_op"));
            this.lastSmsForm.append(this.accountItem);
            this.destinationItem = new StringItem("\nDestinatario: ", this.getSetting("last_dest"));
            this.lastSmsForm.append(this.destinationItem);
            this.messageItem = new StringItem("\n\nMessaggio: ", this.getSetting("last"));
            this.lastSmsForm.append(this.messageItem);
            this.lastSmsForm.addCommand(new Command("Avanti", Command.OK, 3));
            this.lastSmsForm.addCommand(new Command("Indietro", Command.BACK, 3));

            this.lastSmsForm.setCommandListener(this);
            this.display.setCurrent(this.lastSmsForm);
        }

        if (targetScreen.equals("Send_1")) {
            AccountManager accountManager = new AccountManager(this, true);
            String lAccountName = this.getSetting("account");
            int lRecordCount = accountManager.getRecordCount();

            // Main is made current before the alert, so dismissing the error returns to the menu.
            if (lRecordCount == 0) {
                // Torno alla schermata iniziale
                this.currentScreen = "Main";
                this.display.setCurrent(this.mainList);

                // Nessun account presente, avvertiamo l'utente
                this.showError("Per poter inviare un SMS devi prima aver creato almeno un account.\nAccedi al menu Servizi, clicca su Aggiungi, seleziona uno dei servizi in lista e crea un account con cui inviare SMS.\n\nLe descrizioni dei vari servizi sono reperibili sul sito, all'indirizzo www.sms-portal.example");
            } else {
                // With exactly one account, the account list is skipped and the recipient form
                // opens directly.
                if (lRecordCount == 1) {
                    // Dritto alla scelta del destinatario
                    String[] lAccountNames = accountManager.getAccountDisplayNames();
                    String aName = lAccountNames[0].replace('\n', ' ').trim();

                    if (aName.startsWith("-> ")) {
                        aName = aName.substring(3);
                    }

                    // Activate the account
                    this.currentAccount = aName;
                    this.maxSmsLength = accountManager.getMaxSmsLengthFor(aName);

                    // Vado alla schermata Send_2 con l'account selezionato

                    this.showScreen("Send_2");
                } else {
                    // Light mode ("light" = "1") builds the same lists without icons.
                    if (this.getSetting("light").equals("1")) {
                        if (this.getSetting("servselect").equals("0") && !lAccountName.equals("")) {
                            try {
                                if (lAccountName.startsWith("-> ")) {
                                    lAccountName = lAccountName.substring(3);
                                }

                                String strItems[] = {lAccountName, "Altri"};
                                this.accountList = new List("Account", List.IMPLICIT, strItems, null);
                            } catch (Exception e) {
                                this.showError("E: " + e.toString());
                            }
                        } else {
                            String lAccountNames[] = accountManager.getAccountDisplayNames();

                            this.accountList = new List("Seleziona l'account:", List.IMPLICIT, lAccountNames, null);
                        }
                    } else {
                        if (this.getSetting("servselect").equals("0") && !lAccountName.equals("")) {
                            try {
                                if (lAccountName.startsWith("-> ")) {
                                    lAccountName = lAccountName.substring(3);
                                }

                                Image tmpImages[] = new Image[2];
                                tmpImages[0] = Image.createImage(accountManager.getIconPathFor(lAccountName));
                                tmpImages[1] = Image.createImage("/srv/x.png");

                                String strItems[] = {lAccountName, "Altri"};
                                this.accountList = new List("Account", List.IMPLICIT, strItems, tmpImages);
                            } catch (Exception e) {
                                this.showError("E: " + e.toString());
                            }
                        } else {
                            String lAccountNames[] = accountManager.getAccountDisplayNames();
                            Image tmpImages[] = accountManager.getServiceIcons();

                            this.accountList = new List("Seleziona l'account:", List.IMPLICIT, lAccountNames, tmpImages);
                        }
                    }

                    // "Avanti" needs a stored last account to resend through.
                    if (!lAccountName.equals("")) {
                        this.accountList.addCommand(new Command("Avanti", Command.OK, 1));
                    }

                    this.accountList.addCommand(new Command("Indietro", Command.BACK, 2));

                    // Aggiungo i listener
                    this.accountList.setCommandListener(this);
                    this.display.setCurrent(this.accountList);
                }
            }
        }

        if (targetScreen.equals("ServiceSelect")) {
            AccountManager accountManager = new AccountManager(this, true);
            String accountNames[] = accountManager.getAccountDisplayNames();

            if (this.getSetting("light").equals("1")) {
                this.serviceList = new List("Seleziona l'account:", List.IMPLICIT, accountNames, null);
            } else {
                Image tmpImages[] = accountManager.getServiceIcons();
                this.serviceList = new List("Seleziona l'account:", List.IMPLICIT, accountNames, tmpImages);
            }

            this.serviceList.addCommand(new Command("Indietro", Command.BACK, 2));
            this.serviceList.setCommandListener(this);
            this.display.setCurrent(this.serviceList);
        }

        if (targetScreen.equals("Send_2")) {

            // Rebuilt on each visit, so recipient text and favourite ticks start empty.
            // favoriteIndex is reset to match.
            this.recipientForm = new Form("Invia con " + this.currentAccount);
            ContactBook cBook = new ContactBook(this, true);
            int nFavorites = cBook.countFavorites();
            this.recipientField = new TextField("Destinatario:", "", 50, TextField.PHONENUMBER);
            this.recipientForm.append(this.recipientField);

            this.favoriteIndex = -1;

            if (nFavorites > 0) {
                String[] favoriteNames = cBook.getFavorites(nFavorites);
                // MULTIPLE, but itemStateChanged keeps at most one entry ticked.
                this.favoritesChoice = new ChoiceGroup("Preferiti:", ChoiceGroup.MULTIPLE, favoriteNames, null);

                this.recipientForm.append(this.favoritesChoice);
            }

            this.recipientForm.addCommand(new Command("Scrivi", Command.OK, 1));
            this.recipientForm.addCommand(new Command("Rubrica", Command.SCREEN, 2));
            this.recipientForm.addCommand(new Command("Indietro", Command.BACK, 3));
            this.recipientForm.setCommandListener(this);
            this.recipientForm.setItemStateListener(this);
            this.display.setCurrent(this.recipientForm);
        }

        if (targetScreen.equals("Send_3")) {

            this.currentScreen = "Send_3";
            String body = "";

            if (!this.messageBody.equals("")) {
                body = this.messageBody.substring(0, Math.min(this.messageBody.length(), this.maxSmsLength));
            }

            String title = "Testo SMS";

            // The recipient's name goes in the title only while the field still holds the number
            // taken with that name.
            if (!this.recipientName.equals("") && this.recipientNumber.equals(this.recipientField.getString())) {
                title = "Scrivi a: " + this.recipientName;
            }

            // The box's maximum size is maxSmsLength, set from the chosen account.
            this.messageBox = new TextBox(title, body, this.maxSmsLength, TextField.ANY);
            this.messageBox.addCommand(new Command("Invia", Command.OK, 0));
            this.messageBox.addCommand(new Command("Compressione", Command.SCREEN, 1));
            this.messageBox.addCommand(new Command("Testo ultimo SMS", Command.SCREEN, 2));
            this.messageBox.addCommand(new Command("Inserisci firma", Command.SCREEN, 3));
            this.messageBox.addCommand(new Command("Seleziona modello", Command.SCREEN, 4));
            this.messageBox.addCommand(new Command("Salva come modello", Command.SCREEN, 5));
            this.messageBox.addCommand(new Command("Indietro", Command.BACK, 6));
            this.messageBox.setCommandListener(this);

            if (this.getSetting("counter").equals("1")) {
                new Thread(new PollTask(this)).start();
            }

            this.display.setCurrent(this.messageBox);
        }

        if (targetScreen.equals("Receiver")) {
            List receiverList;
            String tmpStrings[] = {"", "Ricevi messaggi in coda", "Ultimi messaggi ricevuti", "Informazioni"};

            if (this.receiverActive == false) {
                tmpStrings[0] = "Attiva ricezione messaggi";
            } else {
                tmpStrings[0] = "Stato ricezione: Attivo";
            }

            receiverList = new List("Instant Messenger", List.IMPLICIT, tmpStrings, null);
            receiverList.addCommand(new Command("Indietro", Command.BACK, 2));
            receiverList.setCommandListener(this);
            this.display.setCurrent(receiverList);
        }

        if (targetScreen.equals("Abook")) {
            this.addressBook = new ContactBook(this);
            this.addressBook.showContacts();
        }

        if (targetScreen.equals("Accounts")) {
            this.accountsScreen = new AccountManager(this);
            this.accountsScreen.showAccountList();
        }

        if (targetScreen.equals("Services")) {
            this.serviceScreen = new ServiceManager(this);
            this.serviceScreen.buildServiceList();
        }

        if (targetScreen.equals("Config")) {
            if (this.configSection <= 0) {
                String tmpStrings[] = {"Accesso", "Firma", "Contatore", "Scelta servizio", "Tipo di connessione", "Varie", "Test connessione"};
                this.configList = new List("Impostazioni", List.IMPLICIT, tmpStrings, null);
                this.configList.addCommand(new Command("Indietro", Command.BACK, 2));
                this.configList.setCommandListener(this);
                this.display.setCurrent(this.configList);
            } else {
                if (this.configSection == 1) {
                    this.configForm = new Form("Accesso");
                    this.usernameField = new TextField("Username:", this.getSetting("username"), 50, TextField.ANY);
                    this.configForm.append(this.usernameField);
                    this.passwordField = new TextField("Password:", this.getSetting("password"), 50, TextField.PASSWORD);
                    this.configForm.append(this.passwordField);
                    this.configForm.append("Per poter utilizzare questo software devi registrarti gratuitamente su sms-portal.example\nDi seguito inserisci i tuoi username e password.\n");
                    this.configForm.addCommand(new Command("Salva", Command.OK, 1));
                    this.configForm.addCommand(new Command("Indietro", Command.BACK, 2));
                    this.configForm.setCommandListener(this);
                    this.display.setCurrent(this.configForm);
                } else {
                    if (this.configSection == 2) {
                        this.configForm = new Form("Firma");
                        this.signField = new TextField("Imposta firma:", this.getSetting("sign"), 100, TextField.ANY);
                        this.configForm.append(this.signField);
                        this.configForm.append("Puoi impostare una frase da aggiungere alla fine di un messaggio.\nPer inserire la firma accedi alle opzioni testo durante la scrittura e seleziona Inserisci firma.\n");
                        this.configForm.addCommand(new Command("Salva", Command.OK, 1));
                        this.configForm.addCommand(new Command("Indietro", Command.BACK, 2));
                        this.configForm.setCommandListener(this);
                        this.display.setCurrent(this.configForm);
                    } else {
                        if (this.configSection == 3) {
                            this.configForm = new Form("Contatore");
                            String tmpStrings[] = {"Contatore"};
                            this.counterChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, tmpStrings, null);
                            this.configForm.append(this.counterChoice);
                            if (this.getSetting("counter").equals("1")) {
                                this.counterChoice.setSelectedIndex(0, true);
                            }
                            this.configForm.append("Puoi abilitare o disabilitare il contatore dei caratteri immessi durante la scrittura del messaggio.\n");
                            this.configForm.addCommand(new Command("Salva", Command.OK, 1));
                            this.configForm.addCommand(new Command("Indietro", Command.BACK, 2));
                            this.configForm.setCommandListener(this);
                            this.display.setCurrent(this.configForm);
                        } else {
                            if (this.configSection == 4) {
                                this.configForm = new Form("Scelta servizio");
                                String tmpStrings[] = {"Ultimo usato, Altri", "Tutti"};
                                this.serviceSelectChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, tmpStrings, null);
                                this.configForm.append(this.serviceSelectChoice);
                                if (this.getSetting("servselect").equals("0")) {
                                    this.serviceSelectChoice.setSelectedIndex(0, true);
                                } else {
                                    this.serviceSelectChoice.setSelectedIndex(1, true);
                                }
                                this.configForm.append("Per velocizzare la scelta di un servizio puoi decidere la modalità con cui essi ti appariranno quando crei un nuovo messaggio.\nSe usi abitualmente un solo servizio, puoi abilitare la prima opizione, se invece cambi servizio abbastanza spesso ti conviene abilitare la seconda.\n");
                                this.configForm.addCommand(new Command("Salva", Command.OK, 1));
                                this.configForm.addCommand(new Command("Indietro", Command.BACK, 2));
                                this.configForm.setCommandListener(this);
                                this.display.setCurrent(this.configForm);
                            } else {
                                if (this.configSection == 5) {
                                    this.configForm = new Form("Tipo di connessione");
                                    String tmpStrings[] = {"HTTP", "Diretta"};
                                    this.connectionTypeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, tmpStrings, null);
                                    this.configForm.append(this.connectionTypeChoice);
                                    if (this.getSetting("conntype").equals("0")) {
                                        this.connectionTypeChoice.setSelectedIndex(0, true);
                                    } else {
                                        this.connectionTypeChoice.setSelectedIndex(1, true);
                                    }
                                    this.configForm.append("Puoi selezionare qui il tipo di connessione da utilizzare.\nSe supportata, è consigliabile usare la connessione diretta perchè consuma una quantità inferiore di dati durante il collegamento ad internet, e quindi è più economica.");
                                    this.configForm.addCommand(new Command("Salva", Command.OK, 1));
                                    this.configForm.addCommand(new Command("Indietro", Command.BACK, 2));
                                    this.configForm.setCommandListener(this);
                                    this.display.setCurrent(this.configForm);
                                } else {
                                    if (this.configSection == 6) {
                                        this.configForm = new Form("Varie");
                                        String tmpStrings1[] = {"Attiva"};
                                        String tmpStrings2[] = {"Chiudi GPRS dopo l'invio"};
                                        String tmpStrings3[] = {"Modalità leggera"};

                                        this.configForm.append(new StringItem("Chiusura GPRS ", "Puoi decidere se chiudere o lasciare attiva la connessione GPRS dopo l'invio."));
                                        this.closeAfterChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, tmpStrings2, null);
                                        this.configForm.append(this.closeAfterChoice);
                                        if (this.getSetting("misc_closeafter").equals("1")) {
                                            this.closeAfterChoice.setSelectedIndex(0, true);
                                        }

                                        this.configForm.append(new StringItem("\nAvvio automatico Ricezione messaggi", " Puoi decidere se avviare automaticamente la Ricezione messaggi quando avvii JackSMS."));
                                        this.autoStartChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, tmpStrings1, null);
                                        this.configForm.append(this.autoStartChoice);
                                        if (this.getSetting("misc_autostart").equals("1")) {
                                            this.autoStartChoice.setSelectedIndex(0, true);
                                        }

                                        this.configForm.append(new StringItem("\nModalità leggera", " Questa modalità permette di migliorare le prestazioni del programma a scapito della grafica, in fatti le icone non verranno visualizzate."));
                                        this.lightChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, tmpStrings3, null);
                                        this.configForm.append(this.lightChoice);
                                        if (this.getSetting("light").equals("1")) {
                                            this.lightChoice.setSelectedIndex(0, true);
                                        }

                                        this.configForm.addCommand(new Command("Salva", Command.OK, 1));
                                        this.configForm.addCommand(new Command("Indietro", Command.BACK, 2));
                                        this.configForm.setCommandListener(this);
                                        this.display.setCurrent(this.configForm);
                                    } else {
                                        if (this.configSection == 7) {
                                            Runnable connectionTester = new ConnectionTester(this);
                                            Thread thread = new Thread(connectionTester);

                                            thread.start();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (targetScreen.equals("Update")) {
            Form updateMsgForm;
            updateMsgForm = new Form("Update");
            updateMsgForm.append(new StringItem("JackSMS Update. ", "Questa funzione ti permette di aggiornare la lista di servizi disponibili per JackSMS.\n\nL'applicazione dovrà effettuare una connessione ad internet, scaricherà la lista dei nuovi servizi e, se non ancora presenti nella tua lista, verranno aggiunti.\nAl termine, verrà visualizzato il report dell'operazione.\n\nSeleziona 'Avvia' per iniziare."));
            updateMsgForm.addCommand(new Command("Avvia", Command.OK, 1));
            updateMsgForm.addCommand(new Command("Indietro", Command.BACK, 2));
            updateMsgForm.setCommandListener(this);
            this.display.setCurrent(updateMsgForm);
        }

        if (targetScreen.equals("Info")) {
            Form infoForm;
            infoForm = new Form("Informazioni");
            infoForm.append(new StringItem("JackSMS Mobile", "\nwww.sms-portal.example\nmobile@sms-portal.example\n\n"));
            infoForm.append(new StringItem("Versione: ", "" + this.VERSION + "\n\n"));
            infoForm.addCommand(new Command("Indietro", Command.BACK, 1));
            infoForm.setCommandListener(this);
            this.display.setCurrent(infoForm);
        }

        if (targetScreen.equals("ReceivedIM")) {
            String tmpStrings[] = {"", "", "", "", ""};
            int tmpMessageLength = 0;

            // receivedMessages is filled from index 0 (see pushReceivedMessage), so the first
            // empty slot ends the used part. Later rows stay "".
            for (int count = 0; count < 5; count++) {
                if (!this.receivedMessages[count].equals("")) {
                    tmpStrings[count] = "#" + (count + 1) + " ";

                    // Preview is "#n " plus the first 15 chars with line breaks as spaces. A
                    // 40-char message shows "#1 " and 15 chars.
                    if (this.receivedMessages[count].length() > 15) {
                        tmpMessageLength = 15;
                    } else {
                        tmpMessageLength = this.receivedMessages[count].length();
                    }

                    tmpStrings[count] = tmpStrings[count] + receivedMessages[count].substring(0, tmpMessageLength).replace('\n', ' ');
                } else {
                    break;
                }
            }

            List receivedList;
            receivedList = new List("Ultimi messaggi ricevuti", List.IMPLICIT, tmpStrings, null);
            receivedList.addCommand(new Command("Indietro", Command.BACK, 1));
            receivedList.setCommandListener(this);
            this.display.setCurrent(receivedList);
        }
    }

    /**
     * Gestisce il risultato generato dal componente rubrica.
     */
    public final void selectRecipient(String recipient) {
        if (!recipient.equals("")) {
            // Keeps what follows the first space. "Anna 3331234567" gives "3331234567". Text with
            // no space gives indexOf -1, so the whole string is kept.
            int index = recipient.indexOf(' ');
            this.recipientField.setString(recipient.substring(index + 1));
            this.recipientName = "";
        }

        this.currentScreen = "Send_2";
        this.recipientForm.setCommandListener(this);
        this.recipientForm.setItemStateListener(this);

        this.display.setCurrent(this.recipientForm);
    }

    /**
     * Sostituisce all'interno di <i>input</i> la stringa <i>search</i> con <i>replacement</i>.
     */
    public static String replaceAll(String input, String search, String replacement) {
        // The whole string is rescanned after each replacement, so a replacement can form a new
        // match. For example, ("aaa", "aa", "a") gives "aa" and then "a". search must be non-empty
        // and must not occur in replacement, otherwise the loop never ends.
        while (input.indexOf(search) > -1) {
            input = input.substring(0, input.indexOf(search)) + replacement + input.substring(input.indexOf(search) + search.length(), input.length());
        }

        return input;
    }

    /**
     * Resets the receiver state and rebuilds Main from scratch.
     */
    public final void reopenMain() {
        this.receiverState = -1;
        this.display = Display.getDisplay(this);
        this.currentScreen = "";
        this.showScreen("Main");
    }

    public final void exitApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    public final String[] getServiceNames() {
        ServiceManager serviceManager = new ServiceManager(this, true);
        return serviceManager.loadServiceNames();
    }

    public final void saveService(String service) {
        try {
            this.servicesStore.addRecord(service.getBytes(), 0, service.getBytes().length);
        } catch (Exception e) {
            this.showError("Errore: " + e.toString());
        }
    }

    /**
     * "sent" must hold a decimal integer, as set up in startApp. The stats counter is keyed by
     * last_op, which "Invia" stores before the sender thread starts.
     */
    public final void incrementSentCount() {
        int nSent = Integer.parseInt(this.getSetting("sent"));
        nSent++;
        this.storeSetting("sent", "" + nSent);

        this.incrementStatsRecord(this.getSetting("last_op"));
    }

    public final void incrementReceivedCount() {
        int nRcvd = Integer.parseInt(this.getSetting("rcvd"));
        nRcvd++;
        this.storeSetting("rcvd", "" + nRcvd);
    }

    /**
     * Maps each setting key to its fixed config record id (see the layout note in startApp). An
     * unknown key writes nothing and returns false.
     */
    public final boolean storeSetting(String key, String value) {
        if (key.equals("username")) {
            return this.setConfigRecord(1, value);
        } else if (key.equals("password")) {
            return this.setConfigRecord(2, value);
        } else if (key.equals("sign")) {
            return this.setConfigRecord(3, value);
        } else if (key.equals("last")) {
            return this.setConfigRecord(4, value);
        } else if (key.equals("account")) {
            return this.setConfigRecord(5, value);
        } else if (key.equals("sent")) {
            return this.setConfigRecord(6, value);
        } else if (key.equals("counter")) {
            return this.setConfigRecord(7, value);
        } else if (key.equals("rcvd")) {
            return this.setConfigRecord(8, value);
        } else if (key.equals("servselect")) {
            return this.setConfigRecord(9, value);
        } else if (key.equals("update")) {
            return this.setConfigRecord(10, value);
        } else if (key.equals("conntype")) {
            return this.setConfigRecord(11, value);
        } else if (key.equals("misc_closeafter")) {
            return this.setConfigRecord(12, value);
        } else if (key.equals("misc_autostart")) {
            return this.setConfigRecord(13, value);
        } else if (key.equals("last_dest")) {
            return this.setConfigRecord(14, value);
        } else if (key.equals("last_op")) {
            return this.setConfigRecord(15, value);
        } else if (key.equals("light")) {
            return this.setConfigRecord(16, value);
        } else if (key.equals("stats-day")) {
            return this.setConfigRecord(17, value);
        }
        // Unknown key.
        return false;
    }

    /**
     * Returns false after showing the error, so callers can report a failed save.
     */
    public final boolean setConfigRecord(int record, String value) {
        try {
            this.configStore.setRecord(record, value.getBytes(), 0, value.getBytes().length);
        } catch (Exception e) {
            this.showError(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Same key→id map as storeSetting. An unknown key gives "".
     */
    public final String getSetting(String key) {
        if (key.equals("username")) {
            return this.getConfigRecord(1);
        } else if (key.equals("password")) {
            return this.getConfigRecord(2);
        } else if (key.equals("sign")) {
            return this.getConfigRecord(3);
        } else if (key.equals("last")) {
            return this.getConfigRecord(4);
        } else if (key.equals("account")) {
            return this.getConfigRecord(5);
        } else if (key.equals("sent")) {
            return this.getConfigRecord(6);
        } else if (key.equals("counter")) {
            return this.getConfigRecord(7);
        } else if (key.equals("rcvd")) {
            return this.getConfigRecord(8);
        } else if (key.equals("servselect")) {
            return this.getConfigRecord(9);
        } else if (key.equals("update")) {
            return this.getConfigRecord(10);
        } else if (key.equals("conntype")) {
            return this.getConfigRecord(11);
        } else if (key.equals("misc_closeafter")) {
            return this.getConfigRecord(12);
        } else if (key.equals("misc_autostart")) {
            return this.getConfigRecord(13);
        } else if (key.equals("last_dest")) {
            return this.getConfigRecord(14);
        } else if (key.equals("last_op")) {
            return this.getConfigRecord(15);
        } else if (key.equals("light")) {
            return this.getConfigRecord(16);
        } else if (key.equals("stats-day")) {
            return this.getConfigRecord(17);
        }
        return "";
    }

    public final String getConfigRecord(int record) {
        // An id past the end of the store reads as "". This lets startApp read "update" before the
        // config records are created.
        try {
            // Check if the configuration record exists

            if (record > this.configStore.getNumRecords()) {
                return "";
            }

            byte[] data = new byte[this.configStore.getRecordSize(record)];
            int dataLength = this.configStore.getRecord(record, data, 0);
            return new String(data, 0, dataLength);
        } catch (Exception e) {
            this.showError(e.toString());
            return "";
        }
    }

    public final void updateTitle() {
        // Shows characters used out of the box maximum, for example "42/160".
        messageBox.setTitle(messageBox.size() + "/" + messageBox.getMaxSize());
    }

    public final String fetchServiceIdList() {
        serviceScreen = new ServiceManager(this);
        return serviceScreen.getServiceIdList();
    }

    /**
     * RMS record ids start at 1, so 0 means no record has this account name. When there are
     * duplicates, the first one enumerated is returned.
     */
    public final int findStatsRecord(String who) {
        try {
            RecordEnumeration records = this.statsStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                String rec = readStatsRecord(id);
                String name = rec.substring(0, rec.indexOf('\u0001'));
                if (name.equals(who)) {
                    return id;
                }
            }
        } catch (Exception e) {
            this.showError(e.toString());
            return 0;
        }
        return 0;
    }

    /**
     * Returns "" and shows the error when the record cannot be read.
     */
    public final String readStatsRecord(int id) {
        try {
            byte[] data = new byte[this.statsStore.getRecordSize(id)];
            int dataLength = this.statsStore.getRecord(id, data, 0);
            return new String(data, 0, dataLength);
        } catch (Exception e) {
            this.showError(e.toString());
            return "";
        }
    }

    public final void addStatsRecord(String who) {
        // A new counter starts at zero. The record for "Mio" is "Mio" + char 1 + "0".
        String rec = who + '\u0001' + 0;

        try {
            int id = this.findStatsRecord(who);
            // Only adds a counter when the account has none, so calling this again is harmless.
            if (id == 0) {
                this.statsStore.addRecord(rec.getBytes(), 0, rec.getBytes().length);
            }
        } catch (Exception e) {
            this.showError(e.toString());
        }
    }

    /**
     * Does nothing when the account has no counter.
     */
    public final void deleteStatsRecord(String who) {
        try {
            int id = this.findStatsRecord(who);
            if (id != 0) {
                this.statsStore.deleteRecord(id);
            }
        } catch (Exception e) {
            this.showError(e.toString());
        }
    }

    /**
     * Parses the count after char 1 and writes it back plus one. "Mio" + char 1 + "4" becomes
     * "Mio" + char 1 + "5". Accounts without a counter are left alone.
     */
    public final void incrementStatsRecord(String who) {
        try {
            int id = this.findStatsRecord(who);
            if (id != 0) {
                String rec = readStatsRecord(id);
                String name = rec.substring(0, rec.indexOf('\u0001'));
                String count = rec.substring(rec.indexOf('\u0001') + 1);
                int nCount = Integer.parseInt(count);
                nCount++;
                rec = name + '\u0001' + nCount;
                this.statsStore.setRecord(id, rec.getBytes(), 0, rec.getBytes().length);
            }
        } catch (Exception e) {
            this.showError(e.toString());
        }
    }

    /**
     * Keeps the five newest messages, newest at index 0. The oldest drops off the end.
     */
    public final void pushReceivedMessage(String message) {
        this.receivedMessages[4] = this.receivedMessages[3];
        this.receivedMessages[3] = this.receivedMessages[2];
        this.receivedMessages[2] = this.receivedMessages[1];
        this.receivedMessages[1] = this.receivedMessages[0];
        this.receivedMessages[0] = message;
    }

    /**
     * Classe che realizza la finestra di compressione del testo.
     */
    static final class CompressionDialog implements CommandListener, ItemStateListener {

        /**
         * Always compressed again from this original, so moving the gauge back down restores
         * earlier text.
         */
        private String originalText;
        private Display display;
        private JackSMS owner;
        private TextBox targetBox;
        private Gauge levelGauge;
        private StringItem resultItem;
        private StringItem counterItem;
        private int maxLength;
        private int currentLength;

        public final void commandAction(Command command, Displayable displayable) {
            String label = command.getLabel();

            // "OK" writes the compressed text into the message box. "OK" and "Indietro" both
            // return to the text screen, and any other command is ignored.
            if (label.equals("OK")) {
                // Get compressed result
                this.targetBox.setString(compress(this.levelGauge.getValue()));
            } else if (!label.equals("Indietro")) {
                return;
            }

            this.owner.handleNavigation("Compression");
        }

        public final void itemStateChanged(Item item) {
            if (item == this.levelGauge) {
                // Previews the result and its length against the box maximum while the gauge
                // moves.
                String compressedText = compress(this.levelGauge.getValue());
                this.resultItem.setText(compressedText);
                this.currentLength = compressedText.length();
                this.counterItem.setText(this.currentLength + "/" + this.maxLength + "\n");
            }
        }

        /**
         * Captures the text and the box maximum once. The gauge then only recomputes from that
         * snapshot, and the form replaces the text box on screen until OK or Indietro.
         */
        public CompressionDialog(JackSMS midlet, TextBox textBox) {
            Form form;
            this.originalText = textBox.getString();
            this.currentLength = this.originalText.length();
            this.owner = midlet;
            this.targetBox = textBox;
            this.maxLength = textBox.getMaxSize();
            this.display = Display.getDisplay(midlet);
            form = new Form("Compressione Testo");

            // Interactive gauge for levels 0–5, starting at 0, where 0 leaves the text unchanged.
            this.levelGauge = new Gauge("Livello", true, 5, 0);
            form.append(this.levelGauge);
            this.resultItem = new StringItem("Risultato:", this.originalText);
            form.append(this.resultItem);
            this.counterItem = new StringItem("Caratteri:", this.currentLength + "/" + this.maxLength);
            form.append(this.counterItem);

            form.addCommand(new Command("OK", Command.OK, 1));
            form.addCommand(new Command("Indietro", Command.BACK, 2));
            form.setItemStateListener(this);
            form.setCommandListener(this);
            this.display.setCurrent(form);
        }

        /**
         * Levels are cumulative, because each block tests "greater than", so level 3 also applies
         * levels 1 and 2. Matching is by plain substring, so words are also shortened inside
         * longer words. For example, level 1 turns "aperto" into "aXto".
         */
        private String compress(int compressionLevel) {
            String compressed = originalText;

            if (compressionLevel > 0) {
                // Livello 1.
                compressed = replaceText(compressed, "piu'", "+");
                compressed = replaceText(compressed, "PIU'", "+");
                compressed = replaceText(compressed, "Piu'", "+");
                compressed = replaceText(compressed, "meno", "-");
                compressed = replaceText(compressed, "MENO", "-");
                compressed = replaceText(compressed, "Meno", "-");
                compressed = replaceText(compressed, "per", "X");
                compressed = replaceText(compressed, "PER", "X");
                compressed = replaceText(compressed, "Per", "X");
                compressed = replaceText(compressed, "uno", "1");
                compressed = replaceText(compressed, "UNO", "1");
                compressed = replaceText(compressed, "Uno", "1");
                compressed = replaceText(compressed, "una ", "1");
                compressed = replaceText(compressed, "UNA ", "1");
                compressed = replaceText(compressed, "Una ", "1");
                compressed = replaceText(compressed, "un ", "1");
                compressed = replaceText(compressed, "UN ", "1");
                compressed = replaceText(compressed, "Un ", "1");
                compressed = replaceText(compressed, "sei", "6");
                compressed = replaceText(compressed, "SEI", "6");
                compressed = replaceText(compressed, "Sei", "6");
                // replaceAll rescans after each change, so any run of spaces collapses to one.
                compressed = replaceText(compressed, "  ", " ");
                compressed = replaceText(compressed, "...", "..");
                compressed = replaceText(compressed, "....", "..");
                // Drops the space after punctuation and around the symbols produced above. "a + b"
                // becomes "a+b".
                compressed = replaceText(compressed, ", ", ",");
                compressed = replaceText(compressed, ". ", ".");
                compressed = replaceText(compressed, "; ", ";");
                compressed = replaceText(compressed, ": ", ":");
                compressed = replaceText(compressed, "! ", "!");
                compressed = replaceText(compressed, "? ", "?");
                compressed = replaceText(compressed, "+ ", "+");
                compressed = replaceText(compressed, " +", "+");
                compressed = replaceText(compressed, "- ", "-");
                compressed = replaceText(compressed, " -", "-");
                compressed = replaceText(compressed, "X ", "X");
                compressed = replaceText(compressed, " X", "X");
                compressed = replaceText(compressed, "1 ", "1");
                compressed = replaceText(compressed, " 1", "1");
                compressed = replaceText(compressed, "6 ", "6");
                compressed = replaceText(compressed, " 6", "6");
            }

            if (compressionLevel > 1) {
                // Livello 2.
                compressed = replaceText(compressed, "ch", "k");
                compressed = replaceText(compressed, "CH", "K");
                compressed = replaceText(compressed, "Ch", "K");
                compressed = replaceText(compressed, "comunque", "cmq");
                compressed = replaceText(compressed, "COMUNQUE", "CMQ");
                compressed = replaceText(compressed, "Comunque", "Cmq");
                compressed = replaceText(compressed, "non", "nn");
                compressed = replaceText(compressed, "NON", "NN");
                compressed = replaceText(compressed, "Non", "Nn");
                compressed = replaceText(compressed, "dove", "dv");
                compressed = replaceText(compressed, "DOVE", "DV");
                compressed = replaceText(compressed, "Dove", "Dv");
                compressed = replaceText(compressed, "questo", "qs");
                compressed = replaceText(compressed, "QUESTO", "QS");
                compressed = replaceText(compressed, "Questo", "Qs");
                compressed = replaceText(compressed, "questa", "qs");
                compressed = replaceText(compressed, "QUESTA", "QS");
                compressed = replaceText(compressed, "Questa", "Qs");
                compressed = replaceText(compressed, "quest", "qs");
                compressed = replaceText(compressed, "QUEST", "QS");
                compressed = replaceText(compressed, "Quest", "Qs");
                compressed = replaceText(compressed, "quello", "ql");
                compressed = replaceText(compressed, "QUELLO", "QL");
                compressed = replaceText(compressed, "Quello", "Ql");
                compressed = replaceText(compressed, "quella", "ql");
                compressed = replaceText(compressed, "QUELLA", "QL");
                compressed = replaceText(compressed, "Quella", "Ql");
                compressed = replaceText(compressed, "quel", "ql");
                compressed = replaceText(compressed, "QUEL", "QL");
                compressed = replaceText(compressed, "Quel", "Ql");
                compressed = replaceText(compressed, "quando", "qnd");
                compressed = replaceText(compressed, "QUANDO", "QND");
                compressed = replaceText(compressed, "Quando", "Qnd");
                compressed = replaceText(compressed, "due", "2");
                compressed = replaceText(compressed, "DUE", "2");
                compressed = replaceText(compressed, "Due", "2");
                compressed = replaceText(compressed, "tre", "3");
                compressed = replaceText(compressed, "TRE", "3");
                compressed = replaceText(compressed, "Tre", "3");
                compressed = replaceText(compressed, "quattro", "4");
                compressed = replaceText(compressed, "QUATTRO", "4");
                compressed = replaceText(compressed, "Quattro", "4");
                compressed = replaceText(compressed, "cinque", "5");
                compressed = replaceText(compressed, "CINQUE", "5");
                compressed = replaceText(compressed, "Cinque", "5");
                compressed = replaceText(compressed, "sette", "7");
                compressed = replaceText(compressed, "SETTE", "7");
                compressed = replaceText(compressed, "Sette", "7");
                compressed = replaceText(compressed, "otto", "8");
                compressed = replaceText(compressed, "OTTO", "8");
                compressed = replaceText(compressed, "Otto", "8");
                compressed = replaceText(compressed, "nove", "9");
                compressed = replaceText(compressed, "NOVE", "9");
                compressed = replaceText(compressed, "Nove", "9");
                compressed = replaceText(compressed, "venti", "20");
                compressed = replaceText(compressed, "VENTI", "20");
                compressed = replaceText(compressed, "Venti", "20");
                compressed = replaceText(compressed, "zero", "0");
                compressed = replaceText(compressed, "ZERO", "0");
                compressed = replaceText(compressed, "Zero", "0");
            }

            // Level 3 splits on single spaces, capitalises each word, lowercases the rest and
            // joins with no space, so "ciao a tutti" becomes "CiaoATutti". Level 1 has already
            // collapsed double spaces; the empty word left by a space at either end is skipped.
            if (compressionLevel > 2) {
                // Livello 3.
                String temp = "";
                String[] tempWords = splitOn(" ", compressed);

                for (int i = 0; i < tempWords.length; i++) {
                    if (tempWords[i].length() > 1) {
                        temp = temp + tempWords[i].substring(0, 1).toUpperCase() + tempWords[i].substring(1).toLowerCase();
                    } else if (tempWords[i].length() == 1) {
                        temp = temp + tempWords[i].substring(0, 1).toUpperCase();
                    }
                }

                compressed = temp;
            }

            // Runs on the CamelCase text from level 3, hence the capitalised variants.
            if (compressionLevel > 3) {
                // Livello 4.
                compressed = replaceText(compressed, "bi", "b");
                compressed = replaceText(compressed, "Bi", "B");
                compressed = replaceText(compressed, "ci", "c");
                compressed = replaceText(compressed, "Ci", "C");
                compressed = replaceText(compressed, "di", "d");
                compressed = replaceText(compressed, "Di", "D");
                compressed = replaceText(compressed, "gi", "g");
                compressed = replaceText(compressed, "Gi", "G");
                compressed = replaceText(compressed, "pi", "p");
                compressed = replaceText(compressed, "Pi", "P");
                compressed = replaceText(compressed, "qu", "q");
                compressed = replaceText(compressed, "Qu", "Q");
                compressed = replaceText(compressed, "ti", "t");
                compressed = replaceText(compressed, "Ti", "T");
                compressed = replaceText(compressed, "vi", "v");
                compressed = replaceText(compressed, "Vi", "V");
                compressed = replaceText(compressed, "effe", "f");
                compressed = replaceText(compressed, "Effe", "F");
                compressed = replaceText(compressed, "acca", "h");
                compressed = replaceText(compressed, "Acca", "H");
                compressed = replaceText(compressed, "elle", "l");
                compressed = replaceText(compressed, "Elle", "L");
                compressed = replaceText(compressed, "emme", "m");
                compressed = replaceText(compressed, "Emme", "M");
                compressed = replaceText(compressed, "enne", "n");
                compressed = replaceText(compressed, "Enne", "N");
                compressed = replaceText(compressed, "erre", "r");
                compressed = replaceText(compressed, "Erre", "R");
                compressed = replaceText(compressed, "esse", "s");
                compressed = replaceText(compressed, "zeta", "z");
                compressed = replaceText(compressed, "Zeta", "Z");
            }

            // Only lowercase vowels are removed, so the capitals from level 3 still mark word
            // starts. With levels 4 and 5, "CiaoATutti" becomes "CATtt".
            if (compressionLevel > 4) {
                // Livello 5.
                compressed = replaceText(compressed, "a", "");
                compressed = replaceText(compressed, "e", "");
                compressed = replaceText(compressed, "i", "");
                compressed = replaceText(compressed, "o", "");
                compressed = replaceText(compressed, "u", "");
            }

            return compressed;
        }

        private String replaceText(String input, String search, String replacement) {
            return JackSMS.replaceAll(input, search, replacement);
        }

        // util
        private static String[] splitOn(String splitBy, String baseString) {
            // Splits on every occurrence of splitBy, including the last piece. Empty input gives an
            // empty array.
            Vector vector;
            int indexNext, indexCurrent;

            vector = new Vector();
            indexNext = 0;
            indexCurrent = 0;
            String textString = baseString;
            while (true) {
                // An empty piece is kept between two adjacent separators.
                if (textString.indexOf(splitBy, indexNext) != -1) {
                    indexCurrent = textString.indexOf(splitBy, indexNext);
                    vector.addElement(textString.substring(indexNext, indexCurrent));
                    indexNext = indexCurrent + splitBy.length();
                } else {
                    break;
                }
            }

            // Add the rest
            vector.addElement(textString.substring(indexNext, baseString.length()));

            // Empty pieces, as at either end of " a ", are returned as they are.
            if (baseString.length() == 0) {
                return new String[0];
            } else {
                String[] resultArray = new String[vector.size()];
                vector.copyInto(resultArray);

                return resultArray;
            }
        }
    }
}
