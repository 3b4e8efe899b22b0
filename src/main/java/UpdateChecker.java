import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Simple update checker.
 * 
 * Connects to the update server to check if there are new messaging service providers available that have been added.
 */
final class UpdateChecker implements Runnable, CommandListener
{
  /**
   * Display.
   */
  private Display display;

  /**
   * JackSMS instance.
   */
  public JackSMS  app;

  /**
   * Form for permission text and updated request.
   */
  private Form form;

  /**
   * Status item for updated info.
   */
  private StringItem statusItem;

  /**
   * Permission status text.
   */
  private StringItem permissionItem;
  
  /**
   * Error shown?
   */
  private boolean errorShown = false;

  public UpdateChecker(JackSMS app)
  {
    this.app = app;
    this.display = Display.getDisplay(this.app);
  }

  /**
   * Handle button commands
   */
  public final void commandAction(Command c, Displayable disp)
  {
    String command = c.getLabel();

    if (command.equals("Esci"))
    {
      app.exitApp(); // exit immediately
    } else if (command.equals("Menu"))
    {
      app.reopenMain();
    }
  }

  /**
   * Display an error message on the form.
   * @param msg Error message
   */
  private void showError(String msg)
  {    
    if(!this.errorShown)
    {
      this.errorShown = true;
      
      this.form.append(new StringItem("\nRisultato: ", msg));
    }
    
    // set status item to ko
    this.statusItem.setText("Fallito\n");

    this.form.addCommand(new Command("Menu", Command.OK, 1));
    this.form.setCommandListener(this);
  }

  /**
   * Handle input and output streams.
   */
  public final void run()
  {
    DataInputStream input = null;
    this.form = new Form("Update");

    // permission not ok by default
    this.form.append(this.permissionItem = new StringItem("Permessi: ", "\n"));
    // still updating by default
    this.form.append(this.statusItem = new StringItem("Aggiornamento: ", "in corso...\n"));

    this.form.addCommand(new Command("Esci", Command.EXIT, 2));
    
    this.form.setCommandListener(this);

    this.display.setCurrent(form);

    try
    {
      String url = "http://gateway.example/?action=Update&v=" + JackSMS.VERSION + "&" + this.app.fetchServiceIdList();

      // connect to server
      HttpConnection conn = (HttpConnection)Connector.open(url);

      // ok, did connect!
      this.permissionItem.setText("OK\n");

      int length = (int)conn.getLength();
      String type = conn.getHeaderField("Content-type");

      if(length <= 0)
      {        
        showError("Il server per l'aggiornamento al momento non è raggiungibile. (2)");
        // no stream was opened, only the connection needs closing
        conn.close();
        return;
      }
      
      // open input stream
      input = conn.openDataInputStream();

      if(input == null)
      {
        showError("L'aggiornamento non è possibile perchè la connessione al server è fallita.");
        return;
      }

      if(type != null && type.startsWith("text/plain"))
      {
        byte[] data = new byte[length];
        input.readFully(data);
        
        String result = new String(data);

        // get current services on device
        int newServices = 0;

        int i;
        
        // current installed services
        String[] services  = this.app.getServiceNames();
        int      serviceLen = services.length;
        String   line;
        String   name;
        String   rest;

        boolean found;

        // got line
        while (true)
        {
          if(result.indexOf('\n') == -1) // no more data/lines
          {
            break;
          }
  
          // get the first line
          line = result.substring(0, result.indexOf('\n'));
          rest   = line.substring(line.indexOf('|') + 1); // strip the first field
  
          name = rest.substring(0, rest.indexOf('|')); // strip the rest
  
          // check if already in services?
  
          found = false;
  
          for (i = 0; i < serviceLen; i++)
          {
            if (services[i].equals(name))
            {
              found = true;
              break;
            }
          }
  
          // service doesnt exist, create it
          if (found == false)
          {
            // new service, add it!
  
            newServices++;
  
            this.form.append("\nNuovo servizio: " + name + "\n");
  
            this.app.saveService(line);
          }
  
          // Strip line
          result = result.substring(result.indexOf('\n') + 1);
        }

        // set status to done
        this.statusItem.setText("eseguito.\n");

        // how many services added?
        String stats;

        if (newServices == 0)
        {
          stats = "Nessun nuovo servizio disponibile.";
        } else if (newServices == 1)
        {
          stats = "E' stato aggiunto un nuovo servizio.";
        } else {
          stats = "Sono stati aggiunti " + newServices + " nuovi servizi.";
        }

        this.form.append(new StringItem("\nRisultato: ", stats));
        this.form.addCommand(new Command("Menu", Command.OK, 1));
        this.form.setCommandListener(this);

        // new version?
        String newVersion = conn.getHeaderField("J-V");

        // new version
        if (newVersion != null)
        {
          this.form.append(new StringItem("\nNuova versione: ", newVersion + "\n"));
        }
      } else {
        showError("Il server per l'aggiornamento al momento non è raggiungibile. (1)");
      }

      // finished
      // close any open streams and connection
      input.close();
      conn.close();
    } catch (Exception e)
    {
      // error permissions
      this.permissionItem.setText("KO\n");

      showError("JackSMS non dispone delle autorizzazioni necessarie per la connessione ad internet.\n\n" + e.toString());
    }
  }
}
