/*
 * Checks channel-specific builds. With the gdt advert channel, the package's ad position, the
 * activation and one purchase per order reach that channel's log tag. With the other sdk_channel,
 * events and the login reach its own log tag.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ChannelTest extends TestBase {
    private List<String> logs(String tag) {
        // Returns the messages logged under one tag, in order, taken from Robolectric's ShadowLog.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void gdtBuildSendsItsAdPositionTheActivationAndEachPurchaseOnce() throws Exception {
        settings("advert_channel", "gdt", "gdt_action_set_id", "set-1");
        // The package channel string that the match request is expected to report as
        // package_ad_position.
        System.setProperty("apk.channel", "gdt_pos_3");
        accept(advert);
        await(() -> sent("ba1", "track", "sdk_attribution_active"));
        assertEquals("gdt_pos_3", server.received("/analytics/match").get(0).get("package_ad_position"));

        advert.taEvent("bamboo_pay_success", json("cp_order_id", "o9", "money", 30));
        advert.taEvent("bamboo_pay_success", json("cp_order_id", "o9", "money", 30));
        await(() -> count("ba1", "bamboo_pay_success") == 2);
        // Two identical purchases for order o9 give only one PURCHASE action, while ba1 still
        // records both pay events.
        assertEquals(List.of("init set-1", "logAction START_APP null", "logAction PURCHASE {\"value\":30}"), logs("GDTAction"));
        // The attribution purchase record is likewise sent only once for the repeated order.
        assertEquals(1, count("ba1", "sdk_attribution_purchase"));
        // This channel sends no event reports to the server.
        assertTrue(server.received("/analytics/event/report").isEmpty());
    }

    @Test
    public void huaweiBuildForwardsEventsAndLoginToHuaweiAnalytics() throws Exception {
        settings("sdk_channel", "huawei");
        accept(advert);
        advert.taLogin("open-14");
        advert.taEvent("bamboo_battle", json("stage", "2"));
        assertTrue(logs("HiAnalytics").contains("setUserId open-14"));
        assertTrue(logs("HiAnalytics").contains("onEvent bamboo_battle Bundle[{stage=2}]"));
    }
}
