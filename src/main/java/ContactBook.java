import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Contact book.
 * 
 * Contacts are stored in a record store as "name number favorite".
 *
 * Favorites can be listed separately from the other contacts.
 */
final class ContactBook implements CommandListener
{
  /**
   * Record store.
   */
  private RecordStore recordStore;

  /**
   * Display.
   */
  private Display display;

  /**
   * JackSMS instance.
   */
  public JackSMS  app;

  /**
   * Form for adding or modifying a contact.
   */
  private Form form;

  /**
   * List of contacts.
   */
  public List contactList;

  /**
   * Contact name field.
   */
  private TextField nameField;

  /**
   * Contact number field.
   */
  private TextField numberField;

  /**
   * Checkbox for marking contact as being favorite.
   */
  private ChoiceGroup favoriteChoice;

  /**
   * Mode
   */
  private String    mode;

  /**
   * Record ID.
   */
  private int       recordId;

  /**
   * Handle button commands
   */
  public final void commandAction(Command c, Displayable disp)
  {
    String command = c.getLabel();

    if (this.mode.equals("ListSelect")) // select mode
    {
      if (command.equals("Indietro"))
      {
        this.app.selectRecipient("");
      } else {
        // Selection
        this.app.selectRecipient(((List)display.getCurrent()).getString(((List)display.getCurrent()).getSelectedIndex()));
      }
    }

    if (this.mode.equals("List")) // listing mode
    {
      if (command.equals("Aggiungi"))
      {
        showAddForm();
      } else if (command.equals("Indietro"))
      {
        this.app.handleNavigation("Abook");
      } else if (command.equals("Cancella"))
      {
        deleteContact(((List)display.getCurrent()).getString(((List)display.getCurrent()).getSelectedIndex()));
        reloadContacts("");
      } else if (command.equals("Modifica"))
      {
        showModifyForm(findRecordId(((List)display.getCurrent()).getString(((List)display.getCurrent()).getSelectedIndex())));
      } else {
        // selected contact
        showModifyForm(findRecordId(((List)display.getCurrent()).getString(((List)display.getCurrent()).getSelectedIndex())));
      }

      return;
    }

    if (this.mode.equals("Add"))
    { // adding
      if (command.equals("Salva"))
      {
        saveNewContact();
        reloadContacts("");
      } else if (command.equals("Indietro"))
      {
        this.mode = "List";
        display.setCurrent(this.contactList);
      }
    } else if (this.mode.equals("Modify"))
    { // modifying
      if (command.equals("Salva"))
      {
        saveContact();
        showContacts();
      } else if (command.equals("Indietro"))
      {
        this.mode = "List";
        display.setCurrent(this.contactList);
      }
    }
  }

  /**
   * Show error message.
   * 
   * @param msg
   */
  private void showError(String msg)
  {
    // create alert
    Alert alert = new Alert("Errore", msg, null, AlertType.ERROR);

    display.setCurrent(alert);
  }

  /**
   * Constructor.
   * @param app
   * @param selectMode
   */
  public ContactBook(JackSMS app, boolean selectMode)
  {
    this.recordStore = app.abookStore;
  }

  /**
   * Returns number of favorites
   */
  public final int countFavorites()
  {
    try
    {
      if (this.recordStore.getNumRecords() <= 0)
      {
        return 0; // no contacts, no favorites
      } else {
        // iterate over records
        String numberAndFlag;
        String record;
        String favoriteFlag;
        
        // number of favorites
        int favorites = 0;
        
        for (RecordEnumeration e = this.recordStore.enumerateRecords(null, null, false); e.hasNextElement();)
        {
          record  = new String(e.nextRecord());

          // split by name (ignore)
          numberAndFlag = record.substring(record.indexOf(' ') + 1);

          // split by number, get favorite
          favoriteFlag = numberAndFlag.substring(numberAndFlag.indexOf(' ') + 1);

          if(favoriteFlag.equals("1"))
          {
            favorites++;
          }
        }
        
        return favorites;
      }
    } catch (Exception e)
    {
      showError(e.toString());

      return 0;
    }
  }

