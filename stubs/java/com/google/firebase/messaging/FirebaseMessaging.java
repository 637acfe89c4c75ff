// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs a
// Firebase project and Google Play services. It keeps the topics that the app subscribes to.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = new CopyOnWriteArraySet<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
