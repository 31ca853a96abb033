package cn.draleno.note;

/** AAPT 生成的资源 id。 */
public final class R {
    public static final class layout {
        public static final int widget_main = 0x7f040000;
        public static final int widget_row  = 0x7f040001;
    }
    public static final class id {
        public static final int widget_title    = 0x7f03000c;
        public static final int widget_title_box = 0x7f03000d;
        public static final int widget_plus     = 0x7f03000a;
        public static final int widget_logo     = 0x7f030009;
        public static final int widget_list     = 0x7f030008;
        public static final int widget_empty    = 0x7f030007;
        public static final int widget_card     = 0x7f030006;
        public static final int widget_row      = 0x7f03000b;
        public static final int row_title   = 0x7f030005;
        public static final int row_date    = 0x7f030000;
        public static final int row_preview = 0x7f030004;
        public static final int row_pin     = 0x7f030003;
        public static final int row_month   = 0x7f030002;
        public static final int row_day     = 0x7f030001;
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
        public static final int ic_launcher_monochrome = 0x7f020002;
        public static final int widget_logo = 0x7f020008;
        public static final int widget_bg    = 0x7f020003;
        public static final int widget_plus  = 0x7f02000a;
        public static final int widget_scrollbar  = 0x7f02000c;
        public static final int widget_drop  = 0x7f020004;
        public static final int widget_ic_home   = 0x7f020007;
        public static final int widget_ic_cal    = 0x7f020005;
        public static final int widget_ic_folder = 0x7f020006;
        public static final int widget_pin       = 0x7f020009;
        public static final int widget_preview   = 0x7f02000b;
    }
    public static final class mipmap {
        public static final int ic_launcher       = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int ReminderTheme = 0x7f070001;
    }
    public static final class color {
        public static final int qb_bg = 0x7f010000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class xml {
        public static final int widget_info = 0x7f080000;
    }
}
