/* Stand-in for Google Mobile Ads (not served by Maven Central): no network, no real ads. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain grey placeholder where the banner would be; it counts the ad requests it is given.
 */
public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private int requestCount;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Only counts; the library throws unless size and unit ID are set.
     */
    public void loadAd(AdRequest request) {
        requestCount++;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
