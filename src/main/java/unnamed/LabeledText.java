/*
 * Plain holder for a name, a url and a mutable parameter buffer.
 */
package unnamed;

public final class LabeledText {
    public String name;
    public String url;
    public StringBuffer params;
}
