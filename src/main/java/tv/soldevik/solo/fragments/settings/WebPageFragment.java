/*
 * Builds a fragment whose only view is a WebView, which loads a URL chosen by the page type in the
 * fragment's arguments. Create it with newInstance, because onCreateView reads the type from
 * getArguments and picks the matching RemoteConfigManager URL. The type is read on every view
 * creation, so the page loads again whenever the view is recreated.
 */
package tv.soldevik.solo.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.soldevik.solo.R;
import tv.soldevik.solo.enums.WebPageType;
import tv.soldevik.solo.managers.RemoteConfigManager;

/**
 * Shows the privacy policy, the terms of service or the about page, from the URLs of the remote
 * config.
 */
public class WebPageFragment extends Fragment {

    private static final String ARG_PAGE_TYPE = "ARG_PAGE_TYPE";

    public static WebPageFragment newInstance(WebPageType type) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be a WebView, because it is cast directly.
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_web_page, container, false);
        // Links open inside the page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl((WebPageType) getArguments().getSerializable(ARG_PAGE_TYPE)));
        return webView;
    }

    private String getUrl(WebPageType type) {
        switch (type) {
            case PRIVACY_POLICY:
                // getActivity serves as the context, which needs the fragment attached, as it is
                // during onCreateView.
                return RemoteConfigManager.getPrivacyUrl(getActivity());
            case TERMS_OF_SERVICE:
                return RemoteConfigManager.getTermsUrl(getActivity());
            // Every type other than the first two loads the about URL.
            default:
                return RemoteConfigManager.getAboutUrl(getActivity());
        }
    }
}
