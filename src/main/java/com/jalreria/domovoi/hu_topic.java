package com.jalreria.domovoi;

import android.content.Context;

import com.huawei.hms.push.HmsMessaging;

/**
 * Subscribes the device to a topic on Huawei's push service.
 */
public class hu_topic {
    public static void hu_subscribe(Context context, String topic) {
        HmsMessaging.getInstance(context).subscribe(topic);
    }
}
