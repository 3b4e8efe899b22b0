/*
 * Checks whether the device can reach the server, first over HTTP and then over a raw socket, and
 * reports each result on a status form. run builds and shows the form, then makes the two attempts
 * in order and appends a success or error text for each. The "Menu" command is added only after
 * both attempts end. commandAction then turns the pressed command's label into app navigation.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Connection test.
 * 
 * a) Connect to HTTP server,
 * b) Connect to Direct server.
 */
final class ConnectionTester implements Runnable, CommandListener
{
  /**
   * Display.
   */
  private Display display;

  /**
   * JackSMS instance.
   */
  public JackSMS app;

  /**
   * Form for status.
   */
  private Form form;

  /**
   * Keeps the app and its Display, which run needs to put its form on screen.
   */
  public ConnectionTester(JackSMS app)
  {
    this.app = app;
    this.display = Display.getDisplay(this.app);
  }

  /**
   * Handle button commands
   */
  public final void commandAction(Command c, Displayable disp)
  {
    // Commands are matched by their visible label, so these strings must stay identical to the
    // labels the commands were created with.
    String command = c.getLabel();

    if (command.equals("Indietro"))
    {
      this.app.showScreen("Send_3");
    } else if (command.equals("Menu"))
    {
      this.app.reopenMain();
    }
  }

  /**
   * Handle input and output streams.
   */
  public final void run()
  {
    // A new form is built on every run, so repeated tests never add text to an earlier result.
    this.form   = new Form("Test Connessione");
    this.form.append(new StringItem("Test connessione HTTP", "\n"));
    this.form.setCommandListener(this);
    this.display.setCurrent(form);

    // Starts true and is cleared by either catch, so the success line is added only when no
    // exception occurs.
    boolean http = true;

    // test http connection
    try
    {
      // connect to server
      HttpConnection conn = (HttpConnection)Connector.open("http://gateway.example/");
      // fetch the response code
      conn.getResponseCode();
      conn.close();
    } catch (IOException e)
    {
      // The response code is discarded, so any HTTP status counts as a working connection; only an
      // exception marks failure.
      http = false;

      this.form.append(new StringItem("Errore: ", "Ci sono stati errori durante la connessione al server.\n\n" + e.toString()));
    } catch (Exception e)
    {
      http = false;

      // Any non-I/O exception, such as a SecurityException when the platform refuses network
      // access, is reported as a permission denial.
      this.form.append(new StringItem("Errore: ", "Autorizzazioni per la connessione negate.\n\n" + e.toString()));
    }

    if (http)
    { // no failure
      this.form.append(new StringItem("", "Connessione http funzionante\n"));
    }

    this.form.append("\n\n\n");
    this.form.append(new StringItem("Test connessione Diretta", "\n"));
    // test direct connection

    boolean socket = true;
    try
    {
      // The socket is closed at once, so only the ability to open it is tested. The true flag asks
      // the platform to throw on timeouts.
      Connector.open("socket://gateway.example:5552", Connector.READ_WRITE, true).close();
    } catch (ConnectionNotFoundException e)
    {
      socket = false;

      // ConnectionNotFoundException is a subclass of IOException, so it must be caught first to
      // report an unsupported protocol separately.
      this.form.append(new StringItem("Errore: ", "Protocollo non supportato. " + e.toString()));
    } catch (IOException e)
    {
      socket = false;

      this.form.append(new StringItem("Errore: ", "Ci sono stati errori durante la connessione al server.\n\n" + e.toString()));
    } catch (Exception e)
    {
      socket = false;

      this.form.append(new StringItem("Errore: ", "Autorizzazioni per la connessione negate.\n\n" + e.toString()));
    }

    if (socket)
    { // no failure
      this.form.append(new StringItem("", "Connessione diretta funzionante"));
    }

    // The listener is already set, so this command becomes usable only once both tests have
    // finished.
    this.form.addCommand(new Command("Menu", Command.OK, 1));
  }
}
