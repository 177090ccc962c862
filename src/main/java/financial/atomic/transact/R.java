package financial.atomic.transact;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int host_allow_list = 0x7f030006;
    }

    public static final class attr {
        private attr() {}

        public static final int fullscreenBackgroundColor = 0x7f0401f6;
        public static final int fullscreenTextColor = 0x7f0401f7;
    }

    public static final class color {
        private color() {}

        public static final int black_overlay = 0x7f060027;
        public static final int light_blue_600 = 0x7f0601ad;
        public static final int light_blue_900 = 0x7f0601ae;
        public static final int light_blue_A200 = 0x7f0601af;
        public static final int light_blue_A400 = 0x7f0601b0;
    }

    public static final class id {
        private id() {}

        public static final int TransactLayout = 0x7f09000e;
        public static final int progressBar = 0x7f090165;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_transact = 0x7f0c001e;
    }

    public static final class style {
        private style() {}

        public static final int Widget_Theme_Transact_ActionBar_Fullscreen = 0x7f13046a;
        public static final int Widget_Theme_Transact_ButtonBar_Fullscreen = 0x7f13046b;
        public static final int financial_atomic_transact_ThemeOverlay_Transact_FullscreenContainer = 0x7f13046c;
        public static final int financial_atomic_transact_theme_Transact = 0x7f13046d;
        public static final int financial_atomic_transact_theme_Transact_Fullscreen = 0x7f13046e;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FullscreenAttrs = { 0x7f0401f6, 0x7f0401f7 };
        public static final int FullscreenAttrs_fullscreenBackgroundColor = 0x00000000;
        public static final int FullscreenAttrs_fullscreenTextColor = 0x00000001;
    }
}
