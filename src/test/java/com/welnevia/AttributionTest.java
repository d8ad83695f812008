/*
 * Covers attribution across two starts. The first test posts an ad click before accepting and
 * expects the match to use its oaid. The click's channel, position and package must be kept as the
 * first channel, and the second start must send retention2 without a second match. The second test
 * forces API level 28 and expects a permission dialog before any match. It then checks that the
 * forwarded grant lets the match carry the IMEI and that the listener has unregistered itself.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.welnevia.advert.Advert;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.Common;
import com.zhuziplay.common.net.HttpBuilder;
import com.zhuziplay.common.net.HttpCallback;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AttributionTest extends TestBase {
    @Test
    public void matchedClickKeepsTheFirstChannelAndTheNextStartSendsRetention2() throws Exception {
        System.setProperty("device.oaid", "OAID-5");
        // Queued on BambooTask before accept runs, so it is sent ahead of any request that accept
        // puts on that same thread.
        HttpBuilder.newBuilder().setUrl("https://accredit.sdk.example/analytics/click")
                .setArgs("oaid=OAID-5&source_channel=cn_click&ad_position=banner7&package_name=com.welnevia")
                .doPost(new HttpCallback() {
                    public void onSuccess(String response) { }

                    public void onFail(int code, String error) { }
                }).callHttp();
        accept(advert);
        await(() -> sent("ta1", "track", "bamboo_device_add"));
        assertEquals("OAID-5", server.received("/analytics/match").get(0).get("oaid"));
        // The kept first channel is exactly the click's source_channel, ad_position and
        // package_name.
        assertEquals("cn_click banner7 com.welnevia", AppConfig.getInstance().getFirstChannel() + " "
                + AppConfig.getInstance().getFirstPosition() + " " + AppConfig.getInstance().getFirstPackage());
        assertTrue(sent("ta1", "track", "bamboo_device_oaid"));
        JSONObject once = records("ta1").stream().filter(r -> r.optJSONObject("properties").has("ba_first_channel"))
                .findFirst().get().getJSONObject("properties");
        assertEquals("banner7", once.getString("ba_ad_position"));
        JSONObject first = properties("ta1", "bamboo_device_first");
        assertEquals("cn_click", first.getString("first_channel"));
        assertEquals("banner7", first.getString("ad_position"));

        // A new Advert stands for the next start. The match count staying at 1 shows that the
        // match is not repeated.
        accept(new Advert());
        await(() -> sent("ta1", "track", "retention2"));
        assertEquals(1, server.received("/analytics/match").size());
        assertEquals("RETENTION2", server.received("/analytics/event/report").get(0).get("event_name"));
    }

    @Test
    public void permissionDialogOnceAndTheForwardedResultReadsTheImei() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        accept(advert);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The match waits for the permission answer, so none is sent while the dialog is open.
        assertTrue(server.received("/analytics/match").isEmpty());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // Forwards the result by hand, as the game's activity would, using the request code just
        // checked.
        Common.get().onRequestPermissionsResult(activity, 1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> server.received("/analytics/match").size() == 1);
        assertEquals("860000000000001", server.received("/analytics/match").get(0).get("imei"));
        // Reads Common's private list. An empty list means the listener unregistered itself during
        // dispatch, which Common's copy-then-call loop allows.
        assertTrue(((List<?>) ReflectionHelpers.getField(Common.get(), "callbacks")).isEmpty());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowAlertDialog.reset();
        accept(new Advert());
        await(() -> sent("ta1", "track", "retention2"));
        // With the permission now denied, the second start shows no dialog, so the user is asked
        // only once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
