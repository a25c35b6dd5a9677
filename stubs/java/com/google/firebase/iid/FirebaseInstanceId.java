// Stand-in for Firebase Instance ID (a sign-in/push service, not rebuilt): a device token made once
// and kept for the install.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;
    /** How many of the next token requests fail, as on a network error; only a test sets it. */
    public static int failures;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (failures > 0) {
            failures--;
            return new Task<>(null, false);
        }
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "");
        return new Task<>(new InstanceIdResult(token), true);
    }
}
