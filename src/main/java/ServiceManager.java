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

/** 
 * Manages Services of JackSMS
 * A JackSMS Service is an Operator
 */
final class ServiceManager implements CommandListener {

	// database of records
	private RecordStore store;

	// MIDlet pointer
	public  JackSMS     app; 
	
	// Form for edit/add
	private Form form; 

	// editing modes
	private String  mode; 

	// data manage 
	private String editingName;
	private int recordId;
	private String infoName;

	// Form fields
	private TextField nameField;
	private TextField idField;
	private TextField maxLengthField;
	private TextField urlField;
	private TextField data1Field;
	private TextField data2Field;
	private TextField descriptionField;
	private TextField infoField;

	// current display, to change screens
	private Display display; 

	// List of services
	private List serviceList;


	/************************* AUXILIARY methods ******************************/
	private void showError(String msg)
	{
		Alert alert = new Alert("Errore", msg, null, AlertType.ERROR);
		display.setCurrent(alert);
	}


	/************************* CONSTRUCTOR ***********************************/
	/**
	 * Constructor that does not acquire the Display
	 * @param MIDlet app 		the reference to the running JackSMS MIDlet 
	 * @param Boolean test 		unused
	 */
	public ServiceManager(JackSMS app, boolean test)
	{
		// set the MIDlet pointer
		this.app=app;

		// set the store to background store
		store = this.app.servicesStore;

		// init Services
		if(! this.app.getSetting("update").equals(JackSMS.VERSION)) {
			// reset the Services Store
			initDefaultServices();

			// update/set the version
			this.app.storeSetting("update", ""+JackSMS.VERSION);
		}

	}

	/**
	 * Constructor
	 * @param MIDlet app 		the reference to the running JackSMS MIDlet 
	 */
	public ServiceManager(JackSMS app)
	{
		// set the MIDlet pointer
		this.app=app;

		// set the current Display
		display = Display.getDisplay(this.app);

		mode="";
		// set the store to background store
		store = this.app.servicesStore;

		// init Services
		if(! this.app.getSetting("update").equals(JackSMS.VERSION)) {
			// reset the Services Store
			initDefaultServices();

			// update/set the version
			this.app.storeSetting("update", ""+JackSMS.VERSION);
		}

	}

	/****************************** PRIVATE BUILDERS *****************************/
	/***
	 * build default services form
	 */
	private void buildForm()
	{
		// The title is always replaced by showAddForm or showModifyForm, which rebuild the form
		// and fresh fields on every call.
		form = new Form ("Aggiungi contatto");

		// add all the FORM items
		form.append(nameField    		= new TextField("Nome servizio:"                   , "", 50   , TextField.ANY ));
		// Both numeric fields are capped at three digits, so a typed ID or maximum length stays
		// between 0 and 999.
		form.append(idField      		= new TextField("ID:"                              , "", 3    , TextField.NUMERIC ));
		form.append(maxLengthField      = new TextField("Lunghezza massima SMS:"           , "", 3    , TextField.NUMERIC ));
		form.append(urlField    		= new TextField("URL Interprete:"                  , "", 100  , TextField.URL ));
		form.append(data1Field  		= new TextField("Dato n.1:"                        , "", 50   , TextField.ANY ));
		form.append(data2Field  		= new TextField("Dato n.2:"                        , "", 50   , TextField.ANY ));
		form.append(infoField   		= new TextField("Tip informativo:"                 , "", 50   , TextField.ANY ));
		form.append(descriptionField  = new TextField("Descrizione:"                     , "", 500   , TextField.ANY ));

		// add relative commands
		form.addCommand( new Command("Indietro", Command.BACK,  1) ); 
		form.addCommand( new Command("Salva",    Command.OK, 0) );

	}

	/****************************** GET FIELDS *****************************/
	private String readRecordByName(String name)
	{
		// An unknown name yields id 0, and readRecord then returns "", which every getter below
		// treats as "not found".
		return readRecord(findRecordIdByName(name));	
	}
	/**
	 * @param String name           the name of the wanted Service
	 * @return int		the max length allowed for that Service
	 */
	public final int getMaxSmsLength(String name)
	{
		String raw=null;
		// An unknown service reports a maximum length of 0 instead of throwing.
		if ((raw=readRecordByName(name)).equals(""))
			return 0;
		ServiceRecord current = new ServiceRecord(this, raw);
		return current.getMaxSms();
	}
	public static String getBaseUrl()
	{
		return "http://j.sms-gateway.example/";
	}
	
