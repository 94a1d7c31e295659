/*
 * MIDlet entry point: the constructor gets the Display and builds the Emulator, startApp shows and
 * starts it, and destroyApp clears Emulator.running before stopping and disposing it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JavaGear extends MIDlet {
    private Emulator emulator;
    private static Display display;

    public JavaGear() {
        display = Display.getDisplay(this);
        this.emulator = new Emulator(this);
    }

    public void startApp() {
        display.setCurrent(this.emulator);
        this.emulator.start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        Emulator.running = false;
        if (this.emulator != null) {
            this.emulator.stop();
            this.emulator.dispose();
        }
    }
}
