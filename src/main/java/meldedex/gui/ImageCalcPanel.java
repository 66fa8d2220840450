/*
 * Swing panel that shows a loaded image under a pan and zoom transform and lets the user mark a
 * region on a transparent overlay the same size as the image, then reports what share of a
 * calibrated rectangle the marked pixels cover. Mouse presses are routed by the current mode: in
 * draw mode drags trace red freehand lines onto the overlay and release joins the outline back to
 * its first point; in fill mode a click flood-fills the unmarked area around it in red; in
 * calibrate mode two clicks set the rectangle corners. Screen coordinates become image pixels by
 * undoing the translation and scale that paintComponent applies. startProcess must load an image
 * before any mode other than no-op takes effect, and an optional status monitor hears about busy
 * state and progress.
 */
package meldedex.gui;

import meldedex.interfaces.StatusMonitor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

public class ImageCalcPanel extends JPanel {

    /*
     * fields
     */
    private BufferedImage bImage = null; // base image
    /**
     * Overlay holding the marked pixels; a pixel counts as selected only when it is exactly opaque
     * red, which setPoint writes and getPoint tests.
     */
    private BufferedImage cImage = null; // calculation image
    /**
     * Drawn above the overlay whenever not null; makeSelectionImage allocates it, and
     * clearSelection and reset drop it.
     */
    private BufferedImage lImage = null; // selection line image
    /**
     * One of the MODE_ constants; mousePressed uses it to decide what a left click does.
     */
    private int mode;
    /**
     * Screen-pixel offset of the image origin, changed by right-button dragging and by wheel zoom;
     * mapx and mapy subtract it before dividing by scale.
     */
    protected double translation_x = 0;
    protected double translation_y = 0;
    /**
     * Zoom factor applied after translation; wheel and button zoom clamp it to
     * scale_min..scale_max, while zoomToFit and resetZoom set it directly without clamping.
     */
    protected double scale = 1.0;
    protected double scale_max = 3;
    protected double scale_min = 0.2;
    /**
     * True while the right button is held, so drags pan the view instead of drawing.
     */
    protected boolean translating = false;
    /**
     * May stay null for most calls, which check it, but setMode with no image loaded and
     * switchMode call it directly and so need it set.
     */
    protected StatusMonitor mon = null;
    /**
     * Calibration rectangle corners in image pixels, -1 meaning unset; the box is painted only
     * when all four are set, and a top-left pair of -1 tells mousePressed the next click is the
     * first corner.
     */
    protected int topLeftX = -1;
    protected int topLeftY = -1;
    protected int bottomRightX = -1;
    protected int bottomRightY = -1;
    // Mode Enums
    public static final int MODE_NOOP = 0;
    public static final int MODE_DRAW = 1;
    public static final int MODE_FILL = 2;
    public static final int MODE_CALIBRATE = 3;

    /**
     * Set after the second calibration click; cleared on entering calibrate mode and by reset.
     */
    public boolean calibrateDone = false;
    // showMessage
    private String mTitle;
    private String mMessage;
    private boolean mShow;
    /**
     * When false the overlay is hidden from view but its marks are kept.
     */
    private boolean mShowSelection = true;
    // mouse stuff
    private MouseHandler mouse;

    /*
     * methods
     */
    public void reset() {
        // Returns the panel to its constructed state, dropping the image and both overlays and
        // clearing the mouse handler's stroke state; mShowSelection and the monitor are kept.
        bImage = null;
        cImage = null;
        lImage = null;
        mode = MODE_NOOP;
        translation_x = 0;
        translation_y = 0;
        scale = 1.0;
        scale_max = 3;
        scale_min = 0.2;
        translating = false;
        topLeftX = -1;
        topLeftY = -1;
        bottomRightX = -1;
        bottomRightY = -1;
        mTitle = "";
        mMessage = "";
        mShow = false;
        calibrateDone = false;

        // mouse stuff
        mouse.xold = 0;
        mouse.yold = 0;
        mouse.last_x = -1;
        mouse.last_y = -1;
        mouse.firstx = -1;
        mouse.firsty = -1;
        mouse.drawing = false;

        repaint();
    }

