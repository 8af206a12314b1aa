package unnamed;

/**
 * Plain holder. All three fields start null until assigned.
 */
public final class LabeledText {
    public String label;
    public String value;
    public StringBuffer builder;
}