  /**
   * Gets the names of all favorite contacts
   * @param amount
   * @return String array full of amount favorites
   */
  public final String[] getFavorites(int amount)
  {
    if(amount == 0)
    {
      // no favorites, return blank array
      return new String[0];
    }
    
    try
    {
      if (this.recordStore.getNumRecords() > 0)
      {
        String numberAndFlag;
        String record;
        String favoriteFlag;
        
        String name;
        
        int counter = 0;
        
        String[] names = new String[amount];
        
        // compare
        RecordStringComparator comparator = new RecordStringComparator();

        // iterate over records
        for (RecordEnumeration e = this.recordStore.enumerateRecords(null, comparator, false); e.hasNextElement();)
        {
          record  = new String(e.nextRecord());

          // split by name (ignore)
          numberAndFlag = record.substring(record.indexOf(' ') + 1);

          // split by number, get favorite
          favoriteFlag = numberAndFlag.substring(numberAndFlag.indexOf(' ') + 1);

          name = record.substring(0, record.indexOf(' ') + numberAndFlag.indexOf(' ') + 1); // keep name and number
          
          if(favoriteFlag.equals("1"))
          {
            // is favorite
            
            // add name to list
            names[counter++] = name;
          }
        }
        
        // return list of favorite contact names
        return names;
      } else {
        // no favorites, return blank array
        return new String[0];
      }
    } catch (Exception e)
    {
      showError(e.toString());

      return new String[0];
    }
  }
  
  /**
   * Constructor.
   * @param app
   */
  public ContactBook(JackSMS app)
  {
    this.app        = app;
    this.display = Display.getDisplay(this.app);
    this.mode    = "";
    this.recordStore = app.abookStore;
  }

  /**
   * Show add contact form.
   */
  private void showAddForm()
  {
    this.mode = "Add";

    this.form     = new Form("Aggiungi contatto");
    this.nameField = new TextField("Nome:", "", 50, TextField.ANY);
    this.form.append(this.nameField);
    this.form.append(this.numberField = new TextField("Numero:", "", 50, TextField.PHONENUMBER));

    String[] choices = {
        "Preferito"
    };

    this.form.append(this.favoriteChoice = new ChoiceGroup("", Choice.MULTIPLE, choices, null));

    this.form.append(new StringItem("\nInformazioni: ", "Abilitando l'opzione Preferito, il numero apparirà in una speciale lista all'inizio della creazione di un nuovo SMS, facilitandone la selezione.\n"));

    this.form.addCommand(new Command("Indietro", Command.BACK, 2));
    this.form.addCommand(new Command("Salva", Command.OK, 1));

    this.form.setCommandListener(this);

    this.display.setCurrent(this.form);
  }

  /**
   * Reload contacts
   * @param mo 
   */
  private void reloadContacts(String newMode)
  { // saved a contact
    this.mode = newMode;

    showContacts();
  }

  /**
   * Show list of contacts for editing.
   */
  public final void showContacts()
  {
    this.mode = "List";
    try
    {
      if (this.recordStore.getNumRecords() > 0)
      {
        String numberAndFlag;
        String record;
        String favoriteFlag;
        String name;

        String[] names = new String[this.recordStore.getNumRecords()];

        // compare
        RecordStringComparator comparator = new RecordStringComparator();

        int counter = 0;

        // iterate over records
        RecordEnumeration e = this.recordStore.enumerateRecords(null, comparator, false);
        while (e.hasNextElement())
        {
          record  = new String(e.nextRecord());

          // split by name (ignore)
          numberAndFlag = record.substring(record.indexOf(' ') + 1);

          // split by number, get favorite
          favoriteFlag = numberAndFlag.substring(numberAndFlag.indexOf(' ') + 1);

          name = record.substring(0, record.indexOf(' ') + numberAndFlag.indexOf(' ') + 1); // keep name and number

          if (favoriteFlag.equals("1"))
          {
            // favorite
            name = "* " + name;
          }

          names[counter++] = name;
        }
        e.destroy();

        // build the list
        this.contactList = new List("Rubrica", List.IMPLICIT, names, null);

        this.contactList.addCommand(new Command("Modifica", Command.SCREEN, 3));
        this.contactList.addCommand(new Command("Cancella", Command.SCREEN, 4));
      } else {
        // show blank contacts screen
        this.contactList = new List("Rubrica", List.IMPLICIT);
      }

      this.contactList.addCommand(new Command("Aggiungi", Command.SCREEN, 1));
      this.contactList.addCommand(new Command("Indietro", Command.BACK, 2));

      this.contactList.setCommandListener(this);

      this.display.setCurrent(this.contactList);
    } catch (Exception e)
    {
      showError(e.toString());
    }
  }