    public ImageCalcPanel() {
        // Layout is built first, then one MouseHandler instance is registered for press, motion
        // and wheel events so all of them share its stroke fields.
        initComponents();
        mouse = new MouseHandler();
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
    }

    public void setMonitor(StatusMonitor m) {
        mon = m;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;

        // Image, overlays and box are drawn in image coordinates under translate-then-scale, so
        // image pixel (px, py) lands at (translation_x + px*scale, translation_y + py*scale); the
        // transform is restored before the popups so they keep a fixed screen size and position.
        AffineTransform old_transform = g2d.getTransform();
        g2d.translate(translation_x, translation_y);
        g2d.scale(scale, scale);
        if (bImage != null) {
            g2d.drawImage(bImage, 0, 0, this);
            if (mShowSelection) {
                // The overlay is drawn only together with a base image; startProcess builds it
                // through clearSelection right after loading.
                g2d.drawImage(cImage, 0, 0, this);
            }
        }
        if (lImage != null) {
            g2d.drawImage(lImage, 0, 0, this);
        }
        // Draw Selection Box
        if (topLeftX != -1 && topLeftY != -1 && bottomRightX != -1 && bottomRightY != -1) {
            g2d.setColor(Color.BLUE);
            // Width and height are the corner differences, e.g. corners (10,20) and (110,70) give
            // a 100 by 50 box.
            g2d.drawRect(topLeftX, topLeftY, bottomRightX - topLeftX, bottomRightY - topLeftY);
        }
        g2d.setTransform(old_transform);

        // Draw Message (popup)
        if (mShow) {
            drawMessage(mTitle, mMessage, g);
        }

        // Calibration message
        if (mode == MODE_CALIBRATE) {
            // This prompt is drawn after any showMessage popup and so lies on top of it; its text
            // switches once the first corner is stored.
            if (topLeftX == -1 && topLeftY == -1) {
                drawMessage("Calibration: Item Boundary Selection", "Please click just inside the TOP LEFT corner of the item.", g);
            } else {
                drawMessage("Calibration: Item Boundary Selection", "Please click just inside the BOTTOM RIGHT corner of the item.", g);
            }
        }

    }

    public void zoomToFit() {
        // Picks the smaller of the width and height ratios so the whole image fits: an 800x600
        // panel and a 1600x900 image give 0.5 and 0.667, so scale becomes 0.5. The result is not
        // clamped, and the pan returns to the top-left corner.
        if (bImage == null) {
            return;
        }
        // get parent sizes
        double pWidth = this.getWidth();
        double iWidth = this.bImage.getWidth();
        double pHeight = this.getHeight();
        double iHeight = this.bImage.getHeight();

        // find the zoom ratio
        this.scale = pWidth / iWidth;
        double s2 = pHeight / iHeight;
        if (s2 < this.scale) {
            this.scale = s2;
        }
        this.translation_x = 0;
        this.translation_y = 0;
        this.repaint();
    }

    public void resetZoom() {
        // Only the zoom factor changes; the pan offset is kept.
        this.scale = 1;
        this.repaint();
    }

    public void increaseZoom() {
        // Each call steps by 0.05 and clamps, so from 1.0 it takes 40 calls to reach the 3.0
        // ceiling; the lower clamp also lifts a scale that zoomToFit left below the floor.
        scale += 0.05;
        if (this.scale > this.scale_max) {
            this.scale = this.scale_max;
        }
        if (this.scale < scale_min) {
            this.scale = this.scale_min;
        }
        this.repaint();
    }

