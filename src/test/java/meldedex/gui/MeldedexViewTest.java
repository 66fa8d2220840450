/*
 * Launches the real program once for the whole class through Meldedex.main, then finds the view
 * and the image panel by their component names. Tests fire the view's actions on the event
 * dispatch thread, answer the file choosers by approving a given file, turn image pixel
 * coordinates into panel mouse events, and check colours painted into an offscreen image. All
 * tests share one window, panel and results table, so rows build up from test to test; each test
 * reopens the image, and checks compare against the last row or a count taken first.
 */
package meldedex.gui;

import static org.junit.Assert.*;

import meldedex.Meldedex;
import meldedex.globals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.ini4j.Ini;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window as a user would: started by Meldedex.main, through the view's actions
 * and controls, with mouse events dispatched to the image panel. A 60 x 40 white PNG is the item.
 */
public class MeldedexViewTest {

    /**
     * The folder exists before startProgram runs and is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static because the program starts once and every test drives the same window.
     */
    private static MeldedexView view;
    private static ImageCalcPanel panel;
    private static File image;

    @BeforeClass
    public static void startProgram() throws Exception {
        // A plain white 60 × 40 image, so any red or other colour seen on the panel comes from the
        // program.
        BufferedImage white = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = white.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 40);
        image = folder.newFile("item.png");
        ImageIO.write(white, "png", image);

