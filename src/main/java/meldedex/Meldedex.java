package meldedex;

import meldedex.gui.GraphicalExceptionHandler;
import meldedex.gui.MeldedexView;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the MELDEDEX application.
 */
public class Meldedex extends SingleFrameApplication {
    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        // Builds the main view with this application as its owner and shows it as the single
        // frame.
        show(new MeldedexView(this));
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of Meldedex
     */
    public static Meldedex getApplication() {
        // Returns the instance that launch created; it is valid only after launch has run.
        return Application.getInstance(Meldedex.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // Installed before launch so that exceptions on any thread, startup included, go to the
        // graphical handler.
        Thread.setDefaultUncaughtExceptionHandler(new GraphicalExceptionHandler(null, true));
        launch(Meldedex.class, args);
    }
}
