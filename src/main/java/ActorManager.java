import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the program's start. It creates the one game canvas and shows it.
 */
public final class ActorManager extends MIDlet {
    /**
     * The running game canvas.
     */
    public static MainGameCanvas instance;

    static ActorManager midlet;

    static Display display;

    public ActorManager() {
        midlet = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        if (instance == null) {
            instance = new MainGameCanvas();
        }
        display.setCurrent(instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet.
     */
    public static void quit() {
        midlet.notifyDestroyed();
    }
}
