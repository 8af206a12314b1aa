/* Part of the JSR-75 PIM stand-in (see PIM.java); the field ids are those of JSR-75. */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int TEL = 115;
    int UID = 117;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
