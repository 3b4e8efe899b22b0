/*
 * Runs as a background ticker that refreshes the size item from the midlet's trafficBytes counter
 * and the time item from a seconds counter once per second until stopTimer is called. The counter
 * starts at the constructor's value, and the ticker writes one final reading when it stops.
 */
import javax.microedition.lcdui.StringItem;

/*
* Cronometra il tempo di invio e mostra
* la dimensione del messaggio che stiamo inviando.
*/
final class TransferTimer implements Runnable {
    StringItem timeItem;
    StringItem sizeItem;
    /**
     * Volatile so that a stopTimer call from another thread is seen by the loop in run.
     */
    private volatile boolean stop = false;
    private int seconds = 0;
    private JackSMS midlet;

    public TransferTimer(StringItem timeItem, StringItem sizeItem, int seconds, JackSMS midlet) {
        this.midlet = midlet;
        this.timeItem = timeItem;
        this.sizeItem = sizeItem;
        this.seconds = seconds;
    }

    public final void stopTimer() {
        this.stop = true;
    }

    public final int getElapsedSeconds() {
        return this.seconds;
    }

    public final void run() {
        while (!this.stop) {
            this.sizeItem.setText("" + midlet.trafficBytes + " bytes");
            // Below a minute the item shows plain seconds. From 60 on it shows minutes and seconds
            // without zero padding, so 65 shows 1:5.
            if (this.seconds < 60) {
                this.timeItem.setText("" + this.seconds + "");
            } else {
                this.timeItem.setText("" + this.seconds / 60 + ":" + this.seconds % 60 + " ");
            }
            ++this.seconds;
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
        // The final size adds whole kilobytes by integer division, so 3000 bytes reads 3000 bytes
        // (2.
        this.sizeItem.setText("" + midlet.trafficBytes + " bytes (" + midlet.trafficBytes / 1024 + "");
        if (this.seconds < 60) {
            this.timeItem.setText("" + this.seconds + "");
        } else {
            this.timeItem.setText("" + this.seconds / 60 + ":" + this.seconds % 60 + " ");
        }
        // This leaves the counter one past the last displayed value, which is what
        // getElapsedSeconds returns afterwards.
        ++this.seconds;
    }
}
