/*
 * Shows a consent screen with user-agreement and privacy-policy links, and reports when the user
 * accepts. onChildCreate builds a hint from four resource strings in which the second and fourth
 * become colored, tappable links that open web views. A deny tap only shows a hint toast and
 * leaves the screen up. An accept tap notifies the listener given to setListener and pops the back
 * stack.
 */
package com.welnevia.ui;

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

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.listener.WelneViaListener;
import com.zhuziplay.common.AppConfig;

public class AgreementFragment extends BambooBaseFragment implements View.OnClickListener {
    private static final String TAG = "AgreementFragment";
    public View view;

    /**
     * Set through setListener and cleared in onDestroy; it receives null on each accept tap while
     * it is set.
     */
    private WelneViaListener<Void> mAcceptAgreementListener;

    public void setListener(final WelneViaListener<Void> listener) {
        mAcceptAgreementListener = listener;
    }

    @Override
    public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bamboo_core_sdk_agreement, container);
        // The root is registered as well; unless its id equals deny or accept, a tap on it matches
        // no branch and does nothing.
        view.setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_deny).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_accept).setOnClickListener(this);

        final Resources resources = view.getResources();
        String text1 = resources.getString(R.string.bamboo_core_sdk_agreement1);
        String text2 = resources.getString(R.string.bamboo_core_sdk_agreement2);
        String text3 = resources.getString(R.string.bamboo_core_sdk_agreement3);
        String text4 = resources.getString(R.string.bamboo_core_sdk_agreement4);

        // The same color span instance is attached to both link segments, each covering its whole
        // string.
        ForegroundColorSpan span = new ForegroundColorSpan(resources.getColor(R.color.bamboo_core_sdk_color_main));

        SpannableStringBuilder agreementText2 = new SpannableStringBuilder(text2);
        agreementText2.setSpan(span, 0, text2.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementText2.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                String id = AppConfig.getInstance().getAppId();
                // Non-overseas builds get a URL with the app id, a "/cn/" path and the source
                // channel; overseas builds get a fixed page. The value is read at tap time.
                String agreement = (!AppConfig.getInstance().isOverseas() ? "https://pages.publisher" +
                        ".example/userAgreement/" + id + "/cn/" + "?source_channel=" + AppConfig.getInstance()
                        .getSourceChannel() : "https://sdk-wv.game-portal.example/agreement.html");
                String title = resources.getString(R.string.bamboo_core_sdk_user_agreement);

                Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), agreement, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The underline is turned off and the main color is reapplied, so the links show
                // as colored text only.
                ds.setUnderlineText(false);
                ds.setColor(resources.getColor(R.color.bamboo_core_sdk_color_main));
            }
        }, 0, text2.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder agreementText4 = new SpannableStringBuilder(text4);
        agreementText4.setSpan(span, 0, text4.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementText4.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                String id = AppConfig.getInstance().getAppId();
                // Uses the same domestic/overseas choice as the user agreement link, but with the
                // privacy paths.
                String privacy = (!AppConfig.getInstance().isOverseas() ? "https://pages.publisher" +
                        ".example/privacyAgreement/" + id + "/cn/" + "?source_channel=" + AppConfig.getInstance()
                        .getSourceChannel() : "https://sdk-wv.game-portal.example/privacy.html");
                String title = resources.getString(R.string.bamboo_core_sdk_privacy_agreement);

                Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), privacy, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(resources.getColor(R.color.bamboo_core_sdk_color_main));
            }
        }, 0, text4.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView showAgreementHint = view.findViewById(R.id.game_sdk_agreement_tip);
        // Without LinkMovementMethod the two ClickableSpans would be drawn but taps would not
        // reach their onClick.
        showAgreementHint.setMovementMethod(LinkMovementMethod.getInstance());

        // Resulting order: plain, link, plain, link, appended after any text the layout already
        // set.
        showAgreementHint.append(text1);
        showAgreementHint.append(agreementText2);
        showAgreementHint.append(text3);
        showAgreementHint.append(agreementText4);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAcceptAgreementListener = null;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bamboo_core_sdk_agreement_deny) {
            // Deny keeps the screen open and never calls the listener.
            Sdk.getInstance().getGameWindowManager().showBadToast(R.string.bamboo_core_sdk_agreement_deny_hint);
        } else if (viewId == R.id.bamboo_core_sdk_agreement_accept) {
            // The null check covers both a listener that was never set and one cleared in
            // onDestroy.
            if (mAcceptAgreementListener != null)
                mAcceptAgreementListener.onComplete(null);
            // Removes the most recent back-stack transaction after the listener has been told.
            getFragmentManager().popBackStack();
        }
    }
}
