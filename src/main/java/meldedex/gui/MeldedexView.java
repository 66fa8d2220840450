/*
 * Builds the main window, wires each control to a named action and forwards user commands to the
 * image panel, which reports status, progress, busy state and mode changes back through the
 * StatusMonitor methods. Opening an image resets the panel and clears the mode toggles before
 * loading the file. Measuring works only once the panel's calibrateDone is set: it reads pixel
 * counts and the percentage from the panel, adds an area when a profile applies, and appends a row
 * to the results table's DefaultTableModel. Exporting walks that same model into a CSV file, and
 * both file choosers start in, and store, folders held in globals.
 */
package meldedex.gui;

import meldedex.data.AreaProfile;
import meldedex.data.REntry;
import meldedex.globals;
import meldedex.interfaces.StatusMonitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame: the image panel, its controls, the results table and the
 * status bar. It is the image panel's StatusMonitor.
 */
public class MeldedexView extends FrameView implements StatusMonitor {

    // the open image, named in each results row
    private File imageFile = null;

    /**
     * initComponents must run first, because every component field stays null until it does.
     */
    public MeldedexView(SingleFrameApplication app) {
        super(app);

        initComponents();

        getFrame().setTitle(globals.getAppNameString());
        // Registers this view as the monitor, so the panel's callbacks update this window's status
        // bar and toggles.
        imageCalcPanel.setMonitor(this);
        // Profiles are added in the order globals gives them; a JComboBox's default model selects
        // the first item added.
        for (AreaProfile profile : globals.areaProfiles.getProfiles()) {
            areaProfileComboBox.addItem(profile);
        }
        // A disabled combo box still has a selected item, so measure also checks AreaCalcEnable
        // before it computes an area.
        areaProfileComboBox.setEnabled(globals.AreaCalcEnable);
    }

