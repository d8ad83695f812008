/*
 * Drives the account-cancellation fragment. Its three links open their pages. The cancellation
 * button swaps the main panel for a confirm panel whose hint link opens the cancellation terms,
 * and cancel swaps back. Quit closes the fragment. Confirm sends an erase request with the current
 * open id: on success the callback fires, the fragment closes and the process is killed. On
 * failure a toast shows either a fixed message or the server's own, and nothing else happens.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.welnevia.net.HttpClient;
import com.zhuziplay.common.model.DeviceInfo;
import com.zhuziplay.common.net.HttpCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class CancellationScreenTest extends TestBase {
    private final boolean[] erased = {false};

    /**
     * Returns once the fragment's base view exists, so the clicks that follow find their views.
     */
    private void show() throws Exception {
        Sdk.getInstance().getGameWindowManager().showAgreementCancellationFragment(activity, result -> erased[0] = true);
        await(() -> activity.findViewById(R.id.bamboo_core_sdk_agreement_base) != null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A view counts as shown only when it is present and VISIBLE; a view missing from the tree
     * counts as not shown.
     */
    private boolean shown(int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void linksFlipQuitAndConfirmErasesTheAccount() throws Exception {
        show();
        click(R.id.game_sdk_agreement_tv_user_agreement);
        assertEquals("用户协议 https://pages.publisher.example/userAgreement/10001/cn/?source_channel=cn_ads", lastPage());
        click(R.id.game_sdk_agreement_tv_privacy_agreement);
        assertEquals("隐私政策 https://pages.publisher.example/privacyAgreement/10001/cn/?source_channel=cn_ads", lastPage());
        click(R.id.game_sdk_agreement_tv_sdk);
        assertEquals("用户协议 https://pages.publisher.example/customPage/5/?source_channel=cn_ads", lastPage());

        click(R.id.bamboo_core_sdk_tv_agreement_cancellation);
        // The base panel is not shown while the confirm panel is up, and it comes back after
        // cancel.
        assertFalse(shown(R.id.bamboo_core_sdk_agreement_base));
        TextView hint = activity.findViewById(R.id.bamboo_core_cancellation_confirm);
        assertEquals("注销后账号的全部数据将被删除且无法恢复，请先阅读《账号注销协议》", hint.getText().toString());
        ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class)[0].onClick(hint);
        assertEquals("账号注销协议 https://pages.publisher.example/customPage/14/?source_channel=cn_ads", lastPage());
        click(R.id.bamboo_core_sdk_agreement_cancellation_cancel);
        assertTrue(shown(R.id.bamboo_core_sdk_agreement_base));
        assertFalse(shown(R.id.bamboo_core_sdk_agreement_confirm));

        click(R.id.bamboo_core_sdk_btn_agreement_cancellation_quit);
        await(() -> activity.findViewById(R.id.bamboo_core_sdk_agreement_base) == null);

        // Setting the open id before reopening makes the erase request carry it.
        DeviceInfo.setOpenId("open-7");
        show();
        click(R.id.bamboo_core_sdk_tv_agreement_cancellation);
        click(R.id.bamboo_core_sdk_agreement_cancellation_confirm);
        await(() -> erased[0]);
        assertEquals("open-7", server.received("/user/erase").get(0).get("open_id"));
        assertEquals(null, activity.findViewById(R.id.bamboo_core_sdk_agreement_base));
        // ShadowProcess records the kill instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void failedEraseToastsTheServersMessageOrTheFixedOne() throws Exception {
        show();
        click(R.id.bamboo_core_sdk_tv_agreement_cancellation);
        click(R.id.bamboo_core_sdk_agreement_cancellation_confirm);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // On this test's first confirm the erase fails, and the fixed message is shown.
        assertEquals("账号注销失败，请退出重试", ShadowToast.getTextOfLatestToast());

        DeviceInfo.setOpenId("open-8");
        // Erases open-8 directly first, so the next confirm for the same id fails with the
        // server's own message.
        HttpClient.userErase(new HttpCallback() {
            public void onSuccess(String response) { }

            public void onFail(int code, String error) { }
        });
        await(() -> server.received("/user/erase").size() == 2);
        // Clears earlier kills so that wasKilled below reflects only this confirm.
        ShadowProcess.clearKilledProcesses();
        click(R.id.bamboo_core_sdk_agreement_cancellation_confirm);
        await(() -> "账号已注销".equals(ShadowToast.getTextOfLatestToast()));
        // A failed erase neither fires the callback nor kills the process.
        assertFalse(erased[0]);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
