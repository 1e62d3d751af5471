package ru.lorlalor.core.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import ru.lorlalor.core.Constants;
import ru.lorlalor.core.PrefUtil;

/**
 * Gets the push token for Constants.PUSH_PROJECT_ID and stores it under Constants.GCM_APP_TOKEN,
 * where the heartbeat and the SMS login read it. SENT_TOKEN_TO_SERVER records whether a token was
 * obtained. REGISTRATION_COMPLETE is broadcast in every case, and MainActivity then sends the
 * heartbeat.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean stored;
        try {
            String token = InstanceID.getInstance(this)
                    .getToken(Constants.PUSH_PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            PrefUtil.setStr(this, Constants.GCM_APP_TOKEN, token);
            stored = token != null;
        } catch (IOException e) {
            stored = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, stored).apply();
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