    public void decreaseZoom() {
        // Mirror of increaseZoom: from 1.0 roughly 16 steps reach the 0.2 floor, and a scale above
        // the ceiling after zoomToFit is pulled down to it.
        scale += -0.05;
        if (this.scale > this.scale_max) {
            this.scale = this.scale_max;
        }
        if (this.scale < scale_min) {
            this.scale = this.scale_min;
        }
        this.repaint();
    }

    public void setShowSelection(boolean value) {
        mShowSelection = value;
        repaint();
    }

    public void showMessage(String title, String message) {
        // Does not repaint; the text appears at the next paint.
        mShow = true;
        this.mTitle = title;
        this.mMessage = message;
    }

    public void hideMessage() {
        // Also leaves repainting to the next paint.
        mShow = false;
    }

    private void drawMessage(String title, String message, Graphics g) {
        // The box is a fixed 400 by 125 pixels centred on the panel with a 19-pixel blue title
        // bar; a 1000x600 panel puts its top-left at (300, 237).
        int hPos = this.getWidth() / 2;
        int vPos = this.getHeight() / 2;
        // determine center point
        vPos = (int) (vPos - 125 / 2.0);
        hPos -= 200;
        // fill background
        g.setColor(Color.WHITE);
        g.fillRect(hPos, vPos, 400, 125);
        g.setColor(Color.BLACK);
        g.drawRect(hPos, vPos, 400, 125);

        // draw title bar
        g.setColor(Color.BLUE);
        g.fillRect(hPos, vPos, 400, 19);
        g.setColor(Color.BLACK);
        g.drawRect(hPos, vPos, 400, 19);
        Font theFont = g.getFont();
        g.setColor(Color.WHITE);
        g.setFont(theFont.deriveFont(Font.BOLD));
        g.drawString(title, hPos + 5, vPos + 15);

        // fill in message text
        g.setFont(theFont);
        g.setColor(Color.BLACK);
        // Messages of up to 69 characters go on one line; longer ones are wrapped at 65 columns
        // and drawn 15 pixels apart.
        if (message.length() <= 69) {
            g.drawString(message, hPos + 15, vPos + 35);
        } else {
            String[] lines = wrapString(message, 65);
            hPos += 15;
            vPos += 35;
            for (String s : lines) {
                // wrapString returns a single null element when it produced no lines, so nulls are
                // skipped.
                if (s == null) {
                    continue;
                }
                g.drawString(s, hPos, vPos);
                vPos += 15;
            }
        }
    }

    protected String[] wrapString(String text, int column) {
        // Greedy wrap counting each word with its trailing space; a word that would pass column
        // starts a new line unless the line is empty, so an over-long word stands alone. With
        // column 10, "aaaa bbbb cccc" gives "aaaa bbbb " and "cccc ", each keeping its trailing
        // space.
        ArrayList<String> lines = new ArrayList<String>();
        int currentLineLength = 0;
        String[] words = text.split(" ");

        StringBuilder sb = new StringBuilder();
        for (String s : words) {
            if (currentLineLength + s.length() + 1 <= column) {
                // append word
                sb.append(s + " ");
                currentLineLength += (s.length() + 1);
            } else if (currentLineLength > 0) {
                // start new line, append word
                lines.add(sb.toString());
                sb = new StringBuilder();
                currentLineLength = 0;
                sb.append(s + " ");
                currentLineLength += (s.length() + 1);
            } else {
                // append word
                sb.append(s + " ");
                currentLineLength += (s.length() + 1);
            }
        }
        if (!sb.toString().equals("")) {
            lines.add(sb.toString());
        }

        // With a one-element array, an empty result comes back as length one holding null rather
        // than length zero.
        return lines.toArray(new String[1]);
    }

