package Common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class CPrefs {

    /**
     * Reads settings.properties from the working directory at each call; "Not Set!" when the key
     * or the file is absent.
     */
    public static String getStringPref(String key) {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream("settings.properties")) {
            props.load(fis);
        } catch(IOException ex) {
            return "Not Set!";
        }
        return props.getProperty(key, "Not Set!");
    }
}
