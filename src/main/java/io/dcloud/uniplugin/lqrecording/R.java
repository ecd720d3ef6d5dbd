package io.dcloud.uniplugin.lqrecording;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int shape_border = 2131165395;
        public static int shape_title = 2131165396;
        public static int shape_water_border = 2131165397;
        public static int shape_white = 2131165398;
        public static int watermark_controller_deformation = 2131165477;
        public static int watermark_controller_delete = 2131165478;
    }
    public static final class id {
        private id() {}
        public static int mFrameLayout = 2131230959;
        public static int mSurfaceView = 2131230960;
    }
    public static final class layout {
        private layout() {}
        public static int main = 2131427408;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }
}
