package com.quadetia.android.lib.wellefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;

import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.Stations;
import com.wellefen.cir.CirPacket;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubkit.WellefenKit;

@Config(shadows = WellefenKit.SerialPort.class)
public class WellefenServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<WellefenService> connect(WellefenKit kit) throws Exception {
        Intent start = new Intent(app, WellefenService.class)
                .setAction("serviceCmd").putExtra("command", "connectSaved");
        ServiceController<WellefenService> service = Robolectric.buildService(WellefenService.class, start)
                .create().startCommand(0, 1);
        kit.send(CirPacket.CONNECT);
        CirPacket ack = kit.receive();
        assertEquals(CirPacket.ACK, ack.getType());
        assertEquals(CirPacket.CONNECT, ack.getPrimaryTag().getCommand());
        CirPacket status = kit.receive();
        assertEquals(CirPacket.INDICATION, status.getType());
        assertEquals(CirPacket.UPDATE_PLAY_STATUS, status.getPrimaryTag().getCommand());
        return service;
    }

    private static void click(WellefenSettings settings, String key) {
        ReflectionHelpers.callInstanceMethod(settings.findPreference(key), "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void theSettingsScreenDisconnectsAndConnects() throws Exception {
        WellefenKit kit = WellefenKit.bond();
        ServiceController<WellefenService> service = connect(kit);

        // the kit's ongoing notification opens its settings
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(nm).getNotification(8877);
        Intent open = shadowOf(ongoing.contentIntent).getSavedIntent();
        WellefenSettings settings = Robolectric.buildActivity(WellefenSettings.class, open).setup().get();
        WellefenConnectPreference connectPref = (WellefenConnectPreference) settings.findPreference("connect_option");
        assertEquals("Disconnect from Car Kit", connectPref.getTitle());

        click(settings, "connect_option");
        assertEquals(WellefenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(CirPacket.GOODBYE, kit.receive().getPrimaryTag().getCommand());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect to Car Kit", connectPref.getTitle());
        assertEquals("Disconnected from car kit", ShadowToast.getTextOfLatestToast());

        click(settings, "connect_option");
        Intent reconnect = shadowOf(app).getNextStartedService();
        assertEquals(WellefenService.class.getName(), reconnect.getComponent().getClassName());
        assertEquals("connectSaved", reconnect.getStringExtra("command"));
    }

    @Test
    public void withNoDefaultStationTheKitAsksTheUserToPickOne() throws Exception {
        ServiceController<WellefenService> service = connect(WellefenKit.bond());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification prompt = shadowOf(nm).getNotification(R.string.wellefen_notification_set_station_ticker);
        assertEquals("Set your car kit's station", prompt.extras.getString(Notification.EXTRA_TITLE));
        prompt.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stations = shadowOf(app).getNextStartedActivity();
        assertEquals(Stations.class.getName(), stations.getComponent().getClassName());
        assertEquals(SetupRadioReceiver.LAUNCH_STATIONS_ACTION, stations.getAction());
        service.destroy();
    }
}
