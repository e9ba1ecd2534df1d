package Common;

/**
 * Stand-in for the licence check. The key service it asks is not part of this program, so this
 * stand-in always refuses: the demo background and banner are served.
 */
public class CKeys {

    public static boolean validKey() {
        return false;
    }
}