	/**
	 * @param String name           the name of the wanted Service
	 * @return String		the Service ID of the given Service
	 */
	public final String getServiceId(String name)
	{
		String raw=null;
		if ((raw=readRecordByName(name)).equals(""))
			return "";
		ServiceRecord current = new ServiceRecord(this, raw);
		return current.getId();
	}

	/**
	 * @param String name           the name of the wanted Service
	 * @return String		the arg1 of the given Service
	 */
	public final String getData1(String name)
	{
		String raw=null;
		if ((raw=readRecordByName(name)).equals(""))
			return "";
		ServiceRecord current = new ServiceRecord(this, raw);
		return current.getData1();
	}

	/**
	 * @param String name           the name of the wanted Service
	 * @return String		the arg2 of the given Service
	 */
	public final String getData2(String name)
	{
		String raw=null;
		if ((raw=readRecordByName(name)).equals(""))
			return "";
		ServiceRecord current = new ServiceRecord(this, raw);
		return current.getData2();
	}
	/**
	 * @param String name           the name of the wanted Service
	 * @return String		the field "Dato 3" of the given Service
	 */
	public final String getData3(String name)
	{
		String raw=null;
		if ((raw=readRecordByName(name)).equals(""))
			return "";
		ServiceRecord current = new ServiceRecord(this, raw);
		return current.getData3();
	}
	/**
	 * @param String name           the name of the wanted Service
	 * @return String		the field "Descrizione" of the given Service
	 */
	public final String getDescription(String name)
	{
		String raw=null;
		if ((raw=readRecordByName(name)).equals(""))
			return "";
		ServiceRecord current = new ServiceRecord(this, raw);
		return current.getDescription();
	}

	/** 
	 * Gets the number of Services installed
	 * @return int 	the number of services installed
	 */
	public final int getServiceCount()
	{
		// On a store failure the error is shown and 0 is returned, so callers see an empty store.
		try {
			return store.getNumRecords();
		}
		catch (Exception e)
		{
			showError("E6: "+e.toString());
		}
		return 0;
	}

	/**
	 * Gets the path of the icon of the given service by name
	 * @param name String of the name of service
	 * @return the icon path built from the Service ID of the given service
	 */
	public final String getIconPath(String name)
	{
		String raw=null;
		// The name is trimmed before lookup, and an unknown service falls back to the icon path
		// built from "x".
		if ((raw=readRecordByName(name.trim())).equals(""))
			return iconPath("x");
		ServiceRecord current = new ServiceRecord(this, raw);
		return iconPath(current.getId());
	}


