package com.callera.kendangkoplo;

/**
 * The styleables of the app's own views, as declared in res/values/attrs.xml.
 */
final class ViewAttrs {

    static final class Styleable {
        /** Fit mask, height ratio, reference view and width ratio, at indexes 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
