/*
 * Holds one area profile's names, width and depth as filled in by AreaFile.
 */
package meldedex.data;

public class AreaProfile
{
    public String display_name;
    public String short_name;
    public double width;
    public double depth;

    public AreaProfile() {
        display_name = "";
        short_name = "";
        width = 0;
        depth = 0;
    }

    // display string is name, widthxdepth
    public String toString() {
        // Display name "Plot", width 2.5 and depth 4 give "Plot, 2.5 x 4.0".
        String rv;

        rv = display_name + ", " +
             Double.toString(width) +
             " x " +
             Double.toString(depth);

        return rv;

    }
} // end class
