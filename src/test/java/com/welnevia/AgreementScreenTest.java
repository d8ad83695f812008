/*
 * Drives the agreement fragment. Each of its two links opens a page, and turning on the overseas
 * setting changes where the privacy link goes. Deny shows a toast and keeps the screen; accept
 * fires the callback and removes the fragment.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AgreementScreenTest extends TestBase {
    @Test
    public void linksOpenPagesDenyStaysAcceptCompletesAndCloses() throws Exception {
        boolean[] accepted = {false};
        Sdk.getInstance().getGameWindowManager().showAgreementFragment(activity, result -> accepted[0] = true);
        await(() -> activity.findViewById(R.id.game_sdk_agreement_tip) != null);
        TextView tip = activity.findViewById(R.id.game_sdk_agreement_tip);
        assertEquals("欢迎来到游戏！请您阅读并同意《用户协议》和《隐私政策》", tip.getText().toString());

        ClickableSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        links[0].onClick(tip);
        assertEquals("用户协议 https://pages.publisher.example/userAgreement/10001/cn/?source_channel=cn_ads", lastPage());
        // Set between the two clicks, so only the privacy link sees the overseas value.
        settings("overseas", true);
        links[1].onClick(tip);
        assertEquals("隐私政策 https://sdk-wv.game-portal.example/privacy.html", lastPage());
        // Pops the back stack twice, once for each page the links opened, to get back to the
        // agreement buttons.
        activity.getFragmentManager().popBackStackImmediate();
        activity.getFragmentManager().popBackStackImmediate();

        activity.findViewById(R.id.bamboo_core_sdk_agreement_deny).performClick();
        assertEquals("需要同意用户协议与隐私政策才能进入游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(accepted[0]);
        assertTrue(activity.findViewById(R.id.bamboo_core_sdk_agreement_accept).isShown());

        activity.findViewById(R.id.bamboo_core_sdk_agreement_accept).performClick();
        // Runs the posted main-thread work so the accept callback and the fragment removal finish
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(accepted[0]);
        assertEquals(null, activity.findViewById(R.id.game_sdk_agreement_tip));
    }
}