	/**
	 * Loads images of the services
	 * @return Image[] images
	 */
	public final Image[] loadServiceImages()
	{
		try {
			if (store.getNumRecords() > 0) {
				// The array is sized from the record count taken before enumerating, so each
				// record fills one slot in enumeration order.
				Image[] images = new Image[store.getNumRecords()];
				int i = 0;
				// A null filter and comparator give every record in the store's own order, not
				// sorted.
				RecordEnumeration re = store.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					byte[] raw = re.nextRecord();
					String row = new String(raw);
					ServiceRecord service = new ServiceRecord(this, row);
                    images[i++]= Image.createImage(iconPath(service.getId()));
				}
				return images;
			} 
			return new Image[0];
		} catch (Exception e)
		{
			showError("E1: "+e.toString());
		}
		return new Image[0];
	}

	/**
	 * Gets the names of JackSMS Services Loaded
	 * @return the names of the Services
	 */
	public final String[] loadServiceNames()
	{
		try {
			if (store.getNumRecords() > 0) {
				// Names come out in the same unsorted enumeration order that buildServiceList uses
				// for the list entries.
				String[] services = new String[store.getNumRecords()];
				int i = 0;
				RecordEnumeration re = store.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					byte[] raw = re.nextRecord();
					String row = new String(raw);
					ServiceRecord service = new ServiceRecord(this, row);
					services[i++] = service.getName();
				}
				return services;
			} 
			return new String[0];
		} catch (Exception e)
		{
			showError("E2: "+e.toString());
		}
		return new String[0];
	}

	/********************************* ACTIONS AND PUBLIC METHODS*******************************/	
	private void showAddForm()
	{
		// set add-screen mode
		mode="Add";

		// build form
		buildForm();
		form.setTitle("Aggiungi servizio");
		nameField.setString(""); 
		idField.setString(""); 
		maxLengthField.setString(""); 
		urlField.setString(""); 
		data1Field.setString(""); 
		data2Field.setString(""); 
		infoField.setString(""); 
		descriptionField.setString(""); 
		form.setCommandListener(this); 
		display.setCurrent(form);
	}

	/**
	 * Decodes the ID to build the location of the image (thumbnail)
	 * @param String id         the Service ID
	 * @return the path of the image used as thumbnail in the services list
	 */
	private String iconPath(String id)
	{
		// Both the list icons and loadServiceImages get their image location only through this
		// call, from the service ID.
		return JackSMS.iconPath(id);
	}

	/**
	 * Sets the mode and returns to the main (LIST) screen
	 * @param String newMode		the mode to set before the list is rebuilt
	 */
	private void returnToListScreen(String newMode)
	{
		// manages the build of List screen parsing records and creates the service list
		this.mode=newMode;
		// buildServiceList sets mode to "List" at once, so the value passed in here never lasts.
		buildServiceList();
	}

	/**
	 * Builds the Service List. 
	 * This method is the "MAIN" starting screen of this Manager
	 * to be called to get an "UPDATED" version of the Services List
	 */
	public final void buildServiceList()
	{
		// The mode is set before any store access, so commands are read as list commands even if
		// building fails.
		this.mode="List";
		try {
			if (store.getNumRecords() > 0) {
				serviceList  = new List("Lista servizi", List.IMPLICIT);
				// The list is shown first and filled in afterwards.
				display.setCurrent(serviceList);

				// create and start the Enumerator
				RecordEnumeration re = store.enumerateRecords(null, null, false);
				String row;
				// With the "light" setting at "1" entries get no icon, so no images are loaded.
				if(app.getSetting("light").equals("1")){
					while (re.hasNextElement()) {
						row = new String(re.nextRecord());
						ServiceRecord current = new ServiceRecord(this, row);
						serviceList.append(current.getName(),null);
					}
				} else {
					while (re.hasNextElement()) {
						row = new String(re.nextRecord());
						ServiceRecord current = new ServiceRecord(this, row);
						serviceList.append(current.getName(), Image.createImage(iconPath(current.getId())));
					}

				}
				// Modify and delete are offered only when there is at least one record to select.
				serviceList.addCommand(new Command("Modifica", Command.SCREEN, 1));
				serviceList.addCommand(new Command("Cancella", Command.SCREEN, 2));

			} else {
				// With an empty store the list has only the add and back commands.
				serviceList  = new List("Lista servizi", List.IMPLICIT);
				display.setCurrent(serviceList);

			}
			serviceList.addCommand(new Command("Aggiungi", Command.SCREEN, 0));
			// add "Undo" command to the list - BACK type, priority 3
			serviceList.addCommand(new Command("Indietro", Command.BACK, 3));
			// this is the command listener
			serviceList.setCommandListener(this);
		} catch (Exception e)
		{
			showError("E4: "+e.toString());
		}
	}

	/**
	 * Inits the store of Services
	 * Adds the default Services that are not in the store yet
	 */
	private void initDefaultServices()
	{



		// Each entry has seven pipe-separated fields: id, name, max SMS length, data 1, data 2,
		// data 3 and description, the layout ServiceRecord parses.
		String[] services = new String[]{
				"0|JackSMS|145|Username|nessuno|nessuno|Messaggi gratuiti offerti da sms-gateway.example",
				"1|Vodafone-SMS|360|Username|Password|Sim|Invia 10 SMS al giorno tramite il sito www.190.it. E' possibile inviare SMS solo verso numeri Vodafone.",
				"2|Rossoalice|150|Username|Password|Domain|Invia 10 SMS al giorno tramite il sito www.alice.it. Richiede una connessione flat Alice Adsl",
				"3|Communicator|130|Username|Password|Domain|Invia gratuitamente 10 sms al giorno tramite il sito www.tin.it . Richiede una connessione Tin.it",
				"6|Vodafone-MMS|1000|Mittente|nessuno|nessuno|Invia MMS tramite www.190.it, solo verso numeri Vodafone",
				"7|YesMMS|128|Username|Password|nessuno|Messaggi gratuiti offerti da Yes!MMS",
				"40|JackSMS-Chat|160|Username|Password|nessuno|Invia messaggi ad utenti di JackSMS attraverso l'instant messenger.",
				"21|FotoExpo|160|Username|Password|nessuno|Invia SMS a tutti gli operatori avendo crediti a sufficienza con www.fotoexpo.net",
				"30|Tim|146|Username|Password|nessuno|Invia 5 SMS al giorno verso i numeri Tim con www.tim.it.  Occorre essere registrati",
				"32|EuroSMS|96|Username|Password|nessuno|Invia SMS tramite www.eurosms.org",
				"4|SMScity|110|Mittente|Password|nessuno|Invia SMS tramite http://en.smscity.com/ . 1 sms al giorno verso tutti.",
				"60|RomSMS|147|Cellulare|Password|nessuno|Invia gratuitamente 2 sms al giorno tramite il sito www.romsms.com . Richiede registrazione al sito",
				"24|O2-Ireland|160|Phonenumber|Password|nessuno|Invia SMS tramite www.O2.ie max 250 Sms al mese, bisogna avere una sim O2 Ireland. Servizio scritto da user_alpha",
				"14|SMSGott.de|147|Email|nessuno|nessuno|Invia 2 sms per destinatario al giorno fino ad un massimo di 5 tramite www.smsgott.de",
				"91|VodafoneMail|140|Email|Mittente|nessuno|Invia 10 SMS al giorno tramite Vodafone, solo verso numeri Vodafone. Corrisponde a SMSByMail, ma e' utilizzabile anche da JackSMS Mobile e JackSMS Web",
				"16|VoipWise|160|Username|Password|Mittente|Invia SMS tramite VoipWise; bisogna avere un account su VoipWise.com con del credito residuo. . Service creato da user_beta, user_alpha e user_gamma",
		};


		// this Services records are only updated whenever
		// a new version of JackSMS is released
		try {

			for (int i = 0; i < services.length; i++) {
				String service = services[i];
				// An entry is added only when no stored record has its name, so running this again
				// never duplicates defaults and keeps records added by hand.
				if (getServiceId((new ServiceRecord(this, service)).getName()).equals("") ) {
					store.addRecord(service.getBytes(), 0, service.getBytes().length);
				}
			}
		} catch (Exception e) {
			// reported through the MIDlet
			app.showError("A-> :"+e.toString());
		}
	}

	/**
	 * Saves a Service by adding a new Record in the Store of Records
	 * @return true if the Service was saved
	 */
	private boolean saveNewService()
	{
		trimFormFields();

		// check if the Service's name exists
		if (findRecordIdByName(nameField.getString().replace('|', '_')) != 0) {
			showError("Il nome del servizio che vuoi aggiungere è già in uso da un altro servizio.\nScegline un altro.");
			return false;
		}

		// check required fields
		if (idField.getString().replace('|', '_').equals("")) {
			showError("Il campo ID è vuoto.");
			return false;
		}

		if (nameField.getString().replace('|', '_').equals("")) {
			showError("Il campo Nome servizio è vuoto.");
			return false;
		}

		if (maxLengthField.getString().replace('|', '_').equals("")) {
			showError("Il campo Lunghezza massima SMS è vuoto.");
			return false;
		}

		// check integrity of url
		if (urlField.getString().replace('|', '_').equals("") || 
				!urlField.getString().replace('|', '_').startsWith("http://")) {
			showError("Il campo URL Interprete è vuoto o non è valido");
			return false;
		}
		if (data1Field.getString().replace('|', '_').equals("")) {
			showError("Il campo Dato n.1 è vuoto.");
			return false;
		}
		if (data2Field.getString().replace('|', '_').equals("")) {
			showError("Il campo Dato n.2 è vuoto.");
			return false;
		}
		if (infoField.getString().replace('|', '_').equals("")) {
			showError("Il campo Tip informativo è vuoto.");
			return false;
		}

		if (descriptionField.getString().replace('|', '_').equals("")) {
			showError("Il campo Descrizione è vuoto.");
			return false;
		}
		// Each '|' in user text becomes '_', so no field can add extra separators to the record.
		String s = idField.getString().replace('|', '_')+"|"+nameField.getString().replace('|', '_') + "|"+
		maxLengthField.getString().replace('|', '_')+"|"+
		data1Field.getString().replace('|', '_')+ "|"+
		data2Field.getString().replace('|', '_')+"|"+
		infoField.getString().replace('|', '_')+"|"+
		descriptionField.getString().replace('|', '_');

		showError(s);

		try {
			byte[] bs = s.getBytes();
			// addRecord gives the record a new id; the service is found later only by its name.
			store.addRecord(bs, 0, bs.length);
		} catch (Exception e) {
			showError("Errore: " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Saves a Service by overwriting its Record in the Store of Records
	 * @return true if the Service was saved
	 */
	private boolean updateService()
	{
		trimFormFields();

		// check if the Service's name exists
		if (findRecordIdByName(nameField.getString().replace('|', '_')) != 0 && !editingName.equals(nameField.getString().replace('|', '_'))) {
			showError("Il nome del servizio che vuoi modificare è già in uso da un altro servizio.\nScegline un altro.");
			return false;
		}

		// Accounts refer to a service by name, so a service that accounts use can't be renamed.
		if (isServiceInUse(editingName)
				&& !editingName.equals(nameField.getString().replace('|', '_'))) {
			showError("Il servizio che vuoi modificare è in uso da uno o più accounts. Non puoi cambiarne il nome in quanto esso identifica univocamente il servizio nell'applicazione.");
			return false;
		}
		if (idField.getString().replace('|', '_').equals("")) {
			showError("Il campo ID è vuoto.");
			return false;
		}
		if (nameField.getString().replace('|', '_').equals("")) {
			showError("Il campo Nome servizio ID è vuoto.");
			return false;
		}
		if (maxLengthField.getString().replace('|', '_').equals("")) {
			showError("Il campo Lunghezza massima SMS ID è vuoto.");
			return false;
		}

		// check integrity of url
		if (urlField.getString().replace('|', '_').equals("") || 
				!urlField.getString().replace('|', '_').startsWith("http://")) {
			showError("Il campo URL Interprete ID è vuoto o non è valido");
			return false;
		}
		if (data1Field.getString().replace('|', '_').equals("")) {
			showError("Il campo Dato n.1 è vuoto.");
			return false;
		}
		if (data2Field.getString().replace('|', '_').equals("")) {
			showError("Il campo Dato n.2 è vuoto.");
			return false;
		}
		if (infoField.getString().replace('|', '_').equals("")) {
			showError("Il campo Tip informativo è vuoto.");
			return false;
		}

		if (descriptionField.getString().replace('|', '_').equals("")) {
			showError("Il campo Descrizione è vuoto.");
			return false;
		}
		String s = idField.getString().replace('|', '_')+"|"+nameField.getString().replace('|', '_') + "|"+
		maxLengthField.getString().replace('|', '_')+"|"+
		data1Field.getString().replace('|', '_')+ "|"+
		data2Field.getString().replace('|', '_')+"|"+
		infoField.getString().replace('|', '_')+"|"+
		descriptionField.getString().replace('|', '_');

		try {
			byte[] bs = s.getBytes();
			// The record is overwritten in place under the id saved by showModifyForm, so its
			// record id does not change.
			store.setRecord(recordId, bs, 0, bs.length);
		} catch (Exception e) {
			showError(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Used to edit services
	 * @param int id 		the ID of the Record to be edited
	 */
	private void showModifyForm(int id)
	{
		mode="Modify";

		// Kept for updateService, which writes back to this id.
		this.recordId=id;

		// init the current record
		ServiceRecord current = new ServiceRecord(this, readRecord(recordId)); 

		// init all fields
		buildForm();
		form.setTitle("Modifica servizio");
		nameField.setString(current.getName()); 
		idField.setString(""+current.getId()); 
		maxLengthField.setString(""+current.getMaxSms()); 
		data1Field.setString(current.getData1()); 
		data2Field.setString(current.getData2()); 
		infoField.setString(current.getData3()); 
		descriptionField.setString(current.getDescription()); 

		// The name as loaded, used by updateService to tell a rename from an unchanged name.
		editingName=current.getName();

		form.setCommandListener(this); 
		display.setCurrent(form);
	}

	/**
	 * Used to display service details when "Info" button
	 * is pressed
	 * @param int id 		the ID of the Record to be showed
	 */
	private void showServiceInfo(int id)
	{
		mode="Info";

		this.recordId=id;

		// init the current record
		ServiceRecord current = new ServiceRecord(this, readRecord(recordId)); 

		// Kept so a later "Modifica" in info mode can find the record again by name.
		infoName=current.getName();

		// init all fields
		form = new Form ("Informazioni servizio");
		form.append(new StringItem("Nome: ", current.getName()+"\n"));
		form.append(new StringItem("Lunghezza SMS: ", current.getMaxSms()+"\n"));
		form.append(new StringItem("Dato 1: ", current.getData1()+"\n"));
		form.append(new StringItem("Dato 2: ", current.getData2()+"\n"));
		form.append(new StringItem("Dato 3: ", current.getData3()+"\n"));
		form.append(new StringItem("Descrizione: ", current.getDescription()+"\n"));

		// add "Undo" command to form
		form.addCommand(new Command("Indietro", Command.BACK, 2));
		form.setCommandListener(this); 
		display.setCurrent(form);
	}


	/*
	 * replaces line breaks in the current fields with spaces
	 */
	private void trimFormFields()
	{
		// Line breaks become spaces so each value stays on one line in the stored record.
		idField.setString(idField.getString().replace('\n', ' ').replace('\r', ' '));
		nameField.setString(nameField.getString().replace('\n', ' ').replace('\r', ' ')); 
		maxLengthField.setString(maxLengthField.getString().replace('\n', ' ').replace('\r', ' ')); 
		urlField.setString(urlField.getString().replace('\n', ' ').replace('\r', ' ')); 
		data1Field.setString(data1Field.getString().replace('\n', ' ').replace('\r', ' ')); 
		data2Field.setString(data2Field.getString().replace('\n', ' ').replace('\r', ' ')); 
		infoField.setString(infoField.getString().replace('\n', ' ').replace('\r', ' ')); 
		descriptionField.setString(descriptionField.getString().replace('\n', ' ').replace('\r', ' ')); 
	}

	/**
	 * @param String name      this is the name of the service..
	 * @return true if exist an account that uses the service
	 * 		   false if there isn't any account that uses
	 */
	private boolean isServiceInUse(String name)
	{
		// Only the lookup is used; the flag passed here selects the AccountManager constructor
		// overload.
		AccountManager accManager = new AccountManager(app, true);
		if (accManager.hasAccountNamed(name))
			return true;
		return false;
	}

	/**
	 * Finds the Record id of the Record having the given Service Name in the store
	 * @param String name 		the name of the Service
	 * @return Record id      0: if not found 
	 *         					else the Record id where the service is found
	 */
	private int findRecordIdByName(String name)
	{
		try {
			// RMS record ids start at 1, so 0 can mean "no record with this name".
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				ServiceRecord current = new ServiceRecord(this, readRecord(id));
				// The first record with the name wins; names are meant to be unique because saving
				// and updating reject duplicates.
				if (current.getName().equals(name)) {
					re.destroy();
					return id;
				}
			}
			re.destroy();
			return 0;
		} catch (Exception e) {
			showError("B:"+e.toString());
			return 0;
		}


	}

	/**
	 * @param index the index of the Record to be read 
	 * @return String containing the text of the Record id
	 */
	private String readRecord(int index)
	{	
		try {
			// Any failure, including the id 0 sentinel, gives "" instead of an exception.
			byte[] raw = new byte[store.getRecordSize(index)];
			int numBytes = store.getRecord(index, raw, 0);
			return new String(raw, 0, numBytes);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Gets the comma-separated list of the IDs of the Services installed
	 * @return "s=" followed by the IDs, "" on failure
	 */
	public final String getServiceIdList()
	{
		String ret = "";
		try {
			if (store.getNumRecords() > 0) {
				RecordEnumeration re = store.enumerateRecords(null, null, false);
				String row;
				while (re.hasNextElement()) {
					row = new String(re.nextRecord());
					ServiceRecord current = new ServiceRecord(this, row);
					// Example: IDs 0, 1 and 40 give "0,1,40," here and "s=0,1,40" after the last
					// comma is cut off.
					ret += ""+current.getId()+",";
				}

			}
			// With no records ret is empty, the substring call throws, and the method returns "".
			return "s="+ret.substring(0, ret.length()-1);
		} catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * @param service String full name of the Service
	 * @return true if deleted, false if failed
	 */
	private boolean deleteService(String service)
	{
		try {
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				ServiceRecord current = new ServiceRecord(this, readRecord(id));
				// The in-use check comes first, so a matching service used by accounts is never
				// deleted.
				if (isServiceInUse(current.getName()) && current.getName().equals(service)) { // found but in use
					showError("Il servizio "+current.getName()+" che vuoi eliminare è in uso da uno o più accounts. Prima di poterlo rimuovere, devi cancellare tutti gli accounts che lo utilizzano.");

					return false;
				} else if (current.getName().equals(service)) { // found
					// Only the first record with the name is deleted; if no record matches, false
					// is returned.
					this.store.deleteRecord(id);
					return true;
				}
			}	
		}	catch (Exception e) {
			showError(e.toString());
			return false;
		}
		return false;

	}


	/***
	 * Rules Commands
	 */
	public final void commandAction(Command c, Displayable s) 
	{
		String label = c.getLabel();

		// Commands are sent by the current mode, so mode must never be null.
		if (this.mode.equals("List")) {
			if (label.equals("Aggiungi")) {
				this.showAddForm();
			}else if (label.equals("Indietro")) {
				app.handleNavigation("Servizi");
			}else if (label.equals("Cancella")) {
				// List entries hold service names (see buildServiceList), so the selected text is
				// the key for lookups.
				if (deleteService( ((List)display.getCurrent()).getString( ((List)display.getCurrent()).getSelectedIndex()) ))		
					returnToListScreen("");

			}else if (label.equals("Modifica")) {
				showModifyForm (findRecordIdByName(((List)display.getCurrent()).getString( ((List)display.getCurrent()).getSelectedIndex()) ));
			}else {
				// Any other command in list mode, including selecting an entry, opens the info
				// screen.
				showServiceInfo(findRecordIdByName( ((List)display.getCurrent()).getString( ((List)display.getCurrent()).getSelectedIndex()) ));
			}
		} else if (this.mode.equals("Add")) {
			if (label.equals("Salva")) {
				if (saveNewService())
					returnToListScreen("");
			} else if (label.equals("Indietro")) {
				// go back to SERVICES
				mode="List";
				// The existing list is shown again without rereading the store, since nothing was
				// saved.
				display.setCurrent(serviceList);
			}
		} else if (this.mode.equals("Modify")) {
			if (label.equals("Salva")) {
				if (updateService()) 
					returnToListScreen("");
			} else if (label.equals("Indietro")) {
				// go back to SERVICES
				mode="List";
				display.setCurrent(serviceList);
			}
		} else if (this.mode.equals("Info")) {
			if (label.equals("Indietro")) {
				// go back to SERVICES
				mode="List";
				display.setCurrent(serviceList);
			} else if (label.equals("Modifica")) { 
				// The record id is looked up again by name instead of reusing recordId.
				showModifyForm(findRecordIdByName(infoName));
			}
		}	

	}

}
