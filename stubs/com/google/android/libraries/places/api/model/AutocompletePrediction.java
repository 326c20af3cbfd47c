// Stand-in for the Places SDK's com.google.android.libraries.places.api.model.AutocompletePrediction
// (the Places SDK is not served at a usable version): one suggestion of the place autocomplete
// web service. The text getters mark the parts that matched the query with the given style.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike the Places SDK's AutocompletePrediction, which is Parcelable and also gives place types
 * and distance, this stub holds only the place id and three texts with their matched ranges.
 */
public final class AutocompletePrediction {
    private final String placeId;
    private final String fullText;
    private final JSONArray fullTextMatches;
    private final String primaryText;
    private final JSONArray primaryTextMatches;
    private final String secondaryText;
    private final JSONArray secondaryTextMatches;

    /**
     * Stand-in: built by PlacesClient from one entry of the web service's predictions[]
     * (place_id, description, matched_substrings, structured_formatting{main_text,
     * main_text_matched_substrings, secondary_text, secondary_text_matched_substrings}).
     */
    public AutocompletePrediction(JSONObject prediction) {
        placeId = prediction.optString("place_id");
        fullText = prediction.optString("description");
        fullTextMatches = prediction.optJSONArray("matched_substrings");
        JSONObject parts = prediction.optJSONObject("structured_formatting");
        if (parts != null) {
            primaryText = parts.optString("main_text");
            primaryTextMatches = parts.optJSONArray("main_text_matched_substrings");
            secondaryText = parts.optString("secondary_text");
            secondaryTextMatches = parts.optJSONArray("secondary_text_matched_substrings");
        } else {
            primaryText = fullText;
            primaryTextMatches = fullTextMatches;
            secondaryText = "";
            secondaryTextMatches = null;
        }
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(fullText, fullTextMatches, matchStyle);
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, primaryTextMatches, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, secondaryTextMatches, matchStyle);
    }

    private static SpannableString styled(String text, JSONArray matches, CharacterStyle style) {
        SpannableString result = new SpannableString(text);
        if (style == null || matches == null) {
            return result;
        }
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (match == null) {
                continue;
            }
            int start = match.optInt("offset", -1);
            int end = start + match.optInt("length", 0);
            if (start >= 0 && end > start && end <= text.length()) {
                result.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "AutocompletePrediction{placeId=" + placeId + ", fullText=" + fullText + "}";
    }
}
