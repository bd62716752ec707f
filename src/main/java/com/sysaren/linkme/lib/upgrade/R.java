package com.sysaren.linkme.lib.upgrade;

public final class R {

    public static final class drawable {

        public static final int close_icon = 0x67020000;

        public static final int pb_horizontal_red = 0x67020001;

        public static final int updatedialog_cancel = 0x67020002;

        public static final int updatedialog_update = 0x67020003;

        public static final int shape_update_dialog_bg = 0x67020004;
    }

    public static final class id {

        public static final int close_button = 0x67050000;

        public static final int update_message = 0x67050001;

        public static final int update_filesize_textview = 0x67050002;

        public static final int update_progressbar = 0x67050003;

        public static final int flipper = 0x67050004;

        public static final int force_update_button = 0x67050005;

        public static final int update_cancel_button = 0x67050006;
    }

    public static final class layout {

        public static final int dialog_update = 0x67030000;
    }

    public static final class style {

        public static final int progressbar_Horizontal_red = 0x67040000;
    }
}
