package meldedex.gui;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Reports an uncaught exception from any thread on standard error and in an error dialog over
 * the parent component; when showStackTrace is set the dialog holds the whole stack trace,
 * otherwise only the exception itself.
 */
public class GraphicalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Component parent;
    private final boolean showStackTrace;

    public GraphicalExceptionHandler(Component parent, boolean showStackTrace) {
        this.parent = parent;
        this.showStackTrace = showStackTrace;
    }

    public void uncaughtException(final Thread t, final Throwable e) {
        final StringWriter trace = new StringWriter();
        // The trace is captured once, so standard error and the dialog show the same text.
        e.printStackTrace(new PrintWriter(trace, true));
        // Same prefix as the default handler; print, not println, since the trace already ends its
        // last line.
        System.err.print("Exception in thread \"" + t.getName() + "\" " + trace);

        // The dialog is built on the event dispatch thread, whichever thread failed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Without the trace, the dialog shows only the exception's class and message.
                Object message = e.toString();
                if (showStackTrace) {
                    // 15 rows by 60 columns, in a scroll pane, so a long trace cannot grow the
                    // dialog off screen.
                    JTextArea traceArea = new JTextArea(trace.toString(), 15, 60);
                    traceArea.setEditable(false);
                    message = new JScrollPane(traceArea);
                }
                JOptionPane.showMessageDialog(parent, message, "Error in thread " + t.getName(),
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
