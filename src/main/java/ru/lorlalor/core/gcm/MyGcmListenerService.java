/*
 * Handles incoming push messages by their "type" value and turns them into notifications. Type 0
 * shows the "alert" text straight away. Type 1 needs a stored user id and token: it fetches the
 * campaign by "marketingCampaignId", then the first organization running it, with the current
 * location from the shared AppLocationManager when one is known. Only after both requests succeed
 * does it broadcast "PUSH_BRO" and post a notification that opens MainActivity with the campaign,
 * organization and message as JSON. Both notification builders post under id 0, so a newer push
 * replaces the one still shown.
 */
package ru.lorlalor.core.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.network.requst.GsonRequest;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.GeoListParam;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.UtmSourceKey;

public class MyGcmListenerService extends GcmListenerService {

    private static final String KEY_JSON_COLLAPSE_KEY = "collapse_key";
    private static final String KEY_JSON_ALERT = "alert";
    private static final String KEY_JSON_SOURCE_KEY = "sourceKey";
    private static final String KEY_JSON_TYPE = "type";
    private static final String KEY_JSON_CAMPAIGN_ID = "marketingCampaignId";
    private static final String KEY_JSON_BADGE = "badge";

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     *               For Set of keys use bundle.keySet().
     */

    @Override
    public void onMessageReceived(String from, final Bundle bundle) {
        try {
            // Integer.valueOf throws NumberFormatException when "type" is missing or not a number,
            // and the catch below ends handling with no notification. For example, "1" takes the
            // campaign branch and "2" falls to default, which shows nothing.
            int type = Integer.valueOf(bundle.getString(KEY_JSON_TYPE));
            final String messageText = bundle.getString(KEY_JSON_ALERT);
            switch (type) {
                case 0: {
                    sendNotification(type, messageText);
                }
                break;
                case 1: {
                    final String idMarketing = bundle.getString(KEY_JSON_CAMPAIGN_ID);
                    // With no stored user id and token, a type 1 push is dropped without any log.
                    UserIdAndToken ut = PrefUtil.getPojo(getApplicationContext(), UserIdAndToken.class);
                    if (ut != null) {
                        final GeoListParam glp = new GeoListParam();

                        // The location is null until AppLocationManager has a fix, for example
                        // when it was never started. In that case latitude and longitude stay
                        // unset on the request parameters.
                        Location location = AppLocationManager.getSharedInstance().getLocation();
                        glp.setUserToken(ut.getToken());
                        glp.setUserId(ut.getUserId());
                        // Offset 0 and limit 1 ask the server for at most one organization, the
                        // one that response.get(0) later reads.
                        glp.setOffset(0);
                        glp.setLimit(1);

                        if (location != null) {
                            glp.setLatitude(location.getLatitude());
                            glp.setLongitude(location.getLongitude());
                        }
                        glp.setCampaignId(idMarketing);

                        // The organization request is built inside the campaign request's success
                        // callback, so it can capture the loaded campaign mc. glp, idMarketing,
                        // messageText and bundle are final so the anonymous callbacks can read
                        // them later.
                        Request request = RequestFactory.reqGetCampaignById(getApplicationContext(), idMarketing, new Response.Listener<MarketingCampaign>() {
                            @Override
                            public void onResponse(final MarketingCampaign mc) {
                                Request requests = RequestFactory.reqGetListOrganizationWhereCampaign(glp, new Response.Listener<List<OrganizationInfo>>() {
                                    @Override
                                    public void onResponse(List<OrganizationInfo> response) {
                                        // A null or empty organization list ends the chain with no
                                        // broadcast and no notification.
                                        if (response != null && response.size() != 0) {
                                            OrganizationInfo oi = response.get(0);
                                            MarketingCampaigWitnOrganization mcw = new MarketingCampaigWitnOrganization();
                                            mcw.mMessage = messageText;
                                            mcw.setMarketingCampaign(mc);
                                            mcw.setOrganization(oi);
                                            // The source key arrives as a JSON string and Gson
                                            // maps it to UtmSourceKey. This runs later in the
                                            // Volley callback, so the try in onMessageReceived
                                            // does not cover anything thrown here.
                                            String sourceKey = bundle.getString(KEY_JSON_SOURCE_KEY);
                                            if (sourceKey != null) {
                                                UtmSourceKey sourceKeyObject = GsonRequest.getGson().fromJson(sourceKey, UtmSourceKey.class);
                                                mcw.setUtmSourceKey(sourceKeyObject);
                                            }
                                            /**
                                             * Broadcast the id of the campaign that arrived by push
                                             * */
                                            Intent intent = new Intent("PUSH_BRO");
                                            // Receivers of "PUSH_BRO" get only the raw campaign
                                            // id, while the notification intent carries the full
                                            // JSON.
                                            intent.putExtra("idMarketingCampaign", idMarketing);
                                            getApplicationContext().sendBroadcast(intent);
                                            sendNotification(mcw);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed organization request is only logged, and the
                                        // user sees nothing.
                                        Log.e("GCM", "error[1]: " + error);
                                    }
                                });

                                ContextSingleton.getInstance(getApplicationContext()).getRequestQueue().add(requests);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed campaign request is only logged, and the organization
                                // request is never sent.
                                Log.e("GCM", "error[2]: " + error);
                            }
                        });

                        // Enqueuing the first request starts the chain. onMessageReceived returns
                        // without waiting for either network result.
                        ContextSingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
                    }
                    break;
                }
                default: {
                }
                break;
            }

            Log.d(TAG, "From: " + from);
        } catch (Exception e) {
            // Catches failures in parsing and request setup only, not failures inside the later
            // Volley callbacks.
            Log.e("LOG", "ERROR WITH PARSING PUSH DATA", e);
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param mc message.
     */
    private void sendNotification(MarketingCampaigWitnOrganization mc) {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. CLEAR_TASK
        // drops the existing task, so MainActivity starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("type", 1);

        // Despite its key name, this extra holds the whole serialized campaign-with-organization
        // object. MainActivity receives it together with type 1.
        intent.putExtra("idMarketingCampaign", GsonRequest.getGson().toJson(mc));
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT puts this
        // push's extras into one still pending from an earlier, untapped push.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_lorlalor_white)
                .setContentText(mc.mMessage)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is shared with the plain-message builder, so any new push notification replaces the
        // current one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(int type, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Passes the push type through, which is 0 for the plain message from onMessageReceived.
        intent.putExtra("type", type);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle lets a long message expand in full. The campaign notification above sets no
        // style.
        NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
                .bigText(message);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_lorlalor_white)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setStyle(style);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
