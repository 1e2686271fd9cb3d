package ir.ralrovo.riaziamoz;

public final class R {
    public static final class style { public static final int AppTheme = 0x7F030000; }
    public static final class mipmap { public static final int ic_launcher = 0x7F010000; }
    public static final class string { public static final int app_name = 0x7F020000; public static final int app_subtitle = 0x7F020001; }
}
