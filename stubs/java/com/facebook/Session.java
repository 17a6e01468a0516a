// Stand-in for the Facebook SDK's Session: the sign-in service can't be reached here. Opening a
// session succeeds at once with a new random access token and calls the callback back.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public class Session {
    private static Session activeSession;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session();
        activeSession.accessToken = UUID.randomUUID().toString();
        callback.call(activeSession, SessionState.OPENED, null);
        return activeSession;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
    }
}
