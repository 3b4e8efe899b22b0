/*
 * Manages text templates stored as byte records in the app's model RecordStore. It lists, adds,
 * edits and deletes them, and hands a chosen one either to the app as the message body or into a
 * TextBox. One CommandListener serves every list and form built here, so screenState records which
 * screen is showing and picks the branch in commandAction. The main list cuts texts of 25 or more
 * chars to 25 plus "...", and findRecordId maps such a label back to a record by prefix; Cancella,
 * Modifica and Usa all go through it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Costruttore di liste di messaggi memorizzabili in un RecordStore

final class ModelManager implements CommandListener {

    private Display display;
    private TextBox textBox;
    private TextField modelField;
    private RecordStore store;
    /**
     * Holds ListSelect, ListMain, Add or Modify, and commandAction compares it with these exact
     * strings; the initial empty value matches none, so commands do nothing until a show method
     * sets it.
     */
    private String screenState = "";
    /**
     * It is the full stored text, not the list label, so the Modify save can find the record by
     * exact match.
     */
    private String originalText = ""; // Testo del modello in modifica
    private Form addForm;
    /**
     * Rebuilt on every show call; Indietro from Add or Modify goes back to it without reloading
     * the store.
     */
    public List modelList;
    public JackSMS app;

    public ModelManager(JackSMS app) {
        this.store = app.modelsStore;
        this.app = app;
        this.display = Display.getDisplay(this.app);
    }

    /**
     * Only this constructor sets textBox, which the ListSelect branch of commandAction writes
     * into, so that path needs it.
     */
    public ModelManager(JackSMS app, TextBox textBox) {
        this.textBox = textBox;
        this.store = app.modelsStore;
        this.app = app;
        this.display = Display.getDisplay(this.app);
    }

    /**
     * An Alert passed to setCurrent returns by itself to the screen that was current before it, so
     * callers keep their screen.
     */
    private void showError(String error) {
        Alert a = new Alert("Errore", error, null, AlertType.ERROR);
        display.setCurrent(a);
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        String text;
        if (this.screenState.equals("ListSelect")) { // Schermata di selezione da SMS
            if (label.equals("Indietro")) {
                app.handleNavigation("Models_Select"); // Ripristina la schermata di invio SMS
            } else {
                // Stai selezionando un nuovo messaggio da inviare
                String msg = ((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex());
                // Keeps at most getMaxSize() - 1 chars: with a max of 160, a 200-char template
                // copies chars 0 to 158, while a 50-char template makes substring throw and is
                // used whole.
                try {
                    text = msg.substring(0, this.textBox.getMaxSize() - 1); // Se troppo lungo, taglialo
                } catch (IndexOutOfBoundsException e) {
                    text = msg;
                }
                textBox.setString(text);
                app.handleNavigation("Models_Select");
            }
        }
        if (this.screenState.equals("ListMain")) { // Schermata principale di gestione modelli di testo
            if (label.equals("Aggiungi")) {
                showAddForm();
                return;
            } else if (label.equals("Indietro")) {
                app.handleNavigation("Models");
                return;
            } else if (label.equals("Cancella")) {
                // The label may be the 28-char cut form; findRecordId resolves it to the first
                // record sharing its 25-char prefix.
                deleteRecord(findRecordId(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex())));
                showModelList(); // Aggiorna la lista
                return;
            } else if (label.equals("Modifica")) {
                originalText = readRecord(findRecordId(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex()))); // cerca il record dal testo, anche se troncato
                showAddForm();
                modelField.setString(originalText);
                // Set after showAddForm, which sets Add, so Salva updates the existing record
                // instead of adding a new one.
                this.screenState = "Modify";
                return;
            }
            // Usa il modello selezionato come testo del messaggio
            String msg = ((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex());
            // Reached for Usa and for the list's implicit select command, whose label matches none
            // of the checks above; readRecord returns the full text behind a possibly cut label.
            String result = readRecord(findRecordId(msg));
            this.app.messageBody = result; // Imposta il messaggio da porre nel corpo del messaggio
            this.app.handleNavigation("Models_OK");
        } else if (this.screenState.equals("Add")) { // Schermata di inserimento di un modello
            if (label.equals("Salva")) {
                saveNewRecord();
                // Rebuilding the list also puts the state back to ListMain.
                showModelList(); // Aggiorna la lista
            } else if (label.equals("Indietro")) {
                this.screenState = "ListMain";
                modelList.setCommandListener(this);
                display.setCurrent(modelList);
            }
        } else if (this.screenState.equals("Modify")) { // Schermata di modifica di un modello
            if (label.equals("Salva")) {
                // originalText is the full stored text, so this is an exact match; with duplicate
                // texts the first one the enumeration yields is changed.
                updateRecord(findRecordId(this.originalText), this.modelField.getString());
                showModelList();
                return;
            } else if (label.equals("Indietro")) {
                this.screenState = "ListMain";
                modelList.setCommandListener(this);
                display.setCurrent(modelList);
            }

        }
    }

    public void showModelList() { // Mostra la lista dei modelli con i comandi di gestione
        this.screenState = "ListMain";
        this.modelList = null;
        try {
            if (this.store.getNumRecords() > 0) {
                // The array is sized to the record count and the enumeration yields each record
                // once, so idx stays in range.
                String[] records = new String[store.getNumRecords()];
                RecordComparator comparator = new RecordStringComparator();
                // A null filter keeps all records, the comparator sorts them in string order, and
                // false gives a snapshot that does not track later changes.
                RecordEnumeration re = store.enumerateRecords(null, comparator, false);

                int idx = 0;

                while (re.hasNextElement()) {
                    String rec = new String(re.nextRecord());
                    // A text of exactly 25 chars is also cut: it becomes a 28-char label, the
                    // length findRecordId checks for.
                    if (rec.length() >= 25) {
                        rec = rec.substring(0, 25) + "...";
                    }
                    records[idx++] = rec;
                }

                this.modelList = new List("Modelli", Choice.IMPLICIT, records, null);

                modelList.addCommand(new Command("Usa", Command.SCREEN, 1));

                modelList.addCommand(new Command("Modifica", Command.SCREEN, 4));
                modelList.addCommand(new Command("Cancella", Command.SCREEN, 5));
            } else {
                // An empty store gets no Usa, Modifica or Cancella, so only Aggiungi and Indietro
                // are offered.
                modelList = new List("Modelli", Choice.IMPLICIT);
            }
            modelList.addCommand(new Command("Aggiungi", Command.SCREEN, 3));
            modelList.addCommand(new Command("Indietro", Command.BACK, 2));
            modelList.setCommandListener(this);
            this.display.setCurrent(this.modelList);
        } catch (Exception e) {
            showError(e.toString());
        }
    }

    public void showSelectList() { // Inserisci messaggio dalla lista
        // Compone una lista con solo i comandi Usa e Indietro
        this.screenState = "ListSelect";
        this.modelList = null;
        try {
            if (this.store.getNumRecords() > 0) {
                String[] records = new String[this.store.getNumRecords()];
                RecordComparator comparator = new RecordStringComparator();
                RecordEnumeration re = this.store.enumerateRecords(null, comparator, false);
                int idx = 0;

                while (re.hasNextElement()) {
                    // Unlike the main list, texts are shown whole here, so the ListSelect branch
                    // copies the label directly without a store lookup.
                    String rec = new String(re.nextRecord());
                    records[idx++] = rec;
                }

                modelList = new List("Modelli", Choice.IMPLICIT, records, null);
                modelList.addCommand(new Command("Usa", Command.OK, 1));
            } else {
                modelList = new List("Modelli", Choice.IMPLICIT);
            }

            modelList.addCommand(new Command("Indietro", Command.BACK, 2));
            display.setCurrent(modelList);
            modelList.setCommandListener(this);

        } catch (Exception e) {
            showError(e.toString());
        }
    }

    private void showAddForm() {
        this.screenState = "Add";
        addForm = new Form("Aggiungi modello");
        // The 160-char limit bounds every text saved or edited through this form.
        addForm.append(modelField = new TextField("Testo:", "", 160, TextField.ANY));
        addForm.addCommand(new Command("Indietro", Command.BACK, 2));
        addForm.addCommand(new Command("Salva", Command.OK, 1));
        addForm.setCommandListener(this);
        display.setCurrent(addForm);
    }

    private void saveNewRecord() {
        String record = modelField.getString();
        try {
            // getBytes uses the platform default encoding, matching the new String(bytes) used
            // when reading back.
            store.addRecord(record.getBytes(), 0, record.getBytes().length);
        } catch (Exception e) {
            showError(e.toString());
        }
    }

    private void updateRecord(int recordId, String text) {
        try {
            store.setRecord(recordId, text.getBytes(), 0, text.getBytes().length);
        } catch (Exception e) {
            showError(e.toString());
        }
    }

    private void deleteRecord(int recordId) {
        try {
            store.deleteRecord(recordId);
        } catch (Exception e) {
            showError(e.toString());
        }
    }

    private int findRecordId(String text) {
        // Only a 28-char label ending in "..." counts as cut, which is the 25 + 3 form built by
        // showModelList.
        boolean cut = text.endsWith("...") && text.length() == 28;
        if (cut) {
            // Modello troncato -> Cerca il messaggio con i primi 25 caratteri uguali
            text = text.substring(0, 25);
        }
        try {
            // No comparator here, so the first match is taken in the store's own order, not the
            // sorted list order.
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                if (cut ? readRecord(id).startsWith(text) : readRecord(id).equals(text)) //cercalo scorrendo
                {
                    return id;
                }
            }

        } catch (Exception e) {
            showError(e.toString());
        }
        // Returns 0 when nothing matches or the scan fails; RecordStore ids start at 1, so the
        // caller's store call then throws and shows its own alert.
        return 0;
    }

    private String readRecord(int recordId) {
        try {
            // The buffer is sized to the record so getRecord fills it in one call; on error an
            // alert is shown and an empty string returned.
            byte[] bytes = new byte[store.getRecordSize(recordId)];
            int read = store.getRecord(recordId, bytes, 0);
            return new String(bytes, 0, read);
        } catch (Exception e) {
            showError(e.toString());
        }
        return "";
    }
}
