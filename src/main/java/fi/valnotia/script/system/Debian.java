/*
 * Reads the Debian release codename from lsb_release, without surrounding whitespace.
 */
package fi.valnotia.script.system;

import fi.valnotia.script.Shell;

public class Debian {

    public static String codename() {
        return Shell.user("lsb_release", "--short", "--codename").trim();
    }

}