    /*
     * Methods for processing fill functions
     */
    public void startProcess(File imageFile) {
        // Loads the base image, then builds a fresh overlay of its size; on any failure the
        // monitor gets the message and busy is cleared, with bImage keeping its earlier image if
        // the read threw, or null if no reader decoded the file.
        try {
            if (mon != null) {
                mon.busy(true);
            }
            if (mon != null) {
                mon.statusMessage("Loading " + imageFile.getAbsolutePath() + "...");
            }
            // A file that no reader decodes is reported like one whose read throws.
            bImage = ImageIO.read(imageFile);
            if (bImage == null) {
                throw new IIOException("No reader decodes this file");
            }
            System.out.println("Loaded " + imageFile.getAbsolutePath());
            if (mon != null) {
                mon.statusMessage("Clearing Selections...");
            }
            // Must follow the assignment of bImage, since the overlay takes its size from it; it
            // also discards marks made on an earlier image.
            this.clearSelection();
            this.repaint();
            if (mon != null) {
                mon.statusMessage("");
            }
            if (mon != null) {
                mon.busy(false);
            }
        } catch (Exception ex) {
            if (mon != null) {
                mon.statusMessage("Unable to load " + imageFile.getAbsolutePath() + ": " + ex.getMessage());
            }
            if (mon != null) {
                mon.busy(false);
            }
        }
    }

    public void clearSelection() {
        // Without a base image there is no size for the overlay, so nothing is cleared.
        if (bImage == null) {
            return;
        }
        cImage = null;
        // A new TYPE_INT_ARGB image starts with every pixel fully transparent, so every pixel
        // reads as unselected; the rectangle drawn next uses a fully transparent colour.
        cImage = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = cImage.getGraphics();
        g.setColor(new Color(0, 0, 0, 0));
        g.drawRect(0, 0, bImage.getWidth(), bImage.getHeight());

        // Clear selection line image too
        lImage = null;

        repaint();
    }

    public void setMode(int mode) {
        // Every mode but no-op needs an image, so without one the mode is forced to no-op and the
        // monitor is told.
        if (bImage == null && mode != MODE_NOOP) {
            this.mode = MODE_NOOP;
            mon.ModeChanging(MODE_NOOP);
            return;
        }
        this.mode = mode;
        // Entering calibration clears the old corners and the finished box, so the next click is
        // read as the top-left corner and measuring waits for the second.
        if (this.mode == MODE_CALIBRATE) {
            calibrateDone = false;
            topLeftX = -1;
            topLeftY = -1;
            bottomRightX = -1;
            bottomRightY = -1;
        }
        repaint();
    }

    private void switchMode(int mode) {
        // Tells the monitor before changing mode; used when the panel itself moves from calibrate
        // to draw.
        mon.ModeChanging(mode);
        this.setMode(mode);
    }

    public double getPercentage() {
        // Share of the calibrated rectangle that is marked: corners (0,0) and (100,50) give 5000
        // frame pixels, and 1250 red pixels give 25.0. The count covers the whole overlay, and
        // before calibration the frame count is 0, giving NaN with nothing marked and Infinity
        // otherwise.
        double framePixels = countFramePixels();
        double selectionPixels = countSelectionPixels();
        return (selectionPixels / framePixels) * 100;
    }

    public int countFramePixels() {
        // Subtracts bottom-right from top-left on both axes, so both factors are negative for a
        // normal rectangle and the product positive: (0,0) and (100,50) give -50 * -100 = 5000.
        int rows = topLeftY - bottomRightY;
        int columns = topLeftX - bottomRightX;
        return rows * columns;
    }

    public int countSelectionPixels() {
        // Reads every overlay pixel column by column, width times height reads in all, and needs
        // an image to be loaded.
        int count = 0;
        for (int x = 0; x < bImage.getWidth(); x++) {
            for (int y = 0; y < bImage.getHeight(); y++) {
                if (getPoint(x, y)) {
                    ++count;
                }
            }
        }
        return count;
    }