        Meldedex.main(new String[0]);
        // The empty task waits until events queued so far have run, so the main view exists before
        // it is read.
        onEdt(() -> { });
        view = (MeldedexView) Meldedex.getApplication().getMainView();
        panel = (ImageCalcPanel) find(view.getRootPane(), "imageCalcPanel");
    }

    // Start ===============================================
    @Test
    public void mainWindowIsTitledAndMonitorsThePanel() throws Exception {
        assertEquals("MELDEDEX v1.1", view.getFrame().getTitle());
        assertTrue(view.getFrame().isShowing());
        // Calls the panel's monitor directly; the label changing shows the panel reports to this
        // view.
        onEdt(() -> panel.mon.statusMessage("Performing Flood Fill"));
        assertEquals("Performing Flood Fill", ((JLabel) find(view.getRootPane(), "statusMessageLabel")).getText());
    }

    @Test
    public void uncaughtExceptionOnAnotherThreadIsReportedInADialog() throws Exception {
        // The thread's exception reaches the program's default handler; a JTextArea appears only
        // when that handler shows the whole trace.
        Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
        worker.start();
        worker.join();
        JTextArea trace = awaitInWindows(JTextArea.class);
        assertNotNull("no error dialog", trace);
        // The trace text starts with the exception's own string, as printStackTrace writes it.
        assertTrue(trace.getText().startsWith("java.lang.IllegalStateException: worker failed"));
        Window dialog = SwingUtilities.getWindowAncestor(trace);
        // Closing the dialog keeps later window searches from finding it.
        onEdt(dialog::dispose);
    }

    // Image ===============================================
    @Test
    public void openShowsTheImageAndRemembersItsFolder() throws Exception {
        choose("openImage", image);
        assertEquals(Color.WHITE, paintedAt(30, 20));
        // Opening from the temporary folder must store that folder in globals.
        assertEquals(folder.getRoot().getPath(), globals.get_img_open_dir());
    }

    @Test
    public void unreadableFileIsReportedAndFillWithoutAnImageLeavesNoModeSelected() throws Exception {
        File broken = folder.newFile("broken.png");
        // A short binary file the loader is expected to reject, tried after an empty text file.
        Files.write(broken.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0});
        for (File file : new File[] {folder.newFile("notes.txt"), broken}) {
            choose("openImage", file);
            // With no image loaded, the panel is expected to paint this grey where the picture
            // would be.
            assertEquals(new Color(153, 153, 153), paintedAt(30, 20));
            String status = ((JLabel) find(view.getRootPane(), "statusMessageLabel")).getText();
            assertTrue(status, status.startsWith("Unable to load " + file.getAbsolutePath()));
            // A failed load must not leave the progress bar spinning.
            assertFalse(((JProgressBar) find(view.getRootPane(), "progressBar")).isIndeterminate());
        }
        // The test expects fill with no image loaded to leave all three toggles off.
        click("fillToggleButton");
        assertModeSelected(null);
    }

    @Test
    public void calibrationTakesTwoClicksThenSelectsDraw() throws Exception {
        choose("openImage", image);
        click("calibrateToggleButton");
        assertModeSelected("calibrateToggleButton");
        press(0, 0);
        assertFalse(panel.calibrateDone);
        // Opposite corners (0,0) and (59,39) make a 59 × 39 frame, so the count is 59 × 39 = 2301.
        press(59, 39);
        assertTrue(panel.calibrateDone);
        assertModeSelected("drawToggleButton");
        assertEquals(59 * 39, panel.countFramePixels());
        // Starting calibration again and pressing once clears calibrateDone until the second point
        // comes.
        click("calibrateToggleButton");
        press(10, 10);
        assertFalse(panel.calibrateDone);
    }

    @Test
    public void drawnOutlineIsFilledInsideOnly() throws Exception {
        choose("openImage", image);
        click("drawToggleButton");
        outline(10, 10, 30, 30);
        // The outline sets only the border points; (20,20) is inside and stays unset.
        assertTrue(panel.getPoint(10, 10) && panel.getPoint(30, 20) && panel.getPoint(10, 20));
        assertFalse(panel.getPoint(20, 20));
        click("fillToggleButton");
        press(20, 20);
        assertEquals(Color.RED, paintedAt(20, 20));
        assertEquals(Color.WHITE, paintedAt(40, 20));
        // The filled square runs from 10 to 30 inclusive, giving 21 × 21 = 441 pixels with the
        // border included.
        assertEquals(21 * 21, panel.countSelectionPixels());
    }

    @Test
    public void showSelectionHidesAndShowsTheRed() throws Exception {
        openCalibrateAndFill();
        click("showSelectionCheckBox");
        assertEquals(Color.WHITE, paintedAt(20, 20));
        click("showSelectionCheckBox");
        assertEquals(Color.RED, paintedAt(20, 20));
    }

    @Test
    public void clearSelectionRemovesTheRed() throws Exception {
        openCalibrateAndFill();
        act("clearSelection");
        assertEquals(0, panel.countSelectionPixels());
    }

    @Test
    public void zoomActionsChangeTheScale() throws Exception {
        choose("openImage", image);
        // The expected fit scale is the smaller of the two panel-to-image ratios.
        double fit = Math.min(panel.getWidth() / 60.0, panel.getHeight() / 40.0);
        assertEquals(fit, panel.scale, 1e-9);
        act("actualSize");
        assertEquals(1.0, panel.scale, 1e-9);
        act("zoomIn");
        // The test expects each zoom step to be 0.05: from 1.0 to 1.05, then two steps back to
        // 0.95.
        assertEquals(1.05, panel.scale, 1e-9);
        act("zoomOut");
        act("zoomOut");
        assertEquals(0.95, panel.scale, 1e-9);
        act("zoomToFit");
        assertEquals(fit, panel.scale, 1e-9);
    }

    // Measuring and results ===============================
    @Test
    public void measureBeforeCalibratingShowsTheMessageAndAddsNoRow() throws Exception {
        choose("openImage", image);
        // The row count is taken first because the shared table already holds rows from other
        // tests.
        int rows = table().getRowCount();
        act("measure");
        assertEquals(rows, table().getRowCount());
        int x = panel.getWidth() / 2;
        // Samples a point above the panel's centre, where the test expects the blue of the
        // calibrate-first message.
        int y = (int) (panel.getHeight() / 2 - 62.5) + 10;
        assertEquals(Color.BLUE, new Color(paint().getRGB(x, y)));
        click("drawToggleButton");
        // Choosing a mode must hide the message.
        assertNotEquals(Color.BLUE, new Color(paint().getRGB(x, y)));
    }

    @Test
    public void measureAddsARowWithPixelsPercentageAndArea() throws Exception {
        openCalibrateAndFill();
        // Profile index 1 is expected to be "Letter", 8.5 by 11.0.
        chooseProfileAndTag(1, "leaf 1");
        act("measure");
        double percentage = 441.0 / 2301 * 100;
        assertRow(new Object[] {"item.png", "leaf 1", 2301, 441, percentage, percentage / 100 * 8.5 * 11.0, "Letter"});

        click("drawToggleButton");
        // The selection is not cleared, so an 11 × 11 square adds 121 pixels: 441 + 121 = 562.
        outline(40, 10, 50, 20);
        click("fillToggleButton");
        press(45, 15);
        act("measure");
        percentage = 562.0 / 2301 * 100;
        assertRow(new Object[] {"item.png", "leaf 1", 2301, 562, percentage, percentage / 100 * 8.5 * 11.0, "Letter"});
    }

    @Test
    public void withoutAreaComputationsTheProfileIsDisabledAndAreaStaysEmpty() throws Exception {
        assertFalse("area file missing at start", startWithoutAreaFile());
        globals.AreaCalcEnable = false;
        try {
            MeldedexView[] other = new MeldedexView[1];
            // A second view built while AreaCalcEnable is false must disable its combo box; the
            // shared view keeps its enabled combo, yet its measure leaves the area null.
            onEdt(() -> other[0] = new MeldedexView(Meldedex.getApplication()));
            assertFalse(find(other[0].getComponent(), "areaProfileComboBox").isEnabled());
            openCalibrateAndFill();
            chooseProfileAndTag(0, "");
            act("measure");
            assertRow(new Object[] {"item.png", "", 2301, 441, 441.0 / 2301 * 100, null, null});
        } finally {
            // Restores the flag so that tests run later still compute areas.
            globals.AreaCalcEnable = true;
        }
    }

    @Test
    public void exportWritesTheTableAsCsv() throws Exception {
        openCalibrateAndFill();
        // Profile index 0 is expected to be "A4", 21.0 by 29.7.
        chooseProfileAndTag(0, "");
        act("measure");
        File csv = new File(folder.newFolder("export"), "results.csv");
        choose("exportResults", csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line for each table row.
        assertEquals(table().getRowCount() + 1, lines.size());
        assertEquals("Filename,Tag,Frame Pixels,Selected Pixels,Selected %,Selected Area,Area Type", lines.get(0));
        double percentage = 441.0 / 2301 * 100;
        // The expected doubles use Java's own double-to-string form, which is how the CSV writer
        // appends them.
        assertEquals("item.png,,2301,441," + percentage + "," + percentage / 100 * 21.0 * 29.7 + ",A4",
                lines.get(lines.size() - 1));
        assertEquals(csv.getParent(), globals.get_export_open_dir());
    }

    // Helpers =============================================
    /** Initialises a fresh copy of globals, as a start does, with no area file; gives its AreaCalcEnable. */
    private static boolean startWithoutAreaFile() throws Exception {
        // Moves the area file aside, then initialises globals again, so its start sees the file
        // missing.
        File areaFile = new File(globals.areaFileName);
        File moved = new File(globals.areaFileName + ".moved");
        assertTrue(areaFile.renameTo(moved));
        // Loading through a new class loader whose parent is the platform loader gives a second,
        // fresh globals class; the test's own globals is left as it was.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {
                globals.class.getProtectionDomain().getCodeSource().getLocation(),
                Ini.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader())) {
            ExecutorService starter = Executors.newSingleThreadExecutor();
            // Initialising the class is expected to show a dialog, so it runs on another thread
            // while this one waits for that dialog and closes it.
            Future<Boolean> enabled = starter.submit(() ->
                    Class.forName("meldedex.globals", true, fresh).getField("AreaCalcEnable").getBoolean(null));
            starter.shutdown();
            JOptionPane dialog = awaitInWindows(JOptionPane.class);
            assertNotNull("no dialog", dialog);
            onEdt(SwingUtilities.getWindowAncestor(dialog)::dispose);
            // Waits for initialisation to finish and returns the flag it set.
            return enabled.get();
        } finally {
            // The area file is put back even when an assertion fails.
            moved.renameTo(areaFile);
        }
    }

    /**
     * Calibrates on the full 2301-pixel frame and fills a 21 × 21 square, giving 441 selected
     * pixels.
     */
    private static void openCalibrateAndFill() throws Exception {
        choose("openImage", image);
        click("calibrateToggleButton");
        press(0, 0);
        press(59, 39);
        outline(10, 10, 30, 30);
        click("fillToggleButton");
        press(20, 20);
    }

    private static void chooseProfileAndTag(int profile, String tag) throws Exception {
        onEdt(() -> {
            ((JComboBox) find(view.getRootPane(), "areaProfileComboBox")).setSelectedIndex(profile);
            ((JTextField) find(view.getRootPane(), "tagTextField")).setText(tag);
        });
    }

    private static void onEdt(Runnable r) throws Exception {
        // Blocks until the task has run on the event dispatch thread.
        SwingUtilities.invokeAndWait(r);
    }

    private static Runnable action(String name) {
        // Looks up the action by name in the view's action map and fires it as a button would.
        return () -> view.getContext().getActionMap(view).get(name)
                .actionPerformed(new ActionEvent(view.getFrame(), ActionEvent.ACTION_PERFORMED, name));
    }

    private static void act(String name) throws Exception {
        onEdt(action(name));
    }

    /** Runs an action that asks for a file and answers its chooser with the file. */
    private static void choose(String name, File file) throws Exception {
        // invokeLater because the action blocks in a modal chooser; waiting on it with
        // invokeAndWait would never return.
        SwingUtilities.invokeLater(action(name));
        JFileChooser shown = awaitInWindows(JFileChooser.class);
        onEdt(() -> {
            shown.setSelectedFile(file);
            shown.approveSelection();
        });
        // Once the chooser closes, the action continues on the event thread; this empty task waits
        // until it has finished.
        onEdt(() -> { });
    }

    private static void click(String name) throws Exception {
        onEdt(() -> ((AbstractButton) find(view.getRootPane(), name)).doClick());
    }

    private static void assertModeSelected(String name) {
        for (String mode : new String[] {"calibrateToggleButton", "drawToggleButton", "fillToggleButton"}) {
            // Each toggle must be selected exactly when it is the named one, so a null name
            // requires all three off.
            assertEquals(mode, mode.equals(name), ((AbstractButton) find(view.getRootPane(), mode)).isSelected());
        }
    }

    private static JTable table() {
        return (JTable) find(view.getRootPane(), "resultsTable");
    }

    private static void assertRow(Object[] expected) {
        JTable table = table();
        for (int column = 0; column < expected.length; column++) {
            assertEquals(expected[column], table.getValueAt(table.getRowCount() - 1, column));
        }
    }

    /** Mouse events at image pixels, mapped to the panel as it is zoomed. */
    private static void mouse(int id, int x, int y) throws Exception {
        // Maps an image pixel to panel coordinates, rounding up: at scale 2 with translation 10,
        // pixel 30 becomes 70.
        int px = (int) Math.ceil(x * panel.scale + panel.translation_x);
        int py = (int) Math.ceil(y * panel.scale + panel.translation_y);
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
                MouseEvent.BUTTON1_DOWN_MASK, px, py, 1, false, MouseEvent.BUTTON1)));
    }

    private static void press(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    /** Drags three sides of a rectangle with the left button; the release closes the fourth. */
    private static void outline(int x0, int y0, int x1, int y1) throws Exception {
        // Presses at (x0,y0) and drags to the other three corners; the release at (x0,y1) closes
        // the fourth side.
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y0);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
        mouse(MouseEvent.MOUSE_DRAGGED, x0, y1);
        mouse(MouseEvent.MOUSE_RELEASED, x0, y1);
    }

    private static BufferedImage paint() throws Exception {
        // Renders the panel at its current size into an offscreen image, on the event thread, for
        // pixel checks.
        BufferedImage shown = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            Graphics g = shown.getGraphics();
            panel.paint(g);
            g.dispose();
        });
        return shown;
    }

    /** The colour the panel shows at an image pixel. */
    private static Color paintedAt(int x, int y) throws Exception {
        return new Color(paint().getRGB((int) Math.ceil(x * panel.scale + panel.translation_x),
                (int) Math.ceil(y * panel.scale + panel.translation_y)));
    }

    private static Component find(Component c, String name) {
        return search(c, component -> name.equals(component.getName()));
    }

    /** Waits up to ten seconds for a showing window to hold a component of the type. */
    private static <T> T awaitInWindows(Class<T> type) throws InterruptedException {
        T found = null;
        // Polls up to 200 times at 50 ms, ten seconds in all, and returns null on timeout, which
        // the callers then assert against.
        for (int i = 0; i < 200 && found == null; i++) {
            Thread.sleep(50);
            found = findInWindows(type);
        }
        return found;
    }

    private static <T> T findInWindows(Class<T> type) {
        for (Window window : Window.getWindows()) {
            // Only showing windows are searched, so disposed dialogs are skipped.
            Component found = window.isShowing() ? search(window, type::isInstance) : null;
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    private static Component search(Component c, Predicate<Component> wanted) {
        // Searches depth first, parent before children, and returns the first match.
        if (wanted.test(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = search(child, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
