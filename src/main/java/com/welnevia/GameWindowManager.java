/*
 * Each show call adds a new fragment over the activity's content view in one back-stack
 * transaction; the listener travels on the fragment. The only state kept is the activity from the
 * most recent show, which showBadToast reuses, so a show call must come first.
 */
package com.welnevia;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnevia.listener.WelneViaListener;
import com.welnevia.ui.AgreementCancellationFragment;
import com.welnevia.ui.AgreementFragment;
import com.welnevia.ui.BambooBaseFragment;

/**
 * Shows the SDK's screens over the game's activity, each with a back-stack entry.
 */
public class GameWindowManager {
    /**
     * Overwritten by every show call.
     */
    private Activity activity;

    public void showAgreementFragment(Activity activity, WelneViaListener<Void> listener) {
        AgreementFragment fragment = new AgreementFragment();
        fragment.setListener(listener);
        show(activity, fragment);
    }

    public void showAgreementCancellationFragment(Activity activity, WelneViaListener<Void> listener) {
        AgreementCancellationFragment fragment = new AgreementCancellationFragment();
        fragment.setListener(listener);
        show(activity, fragment);
    }

    public void showWebViewFragment(Activity activity, String url, String title) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        show(activity, fragment);
    }

    public void showBadToast(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    private void show(Activity activity, Fragment fragment) {
        this.activity = activity;
        // add on android.R.id.content stacks the fragment over whatever is there. The commit is
        // asynchronous, so the view exists only after the main looper runs, and allowing state
        // loss keeps it from throwing after the activity has saved its state.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * A web page under its title.
     */
    public static class WebViewFragment extends BambooBaseFragment {
        @Override
        public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout page = new LinearLayout(inflater.getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setBackgroundColor(0xFFFFFFFF);
            TextView title = new TextView(inflater.getContext());
            // The keys must match the ones showWebViewFragment puts.
            title.setText(getArguments().getString("title"));
            title.setTextColor(0xFF212121);
            title.setTextSize(18);
            title.setPadding(24, 24, 24, 24);
            WebView webView = new WebView(inflater.getContext());
            webView.loadUrl(getArguments().getString("url"));
            page.addView(title);
            // -1 is MATCH_PARENT in both directions, so the page fills the space under the title.
            page.addView(webView, new LinearLayout.LayoutParams(-1, -1));
            // The container is the FrameLayout made by BambooBaseFragment; the page is added to
            // it, and the container is returned as the fragment's view.
            container.addView(page);
            return container;
        }
    }
}
