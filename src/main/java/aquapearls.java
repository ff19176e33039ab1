import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it hands its display to the game canvas.
 */
public final class aquapearls extends MIDlet {
    public static aquapearls instance;

    public aquapearls() {
        // Set when the object is built, before startApp.
        instance = this;
    }

    protected final void startApp() {
        // startApp also runs on resume after pauseApp, and every call makes a new canvas.
        MainCanvas canvas = new MainCanvas(Display.getDisplay(this), this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.loadLogos();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
