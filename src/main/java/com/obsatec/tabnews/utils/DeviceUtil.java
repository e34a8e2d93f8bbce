package com.obsatec.tabnews.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtil {
    /**
     * The id stored with SharePreferenceUtil; the first call makes and saves it.
     */
    public static String getDeciceId(Context context) {
        String id = SharePreferenceUtil.getUserid(context);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SharePreferenceUtil.saveUserid(context, id);
        }
        return id;
    }
}
