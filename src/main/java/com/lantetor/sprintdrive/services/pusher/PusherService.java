/*
 * Listens on a Pusher channel for offer events, caches the offered loads in SprintDriveDb and
 * tells the app by local broadcast when one can be shown. init() connects and subscribes the
 * listener to the offer event; deInit() unsubscribes and disconnects, and does nothing before
 * init(). Each matching event clears the offer cache first, then parses the payload and saves its
 * items.
 */
package com.lantetor.sprintdrive.services.pusher;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DataJsonParser;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.models.OfferLoadModel;
import com.lantetor.sprintdrive.utils.AppStateUtils;

import java.util.List;

public class PusherService {
    private static final String TAG = PusherService.class.getSimpleName();
    private Pusher pusher;
    private Context context;

    public PusherService(Context context) {
        this.context = context;
    }

    public void init() {
        // The setting sprintdrive.pusherHost (host or host:port) points the client at another host (plain ws) for runs here.
        PusherOptions options = new PusherOptions();
        String host = System.getProperty("sprintdrive.pusherHost");
        if (host != null)
            options.setHost(host.split(":")[0]).setWsPort(Integer.parseInt((host + ":80").split(":")[1])).setEncrypted(false);
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        pusher.connect();
        // The listener is bound to this one event name on the channel.
        pusher.subscribe("lantetor_loadlist", channelEventListener, "lantetor_offer_event");
    }

    public void deInit() {
        if (pusher != null) {
            pusher.unsubscribe("lantetor_loadlist");
            pusher.disconnect();
        }
    }

    private ChannelEventListener channelEventListener = new ChannelEventListener() {
        @Override
        public void onSubscriptionSucceeded(String s) {

        }

        @Override
        public void onEvent(String channelName, String eventName, String data) {
            if (null != eventName && eventName.equalsIgnoreCase("lantetor_offer_event")) {
                SprintDriveDb sprintDriveDb = SprintDriveDb.getInstance(context);
                // The cache is cleared before parsing, so an event with null or unparsable data, a
                // failed result or no items still leaves it empty.
                sprintDriveDb.deleteOfferCache();
                if (null != data) {
                    OfferLoadModel offerLoadModel = DataJsonParser.parseOfferLoad(data);
                    if (null != offerLoadModel) {
                        if (offerLoadModel.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                            List<OfferLoadDetailsItem> offerLoadDetailsItem = offerLoadModel.details;
                            if (null != offerLoadDetailsItem && offerLoadDetailsItem.size() > 0) {
                                sprintDriveDb.saveOfferLoadListItems(offerLoadDetailsItem);
                                // Reads the list back from the database, so the check below uses
                                // what was stored rather than the parsed list.
                                List<OfferLoadDetailsItem> items = sprintDriveDb.getOfferedLoadlists();
                                if (items.size() > 0) {
                                    AppData appData = AppData.getInstance();
                                    Long activeLoad = AppStateUtils.getVehicle_load_list_id(context);
                                    // The broadcast is sent only when no active load id is stored,
                                    // the driver is clocked in and the vehicle checklist is done.
                                    if (null == activeLoad && appData.is_clocked_in() && appData.isVehicleChecklistDone()) {
                                        Intent intent = new Intent(PusherServiceBroadcast.SHOW_OFFERED_LOAD.getValue());
                                        LocalBroadcastManager.getInstance(PusherService.this.context).sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
