package javax.microedition.lcdui;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Acts as the user of the MIDlet running in MicroEmulator's headless host: presses commands by
 * label, picks list rows, types into fields and reads what the screen shows. Lives in this package
 * to reach the commands and listeners MicroEmulator keeps package-private. Also starts the gateway
 * stand-in (stubs/Gateway.java) and reads its log.
 */
public final class Phone {
    public static MIDlet midlet;
    public static Display display;
    public static Path gatewayDir;
    private static Process gateway;
    private static final ArrayList<String> gatewayLog = new ArrayList<String>();

    /** Starts the MIDlet as the host does (memory RMS unless hostArgs say otherwise) and waits for its first screen. */
    public static void start(String... hostArgs) throws Exception {
        final java.util.List<String> args = new ArrayList<String>(java.util.Arrays.asList(hostArgs));
        args.addAll(java.util.Arrays.asList("--appclassloader", "system", "JackSMS"));
        new Thread(() -> Headless.main(args.toArray(new String[0]))).start();
        long end = System.currentTimeMillis() + 20000;
        // the MIDlet's own Display is made by its first getDisplay call: wait for it, not make another
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        while (current() == null) {
            Thread.sleep(20);
        }
    }

    /** Starts the gateway stand-in from stubs/ with its data copied to a fresh folder. */
    public static void startGateway() throws Exception {
        File stubs = new File(System.getProperty("gateway.dir", "stubs"));
        gatewayDir = Files.createTempDirectory("gateway");
        for (String f : new String[] {"services.txt", "users.txt"}) {
            Files.copy(new File(stubs, f).toPath(), gatewayDir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
        }
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                new File(stubs, "Gateway.java").getPath(), gatewayDir.toString(), System.getProperty("http.proxyPort"));
        pb.redirectErrorStream(true);
        final Process p = gateway = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (gatewayLog) {
                        gatewayLog.add(line);
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        gatewayLine("ready");
    }

    public static void stopGateway() throws InterruptedException {
        gateway.destroy();
        gateway.waitFor();
    }

    /** Waits for a gateway log line starting with prefix, and returns it. */
    public static String gatewayLine(String prefix) throws InterruptedException {
        return gatewayLines(prefix, 1).get(0);
    }

    /** Waits until the gateway has logged at least n lines starting with prefix, and returns them all. */
    public static java.util.List<String> gatewayLines(String prefix, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            java.util.List<String> found = new ArrayList<String>();
            synchronized (gatewayLog) {
                for (String line : gatewayLog) {
                    if (line.startsWith(prefix)) {
                        found.add(line);
                    }
                }
            }
            if (found.size() >= n) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("gateway never logged " + n + " of " + prefix + ": " + gatewayLog);
    }

    public static Displayable current() {
        return display.getCurrent();
    }

    /** Waits until the screen titled title is shown, and returns it. */
    public static Displayable waitFor(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("expected screen " + title + ", shown: " + describe(current()));
    }

    /** Runs on the emulator's event thread, after every screen change already asked for. */
    private static void onEventThread(Runnable r) throws InterruptedException {
        for (int tries = 0; tries < 30; tries++) {
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(() -> {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            });
            if (done.await(500, TimeUnit.MILLISECONDS)) {
                return;
            }
            // a MIDlet that was destroyed runs nothing more: follow the one the host shows now
            if (MIDletBridge.getCurrentMIDlet() == null) {
                return;
            } else {
                midlet = MIDletBridge.getCurrentMIDlet();
                display = Display.getDisplay(midlet);
            }
        }
        throw new AssertionError("event thread busy");
    }

    /** Presses the command with this label on the current screen, once the screen offers it. */
    public static void press(String label) throws InterruptedException {
        settle();
        long end = System.currentTimeMillis() + 15000;
        Displayable d;
        Command found = null;
        do {
            d = current();
            for (Object o : d.getCommands()) {
                if (((Command) o).getLabel().equals(label)) {
                    found = (Command) o;
                }
            }
            if (found == null && System.currentTimeMillis() > end) {
                throw new AssertionError("no command " + label + " on " + describe(d));
            }
        } while (found == null && sleep());
        final Command c = found;
        final Displayable shown = d;
        onEventThread(() -> shown.getCommandListener().commandAction(c, shown));
        settle();
    }

    /** Waits until the screen shows text, and returns all it shows. */
    public static String waitForText(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!screen().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + text + ", shown: " + screen());
            }
            Thread.sleep(50);
        }
        return screen();
    }

    /** Moves the highlight of the current list to the row text (or "-> text", the last used), else the first that starts with it. */
    public static List mark(String text) throws InterruptedException {
        settle();
        if (!(current() instanceof List)) {
            throw new AssertionError("no list to pick " + text + " from: " + describe(current()));
        }
        List l = (List) current();
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < l.size(); i++) {
                String row = l.getString(i);
                if (pass == 0 ? row.equals(text) : pass == 1 ? row.equals("-> " + text) : row.startsWith(text)) {
                    l.setSelectedIndex(i, true);
                    return l;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + describe(l));
    }

    /** Picks the row that starts with text in the current list, as the select key does. */
    public static void pick(String text) throws InterruptedException {
        final List l = mark(text);
        onEventThread(() -> l.getCommandListener().commandAction(List.SELECT_COMMAND, l));
        settle();
    }

    /** Impostazioni > Accesso: saves the app's own account, then back to the main menu. */
    public static void login(String user, String password) throws InterruptedException {
        pick("Impostazioni");
        pick("Accesso");
        type("Username", user);
        type("Password", password);
        press("Salva");
        press("Indietro");
        waitFor("JackSMS");
    }

    /** Impostazioni > section: ticks entry index of choice group (as for tick), Salva, back to the menu. */
    public static void setOption(String section, String group, int index) throws InterruptedException {
        pick("Impostazioni");
        pick(section);
        tick(group, index, true);
        press("Salva");
        press("Indietro");
        waitFor("JackSMS");
    }

    /** Rubrica > Aggiungi: a contact, ticked as favourite or not; back to the menu. */
    public static void addContact(String name, String number, boolean favourite) throws InterruptedException {
        pick("Rubrica");
        press("Aggiungi");
        type("Nome", name);
        type("Numero", number);
        tick("#0", 0, favourite);
        press("Salva");
        waitFor("Rubrica");
        press("Indietro");
        waitFor("JackSMS");
    }

    /** Waits for the text box of the SMS being written, and returns it. */
    public static TextBox textScreen() throws InterruptedException {
        for (int i = 0; i < 500 && !(current() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        settle();
        return (TextBox) current();
    }

    /** Nuovo SMS: the account (through "Altri" if the list offers only the last one), recipient, text, Invia. */
    public static void sendSms(String account, String to, String text) throws InterruptedException {
        pick("Nuovo SMS");
        if (current() instanceof List) {
            if (((List) current()).getString(1).equals("Altri")) {
                pick("Altri");
            }
            pick(account);
        }
        type("Destinatario", to);
        press("Scrivi");
        textScreen();
        type("", text);
        press("Invia");
    }

    /** Servizi > Aggiungi: a sending account for service, fields typed in form order; back to the menu. */
    public static void addAccount(String service, String name, String... fields) throws InterruptedException {
        pick("Servizi");
        press("Aggiungi");
        pick(service);
        waitFor("Aggiungi dati");
        type("Nome account", name);
        Form f = (Form) current();
        int n = 0;
        for (int i = 0; i < f.size() && n < fields.length; i++) {
            if (f.get(i) instanceof TextField && !f.get(i).getLabel().contains("Nome account")) {
                ((TextField) f.get(i)).setString(fields[n++]);
            }
        }
        press("Salva");
        waitFor("Servizi d'invio");
        press("Indietro");
        waitFor("JackSMS");
    }

    /** Types text into the text box, or into the form's field with this label. */
    public static void type(String label, String text) throws InterruptedException {
        settle();
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(text);
            return;
        }
        TextField f = (TextField) item(label);
        f.setString(text);
        ((Form) d).fireItemStateListener(f);
    }

    /** Sets entry index of the choice group with this label (or the n-th unlabelled one). */
    public static void tick(String label, int index, boolean on) throws InterruptedException {
        settle();
        ChoiceGroup c = (ChoiceGroup) item(label);
        c.setSelectedIndex(index, on);
        final Form f = (Form) current();
        onEventThread(() -> f.fireItemStateListener(c));
        settle();
    }

    /** Moves the gauge of the current form. */
    public static void gauge(int value) throws InterruptedException {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof Gauge) {
                final Gauge g = (Gauge) f.get(i);
                g.setValue(value);
                onEventThread(() -> f.fireItemStateListener(g));
            }
        }
    }

    /** The item whose label starts with label; "#n" names the n-th choice group. */
    public static Item item(String label) {
        Form f = (Form) current();
        int n = label.startsWith("#") ? Integer.parseInt(label.substring(1)) : -1;
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (n >= 0 ? it instanceof ChoiceGroup && n-- == 0 : it.getLabel() != null && it.getLabel().trim().startsWith(label)) {
                return it;
            }
        }
        throw new AssertionError("no item " + label + " in " + describe(f));
    }

    /** Waits for an alert, returns its text and dismisses it. */
    public static String alert() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!(current() instanceof Alert)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected an alert, shown: " + describe(current()));
            }
            Thread.sleep(20);
        }
        Alert a = (Alert) current();
        String text = a.getTitle() + ": " + a.getString();
        press(((Command) a.getCommands().get(0)).getLabel());
        return text;
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(50);
        return true;
    }

    /** Lets pending screen changes reach the display. */
    public static void settle() throws InterruptedException {
        onEventThread(() -> { });
        Thread.sleep(30);
        onEventThread(() -> { });
    }

    /** Everything the screen shows, as text. */
    public static String describe(Displayable d) {
        if (d == null) {
            return "nothing";
        }
        StringBuilder b = new StringBuilder("[" + d.getTitle() + "]");
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append('\n').append(((List) d).getString(i));
            }
        } else if (d instanceof TextBox) {
            b.append('\n').append(((TextBox) d).getString());
        } else if (d instanceof Alert) {
            b.append('\n').append(((Alert) d).getString());
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                b.append('\n').append(it.getLabel() == null ? "" : it.getLabel());
                if (it instanceof StringItem) {
                    b.append(((StringItem) it).getText());
                } else if (it instanceof TextField) {
                    b.append(((TextField) it).getString());
                } else if (it instanceof ChoiceGroup) {
                    ChoiceGroup c = (ChoiceGroup) it;
                    for (int j = 0; j < c.size(); j++) {
                        b.append(c.isSelected(j) ? " [x] " : " [ ] ").append(c.getString(j));
                    }
                }
            }
        }
        return b.toString();
    }

    /** The current screen as text. */
    public static String screen() throws InterruptedException {
        settle();
        return describe(current());
    }
}
