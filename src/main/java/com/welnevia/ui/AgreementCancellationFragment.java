/*
 * Shows an account-cancellation screen with two panels the user toggles between, and asks the
 * server to erase the account when the user confirms. onChildCreate inflates the layout, sends
 * every clickable control to onClick, and builds a hint line whose trailing part is a colored link
 * that opens a web page. onClick dispatches by view id: the toggle and cancel controls flip panels
 * through switchLayout, quit closes the fragment, the agreement links open web views, and confirm
 * calls HttpClient.userErase. On success the listener given to setListener is notified, the
 * fragment is closed and the process is ended; on failure a toast is shown.
 */
package com.welnevia.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.net.HttpClient;
import com.zhuziplay.common.ActivityManager;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.helper.SystemHelper;
import com.zhuziplay.common.net.HttpCallback;

public class AgreementCancellationFragment extends BambooBaseFragment implements View.OnClickListener {
    public View view;
    /**
     * Set through setListener and cleared in onDestroy; it receives null once the erase request
     * succeeds.
     */
    private WelneViaListener<Void> mAccountCancellationListener;

    public void setListener(final WelneViaListener<Void> listener) {
        mAccountCancellationListener = listener;
    }

    @Override
    public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the public field because switchLayout and the click handlers read it later, so
        // they depend on onChildCreate having run first.
        view = inflater.inflate(R.layout.bamboo_core_sdk_cancellation, container);
        // The root is registered too; unless its id matches a branch in onClick, a tap on it
        // passes through every branch and does nothing.
        view.setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_btn_agreement_cancellation_quit).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_cancellation_confirm).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_cancellation_cancel).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_tv_agreement_cancellation).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_user_agreement).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_privacy_agreement).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_sdk).setOnClickListener(this);


        final Resources resources = view.getResources();
        String text1 = getString(R.string.bamboo_core_sdk_cancellation_1);//主字段
        String text2 = getString(R.string.bamboo_core_sdk_cancellation_2);//次字段

        // A single span colors the whole second string; the clickable span below covers the same
        // range, 0 to text2.length().
        ForegroundColorSpan span = new ForegroundColorSpan(resources.getColor(R.color.bamboo_core_sdk_color_main));

        SpannableStringBuilder agreementText2 = new SpannableStringBuilder(text2);
        agreementText2.setSpan(span, 0, text2.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);

        agreementText2.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // The link is built at click time from a fixed page plus the configured source
                // channel, so it picks up the channel value current when the user taps.
                String about = "https://pages.publisher.example/customPage/14/?source_channel="
                        + AppConfig.getInstance().getSourceChannel();
                String title = view.getResources().getString(R.string.bamboo_core_sdk_agreement_cancellation_account);
                Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), about, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Removes the default link underline and reapplies the main color, so the link
                // shows as colored text only.
                ds.setUnderlineText(false);
                ds.setColor(resources.getColor(R.color.bamboo_core_sdk_color_main));
            }
        }, 0, text2.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);


        TextView showAgreementHint = view.findViewById(R.id.bamboo_core_cancellation_confirm);
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the span would
        // be drawn but never receive onClick.
        showAgreementHint.setMovementMethod(LinkMovementMethod.getInstance());

        // The plain first part goes first and the linked second part after it; both are appended
        // after any text the layout already set.
        showAgreementHint.append(text1);
        showAgreementHint.append(agreementText2);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener means a response that arrives after destruction finds null and
        // skips the callback.
        mAccountCancellationListener = null;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Both this control and cancel call switchLayout, so cancel returns from the confirm panel
        // to the base panel.
        if (viewId == R.id.bamboo_core_sdk_tv_agreement_cancellation) {
            switchLayout();
        } else if (viewId == R.id.bamboo_core_sdk_btn_agreement_cancellation_quit) {
            closeFragment();
        } else if (viewId == R.id.bamboo_core_sdk_agreement_cancellation_cancel) {
            switchLayout();
        } else if (viewId == R.id.bamboo_core_sdk_agreement_cancellation_confirm) {
            // The request is asynchronous, so its callbacks may run after the fragment has been
            // destroyed.
            HttpClient.userErase(new HttpCallback() {
                @Override
                public void onSuccess(String json) {
                    // the fragment may have been destroyed before the response arrived
                    if (mAccountCancellationListener != null) {
                        mAccountCancellationListener.onComplete(null);
                    }
                    // Order on success: notify the listener, close the fragment, then end the
                    // process through the tapped view's context; a failure to kill is only
                    // printed.
                    closeFragment();
                    try {
                        SystemHelper.killProcess(v.getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    // A null or empty server message is replaced with a fixed fallback text.
                    if (msg == null || msg.length() <= 0) {
                        msg = "账号注销失败，请退出重试";
                    }
                    final Activity activity = AgreementCancellationFragment.this.getActivity();
                    // The toast is shown only when the activity is still valid, for example not
                    // when getActivity returns null after detach.
                    if (ActivityManager.isValid(activity)) {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (viewId == R.id.game_sdk_agreement_tv_user_agreement) {
            String id = AppConfig.getInstance().getAppId();
            // For non-overseas builds the URL holds the app id, a "/cn/" path and the source
            // channel; overseas builds use a fixed page with no parameters.
            String agreement =
                    (!AppConfig.getInstance().isOverseas() ? "https://pages.publisher" +
                            ".example/userAgreement/" + id + "/cn/" + "?source_channel=" + AppConfig.getInstance()
                            .getSourceChannel() : "https://sdk-wv.game-portal.example/agreement.html");
            String title = view.getResources().getString(R.string.bamboo_core_sdk_user_agreement);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), agreement, title);
        } else if (viewId == R.id.game_sdk_agreement_tv_privacy_agreement) {
            String id = AppConfig.getInstance().getAppId();
            String privacy = (!AppConfig.getInstance().isOverseas() ? "https://pages.publisher" +
                    ".example/privacyAgreement/" + id + "/cn/" + "?source_channel=" + AppConfig.getInstance()
                    .getSourceChannel() : "https://sdk-wv.game-portal.example/privacy.html");
            String title = view.getResources().getString(R.string.bamboo_core_sdk_privacy_agreement);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), privacy, title);
        } else if (viewId == R.id.game_sdk_agreement_tv_sdk) {
            String agreement = "https://pages.publisher.example/customPage/5/?source_channel="
                    + AppConfig.getInstance().getSourceChannel();
            // This link reuses the user agreement title string.
            String title = view.getResources().getString(R.string.bamboo_core_sdk_user_agreement);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), agreement, title);
        }
    }

    /**
     * Decides only from the base panel's visibility: if it is VISIBLE, base is hidden and confirm
     * shown; any other state, GONE or INVISIBLE, shows base and hides confirm.
     */
    private void switchLayout() {

        View baseLayout = view.findViewById(R.id.bamboo_core_sdk_agreement_base);
        View confirmLayout = view.findViewById(R.id.bamboo_core_sdk_agreement_confirm);
        int baseVisibility = baseLayout.getVisibility();
        if (baseVisibility == View.VISIBLE) {
            baseLayout.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
        } else {
            baseLayout.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
        }
    }
}
