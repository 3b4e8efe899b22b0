// Aggiorna il contatore dei caratteri nel titolo del testo SMS finché la schermata di scrittura resta aperta

final class PollTask implements Runnable {

    private JackSMS app;

    public PollTask(JackSMS app) {
        this.app = app;
    }

    public void run() {
        while ("Send_3".equals(app.currentScreen)) {
            app.updateTitle();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
