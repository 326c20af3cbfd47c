/*
 * Mutable holder for one autocomplete suggestion: a place id, primary and secondary text, and an
 * int match offset. The four setLegacy methods accept values but leave every field unchanged. Only
 * setPlaceId, setPrimaryText, setSecondaryText and setMatchOffset affect what the getters return.
 */
package app.model;

public class Prediction {

    private String placeId;

    public String getSecondaryText() {
        return secondaryText;
    }

    public int getMatchOffset() {
        return matchOffset;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public void setLegacyValue(String value) {
        // Value is not stored.
    }

    public void setLegacyLabel(String label) {
        // Value is not stored.
    }

    public void setLegacyTag(String tag) {
        // Value is not stored.
    }

    public void setMatchOffset(int matchOffset) {
        this.matchOffset = matchOffset;
    }

    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setLegacyHint(String hint) {
        // Value is not stored.
    }

    /**
     * These fields are declared after the methods, which the getters above can still read because
     * Java field visibility does not depend on declaration order.
     */
    private String secondaryText;
    private int matchOffset;
    private String primaryText;

}
