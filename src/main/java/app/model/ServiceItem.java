/*
 * Pairs a display label with a code as a mutable bean. Both fields are package-private, so classes
 * in app.model can also read or write them directly, and both start null.
 */
package app.model;

import java.util.Comparator;

public class ServiceItem {
    String label;
    String code;

    static {
        new Comparator<ServiceItem>() {

            @Override
            public int compare(ServiceItem s1, ServiceItem s2) {
                String code1 = s1.getCode();

                /* Descending order */
                return(s2.getCode().compareTo(code1));

            }
        };
    }

    public String getLabel() {
        return label;
    }
    public String getCode() {
        return code;
    }
    public void setLabel(String label) { this.label = label; }
    public void setCode(String code) { this.code = code; }
}
