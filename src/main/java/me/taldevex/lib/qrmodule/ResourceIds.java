package me.taldevex.lib.qrmodule;

import tordator.lokly_appli_mobile.R;

/**
 * The app resources the QR module draws with.
 */
public final class ResourceIds {

    public static final class color {
        public static final int viewfinder_mask = R.color.viewfinder_mask;
        public static final int result_view = R.color.result_view;
        public static final int viewfinder_frame = R.color.viewfinder_frame;
        public static final int viewfinder_laser = R.color.viewfinder_laser;
        public static final int possible_result_points = R.color.possible_result_points;
    }

    public static final class string {
        public static final int scan_hint = R.string.scan_hint;
    }
}
