/*
 * Keeps a socket session with the server that pushes incoming SMS, and shows its state on a form
 * and in alerts. run opens the connection, sends one login line, then reads the reply byte by byte
 * into newline-terminated lines. A "W" line means accepted, an "E" line carries an error and ends
 * the session, and an "R" line carries a sender and text that are passed to the app and shown as
 * an alert. The app's receiverActive flag tracks whether the session is live, and the finally
 * block releases the streams. commandAction reads the mode field to decide what each command does,
 * and in reply mode writes on the same output stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Receiver for receiving waiting SMS messages
 */
final class SmsReceiver implements Runnable, CommandListener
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
   * Form for connection status.
   */
  private Form form;

  /**
   * Status item for connection status.
   */
  private StringItem statusItem;

  /**
   * Connection
   */
  private StreamConnection conn  = null;

  /**
   * Input stream
   */
  private DataInputStream  input = null;

  /**
   * Output stream
   */
  private DataOutputStream output = null;

  /**
   * Message field for replying
   */
  private TextField     messageField;

  /**
   * Recipient item for replying
   */
  private StringItem    recipientItem;
  
  /**
   * Mode
   */
  private String mode;
  
  /**
   * Alert to show when message arrives.
   */
  private Alert messageAlert;

  /**
   * The status form is built here so it already exists when run shows it.
   */
  public SmsReceiver(JackSMS app)
  {
    this.app        = app;
    this.display = Display.getDisplay(this.app);

    // initialize form
    buildForm();
  }

  /**
   * Builds the connection status form.
   */
  private void buildForm()
  {
    this.form     = new Form("Ricezione messaggi");

    this.statusItem = new StringItem("Connessione: ", "in corso...");
    this.form.append(this.statusItem);

    this.form.setCommandListener(this);
  }

  /**
   * Handle input and output streams.
   */
  public final void run()
  {
    // Mode "Connect" makes commandAction send the OK command back to the app's navigation.
    this.mode = "Connect";

    this.display.setCurrent(form);

    try
    {
      // connect to the server
      this.conn   = (StreamConnection)Connector.open("socket://gateway.example:5551", Connector.READ_WRITE);
    } catch (IOException e)
    {
      this.statusItem.setText("Fallita");

      this.form.append("\nCi sono stati errori durante la connessione al server.\n\n" + e.toString());

      this.form.addCommand(new Command("OK", Command.OK, 0));

      this.app.receiverActive = false;

      return;
    } catch (Exception e)
    {
      this.statusItem.setText("Fallita");

      this.form.append("\nAutorizzazioni negate.");

      this.form.addCommand(new Command("OK", Command.OK, 0));

      return;
    }

    try
    {
      // The login line is "ID ", the username, a tab, the password and a newline.
      String auth = "ID " + this.app.getSetting("username") + "\t" + this.app.getSetting("password") + "\n";

      // authorise with server
      this.output = this.conn.openDataOutputStream();
      this.output.write(auth.getBytes());
      this.output.flush();

      // Get an input stream to obtain data from the server
      this.input = this.conn.openDataInputStream();

      // String to contain current data char
      char   c    = 0;
      String line = "";

      // read() returns -1 at end of stream, which the cast turns into the same value as (char)-1,
      // so the loop ends when the server closes.
      while (c != (char)-1)
      {
        c = (char)this.input.read();

        // NUL bytes are skipped and do not get the 100 ms pause at the loop's end.
        if (c == (char)0)
        {
          continue;
        }

        if (c != '\n')
        {
          // Each byte becomes one char, so text is not decoded as multi-byte characters.
          line = line + c;
          // not a newline
        } else {
          // got line
          if (line.length() == 0)
          { // its blank
            // An empty line is only a wait signal; continue skips the reset, which is harmless
            // because the line is already empty.
            Thread.sleep(2500); // wait and try again in 2.5s

            continue;
          }

          // got line
          if (line.equals("W"))
          {
            // connection accepted by the server
            this.app.receiverActive = true;

            this.statusItem.setText("Ok");

            this.form.append("\nConnessione effettuata.\nUna notifica ti informerà della ricezione di nuovi SMS.\nLa ricezione degli SMS rimarrà attiva fin quando non chiuderai JackSMS.\n\nPremi OK per tornare al menù.");

            this.form.addCommand(new Command("OK", Command.OK, 0));
          } else {
            // may be message or error
            String msgType = line.substring(0, 1);
            // The type is the first character and the payload starts after one separator. For
            // example, "R 123\thi" gives type "R" and data "123\thi". A one-character line other
            // than "W" throws here and ends the session through the general catch.
            String data    = line.substring(2);

            if (msgType.equals("E"))
            {
              // error
              this.app.receiverActive = false;

              this.form.append("\n" + data);

              this.form.addCommand(new Command("OK", Command.OK, 0));

              // Leaving the loop closes the connection and shows the "Connessione persa" alert
              // below.
              break;
            } else if (msgType.equals("R"))
            {
              // message
              this.app.incrementReceivedCount();

              // The sender is the text before the first tab and the message is everything after
              // it. For example, "123\thi\tyou" gives "123" and "hi\tyou". Data with no tab makes
              // substring throw.
              String from    = data.substring(0, data.indexOf('\t'));
              String message = data.substring(data.indexOf('\t') + 1);

              // wait for any alerts to go away
              while (this.display.getCurrent() == this.messageAlert)
              {
                // Waits until the previous message alert is dismissed, so a new message never
                // hides one the user has not acknowledged.
                Thread.sleep(1000); // wait
              }

              this.app.pushReceivedMessage("Da: " + from + "\n" + message);

              // new message
              this.messageAlert = new Alert("Nuovo messaggio", "Da: " + from + "\n" + message, Image.createImage("/menu/3.png"), AlertType.INFO);

              this.messageAlert.setTimeout(Alert.FOREVER);
              this.messageAlert.addCommand(new Command("OK", Command.OK, 0));

              // After the alert is dismissed, the display returns to the screen that was showing
              // when it appeared.
              this.display.setCurrent(this.messageAlert, this.display.getCurrent());
            }
          }

          line = "";
        }

        // Pauses after every byte that is not NUL, which slows reading to about ten bytes per
        // second.
        Thread.sleep(100);
      }

      // log down
      this.app.receiverActive = false;

      this.conn.close();

      // alert
      Alert alert = new Alert("Connessione persa", "La ricezione degli SMS è ora disattivata.", null, AlertType.WARNING);
      alert.setTimeout(Alert.FOREVER);
      alert.addCommand(new Command("OK", Command.OK, 0));

      this.display.setCurrent(alert);
    } catch (Exception e)
    {
      this.app.receiverActive = false;

      Alert alert = new Alert("I/O Error", "Errori nella  comunicazione con il server: " + e.toString(), null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);

      this.display.setCurrent(alert);
      this.form.addCommand(new Command("OK", Command.OK, 0));

      // The return still runs the finally block, so the streams are closed on error too.
      return;
    } finally
    {
      // Runs on every exit from the session try, so receiverActive ends false and each non-null
      // resource is closed and its field cleared.
      this.app.receiverActive = false;

      // close streams
      try
      {
        if (this.input != null)
        {
          this.input.close();
          this.input = null;
        }

        if (this.output != null)
        {
          this.output.close();
          this.output = null;
        }

        if (this.conn != null)
        {
          this.conn.close();
          this.conn = null;
        }
      } catch (Exception e)
      {
      }
    }
  }

  /**
   * Handle button commands
   */
  public final void commandAction(Command c, Displayable disp)
  {
    String command = c.getLabel();

    // replying
    if (this.mode.equals("Reply"))
    {
      // exit
      if (command.equals("Esci"))
      { // user quitting
        this.app.handleNavigation("Connect");
      }

      if (command.equals("Invia"))
      { // user sending
        try
        { // write the recipient, and the reply message
          // The reply is sent as one protocol line: "S", a tab, the recipient, a tab and the
          // message. Newlines in the message are replaced by spaces so they cannot split the line.
          // Write errors are swallowed.
          this.output.write(("S\t" + this.recipientItem.getText().trim() + "\t" + this.messageField.getString().replace('\n', ' ').trim() + "\n").getBytes());
        } catch (Exception e)
        {
        }
      }
    }

    if (this.mode.equals("Connect"))
    { // connecting
      // Only the OK command is handled in connect mode; it leaves the status form.
      if (command.equals("OK"))
      {
        this.app.handleNavigation("Connect");
      }
    }
  }
}
