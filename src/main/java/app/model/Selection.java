/*
 * A mutable holder for one label string; the field is package-private, so code in app.model can
 * also reach it directly.
 */
package app.model;

public class Selection {

    String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReserved1(double reserved1) {};
    public void setReserved2(double reserved2) {};


}
