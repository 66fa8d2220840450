package meldedex;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.JOptionPane;

import org.ini4j.Ini;

/**
 * Static-only holder for application constants and the settings file; the protected constructor
 * blocks plain instantiation.
 */
public class globals {

    public static final String appName = "MELDEDEX";
    public static final Integer appMajorVersion = 1;
    public static final Integer appMinorVersion = 1;
    public static final Integer appPatchLevel = 0;

    public static final String settingsFileName = "settings.ini";
    public static final String areaFileName = "area_profiles.ini";

    /**
     * AreaFile sets this to false when its file cannot be read.
     */
    public static boolean AreaCalcEnable = true;

    /**
     * Built during class initialization, so touching any member of globals first opens the area
     * file and may show an error dialog.
     */
    public static final AreaFile areaProfiles = new AreaFile();

    // Class variables =======================================
    private static Ini   sIfile = null;
    public static boolean settings_loaded = false;

    // Constructor =======================================
    // protect againt instantiation
    protected globals() {

    }

    // Methods =======================================

    /**
     * Gets the value associated with the key.
     *
     * @param key
     *            The key - ex: "Book 1\\key"
     * @param sDefaultValue
     *            The default value if the key isn't found
     * @return The default value is the key isn't found, otherwise the key's
     *         associated value.
     */
    private static String getValue(String key, String sDefaultValue) {

        if(sIfile == null)
            return sDefaultValue;


        Ini.Section sect;
        String sKey = key;
        String sSection = "";
        String targ;
        // "locations\\export" gives section "locations" and key "export"; a key with no backslash
        // maps to section "general".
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

        // Reached only after key.split, so a null key has already thrown.
        if(key == null || sDefaultValue == null)
            return null;

        sect = sIfile.get(sSection);

        if(sect == null)
            return sDefaultValue;

        targ = sect.get(sKey);
        if(targ == null)
            targ = sDefaultValue;

        return targ;

    } // end getValue

    /**
     * Sets the value with the given key.
     *
     * @param key
     *            The key - ex: "Book 1\\key"
     * @param value
     *            The value to set
     */
    private static void setValue(String key, String value) {

        // nuthin to do if nuthin loaded
        if(sIfile == null) return;

        Ini.Section sect;
        String sKey = key;
        String sSection = "";
        // The same key split as getValue, so reads and writes name the same section and key.
        String[] parts = key.split("[\\\\]");

        if (parts.length > 1) {
            sSection = parts[0];
            sKey = parts[1];
        } else if (parts.length == 1) {
            sSection = "general";
            sKey = parts[0];

        } else {
            // probably not valid...
            return;
        }

        // nothing to do without both a key and a value
        if(key == null || value == null)
            return;

        sect = sIfile.get(sSection);
        if (sect == null) {
            // A missing section is created, so the first write to it succeeds.
            sect = sIfile.add(sSection);
        }

        sect.put(sKey, value);
        // Each successful set rewrites the whole settings file at once.
        save_settings();


    }



    // Class Methods =======================================
    public static String getAppNameString() {

        // Major 1, minor 1, patch 0 gives "MELDEDEX v1.1"; a nonzero patch such as 2 gives "MELDEDEX
        // v1.1-2".
        String appString = "MELDEDEX v"+appMajorVersion.toString()+"."+appMinorVersion.toString();

        if ( appPatchLevel != 0 )
            appString += "-"+appPatchLevel.toString();


        return appString;
    }

    public static boolean load_settings() {

        try (FileReader reader = new FileReader(new File(settingsFileName))) {
            // A failed load leaves any previously loaded sIfile in place but clears
            // settings_loaded.
            sIfile = new Ini(reader);
            settings_loaded = true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,"Unable to open Settings file. Default settings will be used.",
                    "Could not open file",JOptionPane.ERROR_MESSAGE);
            settings_loaded = false;
        }

        // return whether or not we cound get 'em
        return settings_loaded;
    }


    public static boolean save_settings() {

        try (FileWriter fw = new FileWriter(new File(settingsFileName))) { // Create file
            // This truncates the file before storing; if sIfile is null the store throws and the
            // error dialog is shown.
            sIfile.store(fw);

            return true;

        } catch (Exception e){
            JOptionPane.showMessageDialog(null,"Unable to update Settingsfile. Settings will not be updated",
                    "Could not write to file", JOptionPane.ERROR_MESSAGE);

            return false;
        }


    }

    public static String get_img_open_dir() {

        // Settings load lazily on the first getter call; on failure every later call retries and
        // shows the dialog again.
        if(!settings_loaded) {
            if ( !load_settings() ) {
                return "";
            }
        }

        return getValue("locations\\img-open","");

    }

    public static void set_img_open_dir(String newdir) {

        String update_allowed = getValue("locations\\update","false").toUpperCase();

        if(!update_allowed.startsWith("TRUE"))
            return;

        setValue("locations\\img-open", newdir);

    }

    public static String get_export_open_dir() {

        if(!settings_loaded) {
            if ( !load_settings() ) {
                return "";
            }
        }

        return getValue("locations\\export","");

    }

    public static void set_export_open_dir(String newdir) {

        String update_allowed = getValue("locations\\update","false").toUpperCase();

        if(!update_allowed.startsWith("TRUE"))
            return;

        setValue("locations\\export", newdir);

    }

}
