/*
 * Stand-in for the framework's internal R: only the title-bar view ids that the dialer names.
 * javac inlines these constants, so the class that Robolectric loads under this name at run time
 * does not matter. title has its Android value; the others are the always-on-top framework's.
 */
package com.android.internal;

public final class R {
    public static final class id {
        public static final int title = 16908310;
        public static final int action_button = 16912129;
        public static final int minimize_button = 16912130;
        public static final int maximize_button = 16912131;
        public static final int close_button = 16912132;
    }
}
