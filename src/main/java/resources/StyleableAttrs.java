package resources;

import com.belnotec.R;

/**
 * The custom font attribute the font views read from their layout attributes.
 */
public final class StyleableAttrs {
    public static final int[] fontView = R.styleable.CustomFont;
    public static final int[] attrs = fontView;

    private StyleableAttrs() {
    }
}
