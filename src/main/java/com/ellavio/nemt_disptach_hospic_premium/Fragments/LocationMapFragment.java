/*
 * Shows a route between two addresses by loading a Google Maps directions URL in a WebView. The
 * route is drawn when the view is created and again each time the pager reports the page as
 * visible, so addresses set while the page was hidden still appear. When either address is null, a
 * "no address" message is shown instead.
 */
package com.ellavio.nemt_disptach_hospic_premium.Fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ellavio.nemt_disptach_hospic_premium.R;

/**
 * The map page: the route from ClientAddress (pickup) to ClientAddressDrop, which
 * MainFragmentActivity.showLocationOnMapFragment sets before paging here.
 */
public class LocationMapFragment extends Fragment {

    /**
     * Public so the hosting activity can set them before moving the pager to this page.
     */
    public String ClientAddress, ClientAddressDrop;
    private WebView mapWebView;
    private TextView mapNoAddressTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_map, container, false);
        mapWebView = rootView.findViewById(R.id.mapWebView);
        mapNoAddressTV = rootView.findViewById(R.id.mapNoAddressTV);
        // JavaScript must be on for the Maps web page to render in the WebView.
        mapWebView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, Maps' redirects load inside this WebView instead of opening a
        // browser.
        mapWebView.setWebViewClient(new WebViewClient());
        showRoute();
        return rootView;
    }

    /**
     * The pager calls this with true when the page comes into view.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Before onCreateView the views are null, so early calls are skipped; onCreateView draws
        // the route itself.
        if (menuVisible && mapWebView != null) {
            showRoute();
        }
    }

    private void showRoute() {
        // The WebView keeps whatever page it last loaded; only the message is shown over it.
        if (ClientAddress == null || ClientAddressDrop == null) {
            mapNoAddressTV.setVisibility(View.VISIBLE);
            return;
        }
        mapNoAddressTV.setVisibility(View.GONE);
        // Uri.encode escapes each address, so "12 Main St" becomes "12%20Main%20St" and a "&"
        // cannot split the query.
        mapWebView.loadUrl("https://www.google.com/maps/dir/?api=1&origin=" + Uri.encode(ClientAddress)
                + "&destination=" + Uri.encode(ClientAddressDrop));
    }
}
