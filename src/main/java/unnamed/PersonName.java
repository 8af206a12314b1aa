/*
 * Collects name pieces and builds a display name: first and last name joined by one space, or just
 * one of them when the other is null or blank, with lastName returned as is whenever firstName is
 * blank.
 */
package unnamed;

import java.util.Vector;

public final class PersonName {
    public Vector parts = new Vector();
    public String lastName;
    public String firstName;
    public String middleName;

    public final boolean addPart(String s) {
        parts.addElement(s);
        return true;
    }

    public final String getDisplayName() {
        if (firstName == null || firstName.trim().length() == 0) {
            return lastName;
        }
        if (lastName == null || lastName.trim().length() == 0) {
            return firstName;
        }
        return new StringBuffer().append(firstName).append(" ").append(lastName).toString();
    }
}
