import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class AccountManager implements CommandListener {

    private Display display;
    private RecordStore recordStore;
    public JackSMS midlet;
    private String mode;
    private String serviceName;
    private String originalName;
    private StringItem serviceItem;
    private StringItem infoItem;
    private TextField nameField;
    private TextField field1;
    private TextField field2;
    private TextField infoField;
    private List listScreen;
    private List serviceList;
    private Form form;
    private ServiceManager serviceCatalog;
    private int recordId;

    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (mode.equals("List")) { // lista account
            if (label.equals("Cancella")) {
                this.deleteAccountNamed(((List)this.display.getCurrent()).getString(((List)this.display.getCurrent()).getSelectedIndex()));
                refreshList("");
            } else if (label.equals("Modifica")) {
                this.showModifyForm(this.findRecordIdByName(((List)this.display.getCurrent()).getString(((List)this.display.getCurrent()).getSelectedIndex())));
            } else if (label.equals("Indietro")) {
                this.midlet.handleNavigation("Accounts");
            } else if (label.equals("Aggiungi")) {
                this.showAddServiceList();
            } else if (label.equals("Lista servizi")) {
                this.midlet.showScreen("Services");
            } else { // tasto centrale premuto ("Select")
                this.showModifyForm(this.findRecordIdByName(
                        ((List)this.display.getCurrent()).getString(
                        ((List)this.display.getCurrent()).getSelectedIndex())));
            }
        } else if (mode.equals("Add_1")) { // aggiunta account lista 1
            if (!label.equals("Indietro")) {
                serviceName = ((List)this.display.getCurrent()).getString(((List)this.display.getCurrent()).getSelectedIndex());
                this.startAddAccount();
            } else {
                mode = "List";
                this.display.setCurrent(listScreen);
            }
        } else if (mode.equals("Add_2")) { // aggiunta account form
            if (!label.equals("Indietro")) {
                if (label.equals("Salva")) {

                    if (this.saveNewAccount()) {
                        this.showAccountList();
                    }
                }
            } else {
                mode = "Add_1";
                this.display.setCurrent(serviceList);
            }
        } else if (mode.equals("Modify")) { // modifica account
            if (label.equals("Salva")) {

                if (this.saveEditedAccount()) {
                    this.refreshList("");
                }
            } else if (label.equals("Indietro")) {
                mode = "List";
                this.display.setCurrent(listScreen);
            }
        }
    }

    private void showError(String message) {
        Alert alertError = new Alert("Errore", message, null, AlertType.ERROR);
        display.setCurrent(alertError);
    }

    public AccountManager(JackSMS s, boolean sms_catalog_only) {
        this.midlet = s;
        this.recordStore = this.midlet.accountsStore;
        this.serviceCatalog = new ServiceManager(s, true);
        this.display = Display.getDisplay(this.midlet);
    }

    public final boolean hasAccountNamed(String n) {
        try {
            AccountRecord account;
            if (this.recordStore.getNumRecords() > 0) {
                RecordEnumeration accountsRecordEnum = this.recordStore.enumerateRecords(null, null, false);
                while (true) {
                    if (!accountsRecordEnum.hasNextElement()) {
                        break;
                    }
                    account = new AccountRecord(this, new String(accountsRecordEnum.nextRecord()));
                    if (account.getServiceName().replace('\n', ' ').trim().equals(n)) {
                        return true;
                    }
                }
            }
        } catch (Exception exception) {
            this.showError(exception.toString());
        }
        return false;
    }

    public AccountManager(JackSMS midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        this.mode = "";
        this.recordStore = this.midlet.accountsStore;
        this.serviceCatalog = new ServiceManager(this.midlet, true);
    }

    private void showAddServiceList() {
        this.mode = "Add_1";
        String[] serviceNames = this.serviceCatalog.loadServiceNames();
        Image[] serviceIcons = this.serviceCatalog.loadServiceImages();
        this.serviceList = new List("Seleziona servizio", List.IMPLICIT, serviceNames, serviceIcons);
        this.serviceList.addCommand(new Command("Seleziona", Command.OK, 0));
        this.serviceList.addCommand(new Command("Indietro", Command.BACK, 2));
        this.serviceList.setCommandListener(this);
        this.display.setCurrent(serviceList);
    }

    private void startAddAccount() {
        this.mode = "Add_2";
        this.showFormFor("add");
    }

    private String iconPath(String s) {
        return JackSMS.iconPath(s);
    }

    private void refreshList(String s) {
        this.mode = s;
        this.showAccountList();
    }

    public final void showAccountList() {
        mode = "List";
        try {
            AccountRecord account;
            if (this.recordStore.getNumRecords() > 0) {
                this.listScreen = new List("Servizi d'invio", List.IMPLICIT);
                this.display.setCurrent(this.listScreen);
                RecordEnumeration accounts = this.recordStore.enumerateRecords(null, null, false);
                if (this.midlet.getSetting("light").equals("1")) {
                    while (accounts.hasNextElement()) {
                        account = new AccountRecord(this, new String(accounts.nextRecord()));
                        this.listScreen.append(account.getAccountName(), null);
                    }
                } else {
                    while (accounts.hasNextElement()) {
                        account = new AccountRecord(this, new String(accounts.nextRecord()));
                        this.listScreen.append(account.getAccountName(),
                                Image.createImage(this.serviceCatalog.getIconPath(account.getServiceName())));
                    }
                }
                accounts.destroy();
                this.listScreen.addCommand(new Command("Modifica", Command.SCREEN, 1));
                this.listScreen.addCommand(new Command("Cancella", Command.SCREEN, 2));
            } else {
                this.listScreen = new List("Servizi d'invio", List.IMPLICIT);
                this.display.setCurrent(this.listScreen);
            }
            this.listScreen.addCommand(new Command("Aggiungi", Command.OK, 0));
            this.listScreen.addCommand(new Command("Indietro", Command.BACK, 3));
            this.listScreen.addCommand(new Command("Lista servizi", Command.OK, 4));
            this.listScreen.setCommandListener(this);
        } catch (Exception exception) {
            this.showError(exception.toString());
        }
    }

    private boolean saveNewAccount() {
        this.trimInputFields();
        if (!this.findRecordData(this.nameField.getString().replace('|', '_')).equals("")) {
            this.showError("Il Nome account inserito è già in uso.\nScegline un altro.");
            return false;
        } else if (this.nameField.getString().replace('|', '_').equals("")) {
            this.showError("Il campo Nome account è vuoto.");
            return false;
        } else if (this.field1.getString().replace('|', '_').equals("") && !this.field1.getLabel().equals("nessuno")) {
            this.showError("Il campo " + this.serviceCatalog.getData1(this.serviceItem.getText()) + "");
            return false;
        } else if (this.field2.getString().replace('|', '_').equals("") && !this.field2.getLabel().equals("nessuno")) {
            this.showError("Il campo " + this.serviceCatalog.getData2(this.serviceItem.getText()) + "");
            return false;
        }
        String data1 = this.field1.getString().equals("") ? "" : this.field1.getString();
        String data2 = this.field2.getString().equals("") ? "" : this.field2.getString();
        String data3 = this.infoField.getString().equals("") ? "" : this.infoField.getString();
        String accountData = this.nameField.getString() + '\u0001' + this.serviceItem.getText() + '\u0001' + data1 + '\u0001' + data2 + '\u0001' + data3;

        try {
            this.recordStore.addRecord(accountData.getBytes(), 0, accountData.getBytes().length);
            this.midlet.addStatsRecord(this.nameField.getString());
            return true;
        } catch (Exception exception) {
            this.showError(exception.toString());
            return false;
        }
    }

    private void trimInputFields() {
        this.nameField.setString(this.nameField.getString().replace('\n', ' ').replace('\r', ' ').trim());
        this.field1.setString(this.field1.getString().replace('\n', ' ').replace('\r', ' ').trim());
        this.field2.setString(this.field2.getString().replace('\n', ' ').replace('\r', ' ').trim());
    }

    public final int getRecordCount() {
        try {
            return this.recordStore.getNumRecords();
        } catch (Exception exception) {
            this.showError("" + exception.toString());
            return 0;
        }
    }

    private String findRecordData(String n) {
        int id = this.findRecordIdByName(n);
        return id == 0 ? "" : this.readRecordText(id);
    }

    public final String getIconPathFor(String s) {
        String recordData = this.findRecordData(s);
        if (recordData.equals("")) {
            return this.iconPath("-1");
        }
        AccountRecord accountRecord = new AccountRecord(this, recordData);
        return this.serviceCatalog.getIconPath(accountRecord.getServiceName());
    }

    public final int getMaxSmsLengthFor(String s) {
        String recordData = this.findRecordData(s);
        if (recordData.equals("")) {
            return 0;
        }
        AccountRecord record = new AccountRecord(this, recordData);
        return this.serviceCatalog.getMaxSmsLength(record.getServiceName());
    }

    public final String getServiceIdFor(String s) {
        String recordData = this.findRecordData(s);
        if (recordData.equals("")) {
            return "-1";
        }
        AccountRecord accountRecord = new AccountRecord(this, recordData);
        return this.serviceCatalog.getServiceId(accountRecord.getServiceName());
    }

    public final String getAccountUsername(String s) {
        String recordData = this.findRecordData(s);
        if (recordData.equals("")) {
            return "";
        }
        AccountRecord accountRecord = new AccountRecord(this, recordData);
        return accountRecord.getUsername();
    }

    public final String getServiceUrlFor(String s) {
        String recordData = this.findRecordData(s);
        if (recordData.equals("")) {
            return "";
        }
        return ServiceManager.getBaseUrl();
    }

    public final String getAccountPassword(String s) {
        String recordData = this.findRecordData(s);
        if (recordData.equals("")) {
            return "";
        }
        AccountRecord accountRecord = new AccountRecord(this, recordData);
        return accountRecord.getPassword();
    }

    public final String getAccountNotes(String s) {
        String recordData = this.findRecordData(s);
        if (recordData.equals("")) {
            return "";
        }
        AccountRecord accountRecord = new AccountRecord(this, recordData);
        return accountRecord.getNotes();
    }

    public final Image[] getServiceIcons() {
        try {
            if (this.recordStore.getNumRecords() > 0) {
                Image serviceIcons[] = new Image[this.recordStore.getNumRecords()];
                RecordEnumeration accounts = this.recordStore.enumerateRecords(null, null, false);
                int i = serviceIcons.length - 1;
                while (accounts.hasNextElement()) {
                    AccountRecord account = new AccountRecord(this, new String(accounts.nextRecord()));
                    serviceIcons[i--] = Image.createImage(this.serviceCatalog.getIconPath(account.getServiceName()));
                }
                return serviceIcons;
            }
        } catch (Exception exception) {
            this.showError("" + exception.toString());
        }
        return new Image[0];
    }

    public final String[] getAccountDisplayNames() {
        return this.buildAccountNames(true);
    }

    public final String[] buildAccountNames(boolean markLastUsed) {
        try {
            if (this.recordStore.getNumRecords() > 0) {
                String names[] = new String[this.recordStore.getNumRecords()];
                RecordEnumeration accounts = this.recordStore.enumerateRecords(null, null, false);
                int i = names.length - 1;
                while (accounts.hasNextElement()) {
                    AccountRecord accountRecord = new AccountRecord(this, new String(accounts.nextRecord()));
                    if (markLastUsed && accountRecord.getAccountName().equals(this.midlet.getSetting("account"))) {
                        names[i--] = "-> " + accountRecord.getAccountName();
                        continue;
                    }
                    names[i--] = accountRecord.getAccountName();
                }
                return names;
            }
        } catch (Exception exception) {
            this.showError("" + exception.toString());
        }
        return new String[0];
    }

    private void showModifyForm(int n) {
        this.mode = "Modify";
        this.recordId = n;
        AccountRecord account = new AccountRecord(this, this.readRecordText(n));
        this.buildForm("modify", account);
    }

    private void showFormFor(String s) {
        this.buildForm(s, new AccountRecord(this, ""));
    }

    private void buildForm(String cmd, AccountRecord account) {
        if (cmd.equals("add")) {
            String accountName = this.serviceName;
            String baseName = this.serviceName;
            int number = 2;
            this.form = new Form("Aggiungi dati");
            this.serviceItem = new StringItem("Serivzio:", this.serviceName);
            this.form.append("\n");
            // nome account libero: servizio seguito da un numero progressivo
            while (!this.findRecordData(accountName).equals("")) {
                accountName = baseName + " " + number;
                ++number;
            }
            this.nameField = new TextField("\nNome account:", accountName, 50, TextField.ANY);
            this.field1 = new TextField(this.serviceCatalog.getData1(this.serviceName), "", 100, TextField.ANY);
            if (this.serviceCatalog.getData2(this.serviceName).equals("Password")) {
                this.field2 = new TextField(this.serviceCatalog.getData2(this.serviceName), "", 100, TextField.PASSWORD);
            } else {
                this.field2 = new TextField(this.serviceCatalog.getData2(this.serviceName), "", 100, TextField.ANY);
            }
            this.infoField = new TextField(this.serviceCatalog.getData3(this.serviceName), "", 100, TextField.ANY);
            this.infoItem = new StringItem("\nInformazioni:", this.serviceCatalog.getDescription(this.serviceName));
            this.form.append(this.serviceItem);
            this.form.append(this.nameField);
            if (!this.field1.getLabel().equals("nessuno")) {
                this.form.append(this.field1);
            }
            if (!this.field2.getLabel().equals("nessuno")) {
                this.form.append(this.field2);
            }
            if (!this.infoField.getLabel().equals("nessuno")) {
                this.form.append(this.infoField);
            }
            this.form.append(this.infoItem);
        } else {
            this.form = new Form("Modifica account");
            this.serviceItem = new StringItem("Serivzio:", account.getServiceName());
            this.nameField = new TextField("\nNome account:", account.getAccountName(), 50, TextField.ANY);
            this.field1 = new TextField(this.serviceCatalog.getData1(account.getServiceName()), account.getUsername(), 100, TextField.ANY);
            if (this.serviceCatalog.getData2(account.getServiceName()).equals("Password")) {
                this.field2 = new TextField(this.serviceCatalog.getData2(account.getServiceName()), account.getPassword(), 100, TextField.PASSWORD);
            } else {
                this.field2 = new TextField(this.serviceCatalog.getData2(account.getServiceName()), account.getPassword(), 100, TextField.ANY);
            }
            this.infoField = new TextField(this.serviceCatalog.getData3(account.getServiceName()), account.getNotes(), 100, TextField.ANY);
            this.infoItem = new StringItem("\nInformazioni:", this.serviceCatalog.getDescription(account.getServiceName()));
            this.form.append(this.serviceItem);
            this.form.append(this.nameField);
            if (!this.field1.getLabel().equals("nessuno")) {
                this.form.append(this.field1);
            }
            if (!this.field2.getLabel().equals("nessuno")) {
                this.form.append(this.field2);
            }
            if (!this.infoField.getLabel().equals("nessuno")) {
                this.form.append(this.infoField);
            }
            this.form.append(this.infoItem);
            this.originalName = account.getAccountName();
        }
        this.form.addCommand(new Command("Salva", Command.OK, 1));
        this.form.addCommand(new Command("Indietro", Command.BACK, 2));
        this.form.setCommandListener(this);
        this.display.setCurrent(this.form);
    }

    private boolean saveEditedAccount() {
        this.trimInputFields();
        int rId = this.findRecordIdByName(this.nameField.getString().replace('|', '_'));
        if (rId != 0 && !this.originalName.equals(this.nameField.getString().replace('|', '_'))) {
            this.showError("Il nome dell'account che vuoi modificare è già in uso.\nScegline un altro.");
            return false;
        } else if (this.nameField.getString().replace('|', '_').equals("")) {
            this.showError("Il campo Nome account è vuoto.");
            return false;
        } else if (this.field1.getString().replace('|', '_').equals("") && !this.field1.getLabel().equals("nessuno")) {
            this.showError("Il campo " + this.serviceCatalog.getData1(this.serviceItem.getText()) + "");
            return false;
        } else if (this.field2.getString().replace('|', '_').equals("") && !this.field2.getLabel().equals("nessuno")) {
            this.showError("Il campo " + this.serviceCatalog.getData2(this.serviceItem.getText()) + "");
            return false;
        }
        String data1 = this.field1.getString().equals("") ? "" : this.field1.getString();
        String data2 = this.field2.getString().equals("") ? "" : this.field2.getString();
        String data3 = this.infoField.getString().equals("") ? "" : this.infoField.getString();
        String accountData = this.nameField.getString() + '\u0001' + this.serviceItem.getText() + '\u0001' + data1 + '\u0001' + data2 + '\u0001' + data3;
        try {
            this.recordStore.setRecord(this.recordId, accountData.getBytes(), 0, accountData.getBytes().length);
            if (!this.originalName.equals(this.nameField.getString().replace('|', '_'))) {
                this.midlet.deleteStatsRecord(this.originalName);
                this.midlet.addStatsRecord(this.nameField.getString());
            }
        } catch (Exception exception) {
            this.showError(exception.toString());
            return false;
        }
        return true;
    }

    private int findRecordIdByName(String n) {
        try {
            RecordEnumeration accounts = this.recordStore.enumerateRecords(null, null, false);
            while (accounts.hasNextElement()) {
                int recordId = accounts.nextRecordId();
                AccountRecord accountRecord = new AccountRecord(this, this.readRecordText(recordId));
                if (!accountRecord.getAccountName().equals(n)) continue;
                accounts.destroy();
                return recordId;
            }
            accounts.destroy();
        } catch (Exception exception) {
            this.showError(exception.toString());
        }
        return 0;
    }

    private void deleteAccountNamed(String n) {
        try {
            RecordEnumeration accounts = this.recordStore.enumerateRecords(null, null, false);
            while (accounts.hasNextElement()) {
                int recordId = accounts.nextRecordId();
                AccountRecord account = new AccountRecord(this, this.readRecordText(recordId));
                if (!account.getAccountName().equals(n)) continue;
                this.recordStore.deleteRecord(recordId);
                break;
            }
            accounts.destroy();
            this.midlet.deleteStatsRecord(n);
        } catch (Exception exception) {
            this.showError(exception.toString());
        }
    }

    private String readRecordText(int n) {
        try {
            byte[] record = new byte[this.recordStore.getRecordSize(n)];
            int length = this.recordStore.getRecord(n, record, 0);
            return new String(record, 0, length);
        } catch (Exception exception) {
            this.showError(exception.toString());
            return "";
        }
    }
}
