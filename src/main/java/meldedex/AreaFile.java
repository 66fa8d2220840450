/*
 * Reads the area profile INI file once, at construction, and turns its numbered sections into
 * AreaProfile objects. The constructor loads globals.areaFileName; on any failure it shows an
 * error dialog, clears globals.AreaCalcEnable and leaves the Ini null, so getValue returns each
 * default and getProfiles returns an empty list. getProfiles takes the count from
 * information\entries, then reads sections 1 to that count through getValue.
 */
package meldedex;

import meldedex.data.AreaProfile;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.ini4j.Ini;

public class AreaFile {

    private Ini sINIFile;


    public AreaFile() {
        try (FileReader reader = new FileReader(new File(globals.areaFileName))) {
            sINIFile = new Ini(reader);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,"Unable to open Area Profile information file. Area computations will be disabled for this session.",
                                          "Could not open file", JOptionPane.ERROR_MESSAGE );
            globals.AreaCalcEnable = false;
        }


    }

    public ArrayList<AreaProfile> getProfiles() {

        int profileCount = Integer.parseInt(getValue("information\\entries","0"));
        ArrayList<AreaProfile> apal = new ArrayList<AreaProfile>();
        AreaProfile profile;

        if (profileCount == 0) { return apal; }

        // read each numbered section of the area file and keep
        // only the profiles that have both names set
        for(int i = 1; i<(profileCount+1); i++) {
            profile = new AreaProfile();
            // The odd default marks a missing name; any profile lacking either name is dropped
            // below, so entries set to 3 with section 2 missing display-name yields two profiles.
            profile.short_name=getValue(i+"\\short-name", "!~$)@");
            profile.display_name=getValue(i+"\\display-name", "!~$)@");
            // A missing depth or width becomes 0.
            profile.depth=Double.parseDouble(getValue(i+"\\depth", "0"));
            profile.width=Double.parseDouble(getValue(i+"\\width", "0"));

            if (!profile.short_name.equalsIgnoreCase("!~$)@") && !profile.display_name.equalsIgnoreCase("!~$)@")) {
                apal.add(profile);
            }
        }


        return apal;


    } // getprofiles

    private String getValue(String key, String sDefaultValue) {

        if(sINIFile == null)
            return sDefaultValue;


        Ini.Section sect;
        String sKey = key;
        String sSection = "";
        String targ;
        // Splits on one backslash, so the key 2\depth gives section "2" and key "depth", while a
        // key with no backslash is looked up in section "general".
        String[] parts = key.split("[\\\\]");

        if (parts.length > 1) {
            sSection = parts[0];
            sKey = parts[1];
        } else if (parts.length == 1) {
            sSection = "general";
            sKey = parts[0];

        } else {
            // probably not valid...
            return sDefaultValue;
        }

        if(key == null || sDefaultValue == null)
            return null;

        sect = sINIFile.get(sSection);

        // A missing section, like a missing key below, falls back to the default.
        if(sect == null)
            return sDefaultValue;

        targ = sect.get(sKey);
        if(targ == null)
            targ = sDefaultValue;

        return targ;

    } // end getValue




} // end class
