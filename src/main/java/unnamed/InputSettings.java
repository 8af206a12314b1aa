package unnamed;

/**
 * Text entry settings shared by every TextInputField.
 */
public final class InputSettings {
    /** Password fields hide each character as soon as input pauses, not only after the timeout. */
    public static boolean maskPasswords;
}