  /**
   * Show list of contacts in select mode.
   */
  public final void showSelectList()
  {
    this.mode = "ListSelect"; // select list

    try
    {
      if (this.recordStore.getNumRecords() > 0)
      {
        String numberAndFlag;
        String record;

        String favoriteFlag;
        String name;

        String[] names = new String[this.recordStore.getNumRecords()];

        // compare
        RecordStringComparator comparator = new RecordStringComparator();

        int counter = 0;

        // iterate over records
        for (RecordEnumeration e = this.recordStore.enumerateRecords(null, comparator, false); e.hasNextElement();)
        {
          record  = new String(e.nextRecord());

          // split by name (ignore)
          numberAndFlag = record.substring(record.indexOf(' ') + 1);

          // split by number, get favorite
          favoriteFlag = numberAndFlag.substring(numberAndFlag.indexOf(' ') + 1);

          name = record.substring(0, record.indexOf(' ') + numberAndFlag.indexOf(' ') + 1); // keep name and number

          names[counter++] = name;
        }

        // build the list
        this.contactList = new List("Rubrica", List.IMPLICIT, names, null);
      } else {
        // show blank contacts screen
        this.contactList = new List("Rubrica", List.IMPLICIT);
      }

      this.contactList.addCommand(new Command("Indietro", Command.BACK, 2));

      this.contactList.setCommandListener(this);

      this.display.setCurrent(this.contactList);
    } catch (Exception e)
    {
      showError(e.toString());
    }
  }

  /**
   * Saves a new contact to the record store.
   */
  private void saveNewContact()
  {
    // favorite
    int favorite = (this.favoriteChoice.isSelected(0)) ? 1 : 0;

    // get basic information
    // name cannot contain spaces!
    String name   = this.nameField.getString();
    String number = this.numberField.getString();

    try
    {
      // save, replacing spaces in the name with non-breaking spaces
      String record = name.replace(' ', '\u00a0') + ' ' + number + ' ' + favorite;

      // new contact
      this.recordStore.addRecord(record.getBytes(), 0, record.getBytes().length);
    } catch (Exception e)
    {
      showError(e.toString());
    }
  }

  /**
   * Save edited contact.
   */
  private void saveContact()
  {
    // favorite
    int favorite = (this.favoriteChoice.isSelected(0)) ? 1 : 0;

    // get basic information
    // name cannot contain spaces!
    String name   = this.nameField.getString();
    String number = this.numberField.getString();

    try
    {
      // save, replacing spaces in the name with non-breaking spaces
      String record = name.replace(' ', '\u00a0') + ' ' + number + ' ' + favorite;

      // overwrite the edited contact
      this.recordStore.setRecord(this.recordId, record.getBytes(), 0, record.getBytes().length);
    } catch (Exception e)
    {
      showError(e.toString());
    }
  }

