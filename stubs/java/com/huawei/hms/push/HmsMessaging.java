// Stand-in for Huawei Push Kit's HmsMessaging (no registry here serves Huawei's SDK). It keeps
// the topics that the app subscribes to.
package com.huawei.hms.push;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HmsMessaging {
    private static final HmsMessaging instance = new HmsMessaging();
    public final Set<String> topics = new CopyOnWriteArraySet<String>();

    public static HmsMessaging getInstance(Context context) {
        return instance;
    }

    public void subscribe(String topic) {
        topics.add(topic);
    }
}
