package com.draderen.gotsevenalbumoffline;

/** The app's resource arrays that views read their attributes with */
final class AppResources {

    private AppResources() {
    }

    static final class Styleable {
        /** adjust (width = 1, height = 2), heightRatio, dependentView, widthRatio: ascending ids, as res/values/attrs.xml declares them */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