    int mapx(int x) {
        // Inverts the paint transform: screen x 250 with translation 50 and scale 2 maps to image
        // x 100. The cast truncates toward zero, so points up to one image pixel left of the image
        // also map to 0.
        return (int) ((x - translation_x) / this.scale);
    }

    int mapy(int y) {
        return (int) ((y - translation_y) / this.scale);
    }

    void setPoint(int x, int y) {
        // Writes opaque red; x and y must lie inside the overlay.
        cImage.setRGB(x, y, Color.RED.getRGB());
    }

    boolean getPoint(int x, int y) {
        // Exact colour match, so any pixel not written by setPoint, transparent ones included,
        // reads as unselected.
        int i = cImage.getRGB(x, y);
        if (i == Color.RED.getRGB()) {
            return true;
        }
        return false;
    }

    void makeSelectionImage() {
        // Replaces the line image with a new transparent one of the image's size, which
        // paintComponent then draws on top.
        lImage =
                new BufferedImage(bImage.getWidth(), bImage.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) lImage.getGraphics();
        g2d.setColor(Color.BLUE);

    }

    /**
     * Grid position used by the queue-based fill helpers; it reads and writes the enclosing
     * panel's overlay, and equals and hashCode let it live in a HashSet.
     */
    private class coordinate {

        int x;
        int y;

        public coordinate(int x_value, int y_value) {
            x = x_value;
            y = y_value;
        }

        public coordinate(coordinate c) {
            this.x = c.x;
            this.y = c.y;
        }

        public coordinate getWest() {
            return new coordinate(x - 1, y);
        }

        public coordinate getEast() {
            return new coordinate(x + 1, y);
        }

        public coordinate getNorth() {
            // North is y + 1 and south y - 1, one row below and one above on screen.
            return new coordinate(x, y + 1);
        }

        public coordinate getSouth() {
            return new coordinate(x, y - 1);
        }

        public boolean getValue() {
            return ImageCalcPanel.this.getPoint(x, y);
        }

        public void setRed() {
            ImageCalcPanel.this.setPoint(x, y);
        }

        @Override
        public String toString() {
            return x + ", " + y;
        }

