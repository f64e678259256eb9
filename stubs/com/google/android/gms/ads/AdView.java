// Stand-in for the ads library's AdView, which no registry reachable here serves. It is an empty
// view that keeps the banner's slot: it makes no request and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Does nothing here, whereas the library's AdView requests and shows an ad.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