  /**
   * Show modify contact form.
   * @param recordId Record id
   */
  private void showModifyForm(int recordId)
  {
    this.mode        = "Modify";
    this.recordId = recordId;

    this.form     = new Form("Modifica contatto");
    this.nameField = new TextField("Nome:", getContactName(recordId), 50, TextField.ANY);
    this.form.append(this.nameField);
    this.form.append(this.numberField = new TextField("Numero:", getContactNumber(recordId), 50, TextField.PHONENUMBER));

    String[] choices = {
        "Preferito"
    };

    this.form.append(this.favoriteChoice = new ChoiceGroup("", Choice.MULTIPLE, choices, null));
    this.favoriteChoice.setSelectedIndex(0, isFavorite(recordId));

    this.form.append(new StringItem("\nInformazioni: ", "Abilitando l'opzione Preferito, il numero apparirà in una speciale lista all'inizio della creazione di un nuovo SMS, facilitandone la selezione."));

    this.form.addCommand(new Command("Indietro", Command.BACK, 2));
    this.form.addCommand(new Command("Salva", Command.OK, 1));

    this.form.setCommandListener(this);

    this.display.setCurrent(this.form);
  }

  /**
   * Get a contacts name.
   * @param recordId Record
   * @return Name
   */
  private String getContactName(int recordId)
  {
    String record = getRecordText(recordId);

    String name = record.substring(0, record.indexOf(' '));

    return name;
  }

  /**
   * Get a contacts number.
   * @param recordId Record
   * @return Number
   */
  private String getContactNumber(int recordId)
  {
    String record = getRecordText(recordId);

    String number = record.substring(record.indexOf(' ') + 1);

    number = number.substring(0, number.indexOf(' '));

    return number;
  }

  /**
   * Find out if a contact is marked as a favorite.
   * @param recordId Record
   * @return true if favorite
   */
  private boolean isFavorite(int recordId)
  {
    String record = getRecordText(recordId);

    String favorite = record.substring(record.indexOf(' ') + 1);

    favorite = favorite.substring(favorite.indexOf(' ') + 1);

    return favorite.equals("1");
  }

  /**
   * Returns record text
   * @param recordId
   * @return
   */
  private String getRecordText(int recordId)
  {
    try
    {
      byte[] recordData;
      String recordText;
      int    len;

      recordData    = new byte[this.recordStore.getRecordSize(recordId)];
      len           = this.recordStore.getRecord(recordId, recordData, 0);
      recordText = new String(recordData, 0, len); // get record text

      return recordText;
    } catch (Exception e)
    {
      showError(e.toString());

      return "";
    }
  }

  /**
   * Find a contact record id
   * @param selected
   */
  private int findRecordId(String selected)
  {
    String name      = selected.substring(0, selected.indexOf(' '));
    String recordStr = "";

    if (name.equals("*")) // favorite
    {
      recordStr = selected.substring(selected.indexOf(' ') + 1) + " 1";
    } else {
      recordStr = selected + " 0";
    }

    // select this contact
    try
    {
      for (RecordEnumeration e = this.recordStore.enumerateRecords(null, null, false); e.hasNextElement();)
      {
        int recordId = e.nextRecordId();

        if (getRecordText(recordId).equals(recordStr))
        {
          // this is the one

          return recordId;
        }
      }
    } catch (Exception ex)
    {
      showError(ex.toString());

      return 0;
    }

    return 0;
  }

  /**
   * Delete a contact by name.
   * @param selected
   */
  private void deleteContact(String selected)
  {
    String name      = selected.substring(0, selected.indexOf(' '));
    String recordStr = "";

    if (name.equals("*")) // favorite
    {
      recordStr = selected.substring(selected.indexOf(' ') + 1) + " 1";
    } else {
      recordStr = selected + " 0";
    }

    // select this contact
    try
    {
      for (RecordEnumeration e = this.recordStore.enumerateRecords(null, null, false); e.hasNextElement();)
      {
        int recordId = e.nextRecordId();

        if (getRecordText(recordId).equals(recordStr))
        {
          // this is the one
          this.recordStore.deleteRecord(recordId);
          break;
        }
      }
    } catch (Exception ex)
    {
      showError(ex.toString());
    }
  }
}