        @Override
        public int hashCode() {
            // Packs x into the low bits and y shifted by 16, so (3, 2) gives 3 | 131072 = 131075;
            // equals still tells apart points whose hashes collide.
            return this.x | (this.y << 16);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof coordinate)) {
                return false;
            }
            coordinate c = (coordinate) o;
            return (c.x == this.x && c.y == this.y);
        }
    }

    void flood(int x, int y) {
        // flood1 clears status and busy on completion but returns early without doing so when the
        // click lands on a marked pixel, so they are cleared again here for that case.
        flood1(x, y);
        if (mon != null) {
            mon.statusMessage("");
        }
        if (mon != null) {
            mon.busy(false);
        }
    }

    void flood2(int x, int y) {
        // Breadth-first fill on coordinate objects: each dequeued point hands its row to
        // successorRun, and the unmarked neighbours it returns are enqueued and recorded in
        // queued.
        System.out.println("Staring flood fill at x: " + x + " Y: " + y);
        LinkedList<coordinate> queue = new LinkedList<coordinate>();
        Set<coordinate> queued = new HashSet<coordinate>();
        coordinate start = new coordinate(x, y);
        if (start.getValue() == true) {
            return;
        }
        queue.add(start);
        while (!queue.isEmpty()) {
            coordinate c = queue.removeFirst();
            ArrayList<coordinate> successors = successorRun(c, queued);
            queue.addAll(successors);
            queued.addAll(successors);

        }
        repaint();
    }

    ArrayList<coordinate> successorStep(coordinate c, Set<coordinate> s) {
        // Collects the four neighbours that are unmarked and not in s, then colours c; s is only
        // read here.
        ArrayList<coordinate> a = new ArrayList();
        coordinate north = c.getNorth();
        coordinate south = c.getSouth();
        coordinate east = c.getEast();
        coordinate west = c.getWest();
        // Links are not colored while in the queue.
        if (north.getValue() == false && s.contains(north) == false) {
            a.add(north);
        }
        if (south.getValue() == false && s.contains(south) == false) {
            a.add(south);
        }
        if (east.getValue() == false && s.contains(east) == false) {
            a.add(east);
        }
        if (west.getValue() == false && s.contains(west) == false) {
            a.add(west);
        }
        c.setRed();
        return a;
    }

    ArrayList<coordinate> successorRun(coordinate c, Set<coordinate> s) {
        // Walks west from c colouring each unmarked pixel and collecting its unmarked north and
        // south neighbours, then walks east from c the same way.
        ArrayList<coordinate> a = new ArrayList<coordinate>();
        coordinate west = new coordinate(c);
        coordinate east = new coordinate(c);
        coordinate north = null;
        coordinate south = null;
        while (west.getValue() == false) {
            north = west.getNorth();
            south = west.getSouth();
            if (north.getValue() == false) {
                a.add(north);
            }
            if (south.getValue() == false) {
                a.add(south);
            }
            west.setRed();
            west = west.getWest();
        }
        while (east.getValue() == false) {
            north = east.getNorth();
            south = east.getSouth();
            if (north.getValue() == false) {
                a.add(north);
            }
            if (south.getValue() == false) {
                a.add(south);
            }
            east.setRed();
            east = east.getEast();
        }
        return a;
    }

    void flood1(int x, int y) {
        // Scanline fill where target false means unmarked pixels get filled: each dequeued point
        // colours its row span westward then eastward, queueing every unmarked pixel directly
        // above and below.
        boolean target = false;
        if (mon != null) {
            mon.statusMessage("Performing Flood Fill");
        }
        if (mon != null) {
            mon.busy(true);
        }

        // x and y of each pending point sit in two parallel queues that are always pushed and
        // popped together.
        LinkedList<Integer> xQueue = new LinkedList();
        LinkedList<Integer> yQueue = new LinkedList();
        // if the target is colored do not proceed
        if (getPoint(x, y)) {
            return;
        }
        System.out.println("  Adding intitial node to queue");
        xQueue.add(x);
        yQueue.add(y);
        while (!xQueue.isEmpty()) {
            int xx = xQueue.removeFirst();
            int yy = yQueue.removeFirst();
            // check color to prevent N^2 space complexity.
            if (getPoint(xx, yy) != target) {
                continue;
            }

            // xwest starts at the clicked column so the west pass colours it; xeast starts there
            // too but is advanced past it before the east pass.
            int xwest = xx;
            int xeast = xx;
            // move west on the current row
            while (getPoint(xwest, yy) == target && xwest >= 0) {

                // check north
                if (yy + 1 < bImage.getHeight()) {
                    // check color to prevent N^2 space complexity.
                    if (getPoint(xwest, yy + 1) == target) {
                        xQueue.add(xwest);
                        yQueue.add(yy + 1);
                    }
                }
                // check south
                if (yy - 1 >= 0) {
                    // check color to prevent N^2 space complexity.
                    if (getPoint(xwest, yy - 1) == target) {
                        xQueue.add(xwest);
                        yQueue.add(yy - 1);
                    }
                }
                // color current point
                setPoint(xwest, yy);
                // Stops at column 0 before getPoint is asked for x = -1, outside the overlay.
                if (--xwest < 0) {
                    break;
                }
            }
            // move east on the current row
            xeast++;
            // Width is tested before getPoint, so with width 100 the pass ends after column 99.
            while (xeast < bImage.getWidth() && getPoint(xeast, yy) == target) {
                // check north
                if (yy + 1 < bImage.getHeight()) {
                    // check color to prevent N^2 space complexity.
                    if (getPoint(xeast, yy + 1) == target) {
                        xQueue.add(xeast);
                        yQueue.add(yy + 1);
                    }
                }
                // check south
                if (yy - 1 >= 0) {
                    // check color to prevent N^2 space complexity.
                    if (getPoint(xeast, yy - 1) == target) {
                        xQueue.add(xeast);
                        yQueue.add(yy - 1);
                    }
                }
                // color current point
                setPoint(xeast, yy);
                xeast++;
                if (xeast >= bImage.getWidth() || yy >= bImage.getHeight()) {
                    break;
                }
            }
        }
        // Completion repaints once and clears busy and status; the early return above skips this.
        repaint();
        if (mon != null) {
            mon.busy(false);
        }
        if (mon != null) {
            mon.statusMessage("");
        }
    }

    private void drawLine(int x0, int y0, int x1, int y1) {
        // Steps one pixel at a time along the longer axis and rounds the other from the line
        // equation, so the line has no gaps: from (0,0) to (10,3), m = 0.3 and x = 5 gives y =
        // round(1.5) = 2. Equal |dx| and |dy| take the y-major branch, and equal endpoints mark
        // only the start pixel.
        int dx = x1 - x0;
        int dy = y1 - y0;
        float m;
        float b;
        setPoint(x0, y0);
        if (Math.abs(dx) > Math.abs(dy)) {
            m = (float) dy / dx;
            b = y0 - m * x0;
            // dx is reused as the unit step once the slope is known.
            dx = (dx < 0) ? -1 : 1;
            while (x0 != x1) {
                x0 += dx;
                setPoint(x0, Math.round(m * x0 + b));
            }
        } else if (dy != 0) {
            m = (float) dx / dy;
            b = x0 - m * y0;
            dy = (dy < 0) ? -1 : 1;
            while (y0 != y1) {
                y0 += dy;
                setPoint(Math.round(m * y0 + b), y0);
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Background colour comes from the application framework's resource map for this class;
        // the layout holds no children, only gaps giving a preferred size of 400 by 300.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(meldedex.Meldedex.class).getContext().getResourceMap(ImageCalcPanel.class);
        this.setBackground(resourceMap.getColor("Form.background")); // NOI18N
        this.setName("Form"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 300, Short.MAX_VALUE));
    }

    /**
     * Works on panel state directly, reading mode and the image and writing translation, the
     * calibration corners and the overlay; its fields carry the current stroke from press through
     * drag to release.
     */
    class MouseHandler extends MouseInputAdapter {

        /**
         * Last screen position seen, used to turn drags into pan deltas.
         */
        public int xold = 0;
        public int yold = 0;
        /**
         * Image-space end of the previous stroke segment; -1 means none yet.
         */
        public int last_x = -1;
        public int last_y = -1;
        /**
         * First image-space point of the stroke, joined back to on release.
         */
        public int firstx = -1;
        public int firsty = -1;
        public boolean drawing = false;

        @Override
        public void mousePressed(MouseEvent e) {
            if (bImage == null) {
                return;
            }
            // Recording the press position first makes the first drag delta relative to this press
            // rather than to an earlier gesture.
            xold = e.getX();
            yold = e.getY();
            // change to draw coordinates
            int mx = mapx(e.getX());
            int my = mapy(e.getY());
            // Right button arms panning, which mouseReleased disarms.
            if (e.getButton() == MouseEvent.BUTTON3) {
                translating = true;
            }
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (mode == MODE_DRAW) {
                    // drawing must be true before mouseDragged runs so the press point becomes
                    // both the first and the last stroke point.
                    drawing = true;
                    // start drawing immediately
                    mouseDragged(e);
                } else if (mode == MODE_FILL) {
                    // Clicks outside the image are ignored, since the fill reads overlay pixels at
                    // the clicked point.
                    if (mx < 0 || mx >= bImage.getWidth()) {
                        return;
                    }
                    if (my < 0 || my >= bImage.getHeight()) {
                        return;
                    }
                    flood(mx, my);
                } else if (mode == MODE_CALIBRATE) {
                    // The first click stores top-left; the second stores bottom-right, switches to
                    // draw mode and clamps the corners to the image, so clicks at (-5, 10) and
                    // (700, 300) on a 640x480 image give (0,10) and (640,300).
                    if (topLeftX == -1 && topLeftY == -1) {
                        topLeftX = mx;
                        topLeftY = my;
                    } else {
                        bottomRightX = mx;
                        bottomRightY = my;
                        switchMode(MODE_DRAW);
                        calibrateDone = true;
                        if (topLeftX < 0) {
                            topLeftX = 0;
                        }
                        if (topLeftY < 0) {
                            topLeftY = 0;
                        }
                        if (bottomRightX > bImage.getWidth()) {
                            bottomRightX = bImage.getWidth();
                        }
                        if (bottomRightY > bImage.getHeight()) {
                            bottomRightY = bImage.getHeight();
                        }
                    }
                    repaint();
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Joins the last point back to the first so the drawn outline is closed.
            if (drawing) {
                // close the polygon
                drawLine(firstx, firsty, last_x, last_y);
                repaint();
            }
            drawing = false;
            translating = false;
            // Clearing the stroke points makes the next press start a new outline instead of
            // continuing this one.
            last_x = -1;
            last_y = -1;
            firstx = -1;
            firsty = -1;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // The delta is taken from the previous event, so panning moves the image with the
            // mouse: a 10-pixel drag right adds 10 to translation_x at any zoom.
            int xrel = e.getX() - xold;
            int yrel = e.getY() - yold;
            int x, y;

            xold = e.getX();
            yold = e.getY();
            boolean paint = false;
            // Panning is skipped while drawing, so a left drag with the right button also held
            // keeps drawing.
            if (translating && !drawing) {
                translation_x += xrel;
                translation_y += yrel;
                paint = true;
            }
            if (drawing && bImage != null) {
                // change to draw coordinates
                int mx = mapx(e.getX());
                int my = mapy(e.getY());
                // Clamps to the last valid row and column so strokes dragged past the edge run
                // along the border instead of leaving the overlay.
                if (my >= bImage.getHeight()) {
                    y = bImage.getHeight() - 1;
                } else if (my < 0) {
                    y = 0;
                } else {
                    y = my;
                }
                if (mx >= bImage.getWidth()) {
                    x = bImage.getWidth() - 1;
                } else if (mx < 0) {
                    x = 0;
                } else {
                    x = mx;
                }
                // On the first drag of a stroke the previous point is the current one, so drawLine
                // marks a single pixel.
                if (last_x == -1 || last_y == -1) {
                    last_x = x;
                    last_y = y;
                }
                if (firstx == -1 || firsty == -1) {
                    firstx = x;
                    firsty = y;
                }
                drawLine(x, y, last_x, last_y);
                last_x = x;
                last_y = y;
                paint = true;
            }
            if (paint) {
                repaint();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Zooms around the cursor: the image point under it is taken before and after the
            // scale change and the pan shifts by the difference times the new scale. Cursor at x
            // 200, translation 0, scale 1.0 to 1.05: image x goes 200 to 190, translation_x
            // becomes -10.5, and image x 200 lands at 199.5.
            int notches = e.getWheelRotation();
            double cx1 = mapx(e.getX());
            double cy1 = mapy(e.getY());
            // Each notch changes scale by 0.05, positive rotation zooming in, then the result is
            // clamped.
            scale += 0.05 * notches;
            if (scale > scale_max) {
                scale = scale_max;
            }
            if (scale < scale_min) {
                scale = scale_min;
            }
            // apply translation to keep focus
            double cx2 = mapx(e.getX());
            double cy2 = mapy(e.getY());
            translation_x += ((cx2 - cx1) * scale);
            translation_y += ((cy2 - cy1) * scale);
            repaint();
        }
    }
}