    @Action
    public void openImage() {
        // The chooser opens in the last folder an image came from; on cancel the method returns
        // and the current image stays open.
        JFileChooser chooser = new JFileChooser(globals.get_img_open_dir());
        if (chooser.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        imageFile = chooser.getSelectedFile();
        // Stores the image's folder in globals so the next open dialog starts there.
        globals.set_img_open_dir(imageFile.getParent());
        // The panel is reset and the toggles cleared before the new file loads, so no mode or
        // selection carries over from the previous image.
        imageCalcPanel.reset();
        ModeChanging(ImageCalcPanel.MODE_NOOP);
        imageCalcPanel.startProcess(imageFile);
        imageCalcPanel.zoomToFit();
    }

    @Action
    public void calibrate() {
        chooseMode(ImageCalcPanel.MODE_CALIBRATE);
    }

    @Action
    public void draw() {
        chooseMode(ImageCalcPanel.MODE_DRAW);
    }

    @Action
    public void fill() {
        chooseMode(ImageCalcPanel.MODE_FILL);
    }

    /**
     * Hides any message on the panel, such as the calibrate-first notice from measure, then
     * repaints so the change shows at once.
     */
    private void chooseMode(int mode) {
        imageCalcPanel.hideMessage();
        imageCalcPanel.setMode(mode);
        imageCalcPanel.repaint();
    }

    @Action
    public void clearSelection() {
        imageCalcPanel.clearSelection();
    }

    @Action
    public void showSelection() {
        // Reads the checkbox after the click has already toggled it, so the panel gets the new
        // state.
        imageCalcPanel.setShowSelection(showSelectionCheckBox.isSelected());
    }

    @Action
    public void zoomIn() {
        imageCalcPanel.increaseZoom();
    }

    @Action
    public void zoomOut() {
        imageCalcPanel.decreaseZoom();
    }

    @Action
    public void zoomToFit() {
        imageCalcPanel.zoomToFit();
    }

    @Action
    public void actualSize() {
        imageCalcPanel.resetZoom();
    }

    /**
     * Adds a results row for the red selection; before calibration the panel asks for it instead.
     */
    @Action
    public void measure() {
        // Without calibration the panel shows the resource map's message instead; the repaint
        // makes it appear, and no row is added.
        if (!imageCalcPanel.calibrateDone) {
            imageCalcPanel.showMessage(getResourceMap().getString("calibrateFirst.title"),
                    getResourceMap().getString("calibrateFirst.message"));
            imageCalcPanel.repaint();
            return;
        }
        REntry entry = new REntry();
        entry.Filename = imageFile.getName();
        entry.Tag = tagTextField.getText();
        entry.FramePixels = imageCalcPanel.countFramePixels();
        // Both pixel counts and the percentage come from the panel's current calibration frame and
        // red selection.
        entry.SelectedPixels = imageCalcPanel.countSelectionPixels();
        entry.SelectedPercentage = imageCalcPanel.getPercentage();
        AreaProfile profile = (AreaProfile) areaProfileComboBox.getSelectedItem();
        // When the combo is empty or area computation is off, SelectedArea and AreaType stay as
        // REntry sets them.
        if (profile != null && globals.AreaCalcEnable) {
            // The area scales the profile's width times depth by the selected fraction: 441 of
            // 2301 pixels is about 19.17 %, and with 8.5 by 11.0 that gives 0.1917 × 93.5 ≈ 17.92.
            entry.SelectedArea = entry.SelectedPercentage / 100 * profile.width * profile.depth;
            entry.AreaType = profile.short_name;
        }
        ((DefaultTableModel) resultsTable.getModel()).addRow(entry.getData());
    }

    /**
     * Writes the results table as CSV: the column names, then one line a row, a null as an
     * empty field.
     */
    @Action
    public void exportResults() {
        // The save dialog opens in the last export folder.
        JFileChooser chooser = new JFileChooser(globals.get_export_open_dir());
        if (chooser.showSaveDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The folder is stored before the write, so it is kept even if writing fails.
        globals.set_export_open_dir(file.getParent());
        DefaultTableModel model = (DefaultTableModel) resultsTable.getModel();
        // try-with-resources closes the writer on every path; FileWriter replaces any existing
        // file with that name.
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            // Row -1 is the header pass, which writes the column names; then come rows 0 to count
            // - 1, so a table of two rows gives three lines.
            for (int row = -1; row < model.getRowCount(); row++) {
                StringBuilder line = new StringBuilder();
                for (int column = 0; column < model.getColumnCount(); column++) {
                    Object value = (row < 0) ? model.getColumnName(column) : model.getValueAt(row, column);
                    // A comma goes before every column but the first; a null becomes an empty
                    // field and other values are written as their string form, so a row with no
                    // area ends in ",,".
                    line.append(column > 0 ? "," : "").append(value == null ? "" : value);
                }
                out.println(line);
            }
        } catch (IOException ex) {
            // Only the exception's message is shown, in an error dialog titled from the resource
            // map.
            JOptionPane.showMessageDialog(getFrame(), ex.getMessage(),
                    getResourceMap().getString("exportFailed.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    // StatusMonitor =======================================
    public void progressChange(int currlev) {
        // Clears indeterminate mode, which busy(true) sets, so the determinate value becomes
        // visible.
        progressBar.setIndeterminate(false);
        progressBar.setValue(currlev);
    }

    public void statusMessage(String msg) {
        statusMessageLabel.setText(msg);
    }

    /**
     * The mode controls follow the panel's mode; MODE_NOOP leaves none selected.
     */
    public void ModeChanging(int mode) {
        // A ButtonGroup does not let setSelected(false) deselect its selected button, so the group
        // is cleared first; after that at most one of the three toggles is set, and none for
        // MODE_NOOP.
        modeButtonGroup.clearSelection();
        calibrateToggleButton.setSelected(mode == ImageCalcPanel.MODE_CALIBRATE);
        drawToggleButton.setSelected(mode == ImageCalcPanel.MODE_DRAW);
        fillToggleButton.setSelected(mode == ImageCalcPanel.MODE_FILL);
    }

    /**
     * Shows an indeterminate bar while busy; the value is reset to 0 in both cases.
     */
    public void busy(boolean b) {
        progressBar.setIndeterminate(b);
        progressBar.setValue(0);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        imageCalcPanel = new meldedex.gui.ImageCalcPanel();
        resultsPanel = new javax.swing.JPanel();
        measurePanel = new javax.swing.JPanel();
        javax.swing.JLabel areaProfileLabel = new javax.swing.JLabel();
        areaProfileComboBox = new javax.swing.JComboBox();
        javax.swing.JLabel tagLabel = new javax.swing.JLabel();
        tagTextField = new javax.swing.JTextField();
        javax.swing.JButton measureButton = new javax.swing.JButton();
        javax.swing.JScrollPane resultsScrollPane = new javax.swing.JScrollPane();
        resultsTable = new javax.swing.JTable();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem openMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem exportMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        toolBar = new javax.swing.JToolBar();
        javax.swing.JButton openButton = new javax.swing.JButton();
        calibrateToggleButton = new javax.swing.JToggleButton();
        drawToggleButton = new javax.swing.JToggleButton();
        fillToggleButton = new javax.swing.JToggleButton();
        javax.swing.JButton clearSelectionButton = new javax.swing.JButton();
        showSelectionCheckBox = new javax.swing.JCheckBox();
        javax.swing.JButton zoomInButton = new javax.swing.JButton();
        javax.swing.JButton zoomOutButton = new javax.swing.JButton();
        javax.swing.JButton zoomToFitButton = new javax.swing.JButton();
        javax.swing.JButton actualSizeButton = new javax.swing.JButton();
        statusPanel = new javax.swing.JPanel();
        statusMessageLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        modeButtonGroup = new javax.swing.ButtonGroup();

        // Resources and actions come from the application context for this class; each
        // actionMap.get name matches an @Action method of this view.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(meldedex.Meldedex.class).getContext().getResourceMap(MeldedexView.class);
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(meldedex.Meldedex.class).getContext().getActionMap(MeldedexView.class, this);

        // Each component gets a name, and lookups of components by name depend on these strings.
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new java.awt.BorderLayout());

        imageCalcPanel.setName("imageCalcPanel"); // NOI18N
        mainPanel.add(imageCalcPanel, java.awt.BorderLayout.CENTER);

        resultsPanel.setName("resultsPanel"); // NOI18N
        resultsPanel.setLayout(new java.awt.BorderLayout());

        measurePanel.setName("measurePanel"); // NOI18N
        measurePanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING));

        areaProfileLabel.setText(resourceMap.getString("areaProfileLabel.text")); // NOI18N
        areaProfileLabel.setName("areaProfileLabel"); // NOI18N
        measurePanel.add(areaProfileLabel);

        areaProfileComboBox.setName("areaProfileComboBox"); // NOI18N
        measurePanel.add(areaProfileComboBox);

        tagLabel.setText(resourceMap.getString("tagLabel.text")); // NOI18N
        tagLabel.setName("tagLabel"); // NOI18N
        measurePanel.add(tagLabel);

        tagTextField.setColumns(15);
        tagTextField.setName("tagTextField"); // NOI18N
        measurePanel.add(tagTextField);

        measureButton.setAction(actionMap.get("measure")); // NOI18N
        measureButton.setName("measureButton"); // NOI18N
        measurePanel.add(measureButton);

        resultsPanel.add(measurePanel, java.awt.BorderLayout.NORTH);

        resultsScrollPane.setName("resultsScrollPane"); // NOI18N
        // Gives the results area a preferred height of 150 pixels below the image panel.
        resultsScrollPane.setPreferredSize(new java.awt.Dimension(452, 150));

        // The table starts empty, and its columns come from a comma-separated resource string;
        // measure's rows and the export's header line up with these columns.
        resultsTable.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {}, resourceMap.getString("resultsTable.columnNames").split(","))); // NOI18N
        resultsTable.setName("resultsTable"); // NOI18N
        resultsScrollPane.setViewportView(resultsTable);

        resultsPanel.add(resultsScrollPane, java.awt.BorderLayout.CENTER);

        mainPanel.add(resultsPanel, java.awt.BorderLayout.SOUTH);

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        openMenuItem.setAction(actionMap.get("openImage")); // NOI18N
        openMenuItem.setName("openMenuItem"); // NOI18N
        fileMenu.add(openMenuItem);

        exportMenuItem.setAction(actionMap.get("exportResults")); // NOI18N
        exportMenuItem.setName("exportMenuItem"); // NOI18N
        fileMenu.add(exportMenuItem);

        // "quit" is not an @Action of this class; the framework's action map finds it among the
        // application's actions, which are its parents.
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        toolBar.setFloatable(false);
        toolBar.setName("toolBar"); // NOI18N

        openButton.setAction(actionMap.get("openImage")); // NOI18N
        openButton.setName("openButton"); // NOI18N
        toolBar.add(openButton);
        toolBar.addSeparator();

        calibrateToggleButton.setAction(actionMap.get("calibrate")); // NOI18N
        // All three mode toggles share modeButtonGroup, so clicking one deselects the others.
        modeButtonGroup.add(calibrateToggleButton);
        calibrateToggleButton.setName("calibrateToggleButton"); // NOI18N
        toolBar.add(calibrateToggleButton);

        drawToggleButton.setAction(actionMap.get("draw")); // NOI18N
        modeButtonGroup.add(drawToggleButton);
        drawToggleButton.setName("drawToggleButton"); // NOI18N
        toolBar.add(drawToggleButton);

        fillToggleButton.setAction(actionMap.get("fill")); // NOI18N
        modeButtonGroup.add(fillToggleButton);
        fillToggleButton.setName("fillToggleButton"); // NOI18N
        toolBar.add(fillToggleButton);

        clearSelectionButton.setAction(actionMap.get("clearSelection")); // NOI18N
        clearSelectionButton.setName("clearSelectionButton"); // NOI18N
        toolBar.add(clearSelectionButton);

        showSelectionCheckBox.setAction(actionMap.get("showSelection")); // NOI18N
        // The checkbox starts checked; showSelection passes its state to the panel on each click.
        showSelectionCheckBox.setSelected(true);
        showSelectionCheckBox.setName("showSelectionCheckBox"); // NOI18N
        toolBar.add(showSelectionCheckBox);
        toolBar.addSeparator();

        zoomInButton.setAction(actionMap.get("zoomIn")); // NOI18N
        zoomInButton.setName("zoomInButton"); // NOI18N
        toolBar.add(zoomInButton);

        zoomOutButton.setAction(actionMap.get("zoomOut")); // NOI18N
        zoomOutButton.setName("zoomOutButton"); // NOI18N
        toolBar.add(zoomOutButton);

        zoomToFitButton.setAction(actionMap.get("zoomToFit")); // NOI18N
        zoomToFitButton.setName("zoomToFitButton"); // NOI18N
        toolBar.add(zoomToFitButton);

        actualSizeButton.setAction(actionMap.get("actualSize")); // NOI18N
        actualSizeButton.setName("actualSizeButton"); // NOI18N
        toolBar.add(actualSizeButton);

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setLayout(new java.awt.BorderLayout(5, 0));

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N
        statusPanel.add(statusMessageLabel, java.awt.BorderLayout.CENTER);

        progressBar.setName("progressBar"); // NOI18N
        statusPanel.add(progressBar, java.awt.BorderLayout.EAST);

        // Hands the built panels, menu bar and toolbar to FrameView, which places them in the
        // frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setToolBar(toolBar);
        setStatusBar(statusPanel);
    }

    // Variables declaration - do not modify
    private javax.swing.JComboBox areaProfileComboBox;
    private javax.swing.JToggleButton calibrateToggleButton;
    private javax.swing.JToggleButton drawToggleButton;
    private javax.swing.JToggleButton fillToggleButton;
    /**
     * The view's only path to the image, its selection and its zoom.
     */
    private meldedex.gui.ImageCalcPanel imageCalcPanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel measurePanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.ButtonGroup modeButtonGroup;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JPanel resultsPanel;
    private javax.swing.JTable resultsTable;
    private javax.swing.JCheckBox showSelectionCheckBox;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JTextField tagTextField;
    private javax.swing.JToolBar toolBar;
    // End of variables declaration
}
