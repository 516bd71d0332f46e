import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start, shows it and runs its thread, and ends
 * the game when the application is destroyed.
 */
public final class GloftGANG extends MIDlet {
    static GloftGANG instance;
    static MIDlet midlet;
    private Game game;

    public GloftGANG() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.shutdown();
        }
        notifyDestroyed();
    }
}
