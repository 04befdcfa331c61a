package com.base.game.loi.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    private static final Logger log = Logger.logger(AppUtils.class);

    /**
     * 0 when the package can't be looked up, so an install delay counts as passed.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("firstInstallTime", e);
            return 0;
        }
    }
}
