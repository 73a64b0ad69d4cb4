package quran.tilawatequran.ShabanSayyad;

public class Styleables {
    public static class ScrimStyleables {
        /**
         * Index 0 is the scrim drawable.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
