/*
 * Holds one result row, whose fields getData returns as an array.
 */
package meldedex.data;

public class REntry {

    public String Filename;
    public String Tag;
    public Integer FramePixels;
    public Integer SelectedPixels;
    public Double SelectedPercentage;
    public Double SelectedArea;
    public String AreaType;

    public Object[] getData() {

        // The order is fixed: filename, tag, frame pixels, selected pixels, percentage, area, then
        // area type.
        Object data[] = new Object[7];


        data[0] = Filename;
        data[1] = Tag;
        data[2] = FramePixels;
        data[3] = SelectedPixels;
        data[4] = SelectedPercentage;
        data[5] = SelectedArea;
        data[6] = AreaType;

        return data;
    }


}
