// Stand-in for the ElbeLor SDK (no registry serves it): a banner view that shows its ad as a plain
// solid block of the ad's size.
package com.elbelor.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.elbelor.sdk.ad.Ad;

public class VPAdView extends View {
    private Ad ad;

    public VPAdView(Context context) {
        super(context);
    }

    public void load(Ad ad) {
        this.ad = ad;
        setBackgroundColor(Color.rgb(255, 160, 0));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ad == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(ad.width, ad.height);
        }
    }

    public void destroy() {
        Log.i("ElbeLor", "VPAdView.destroy()");
        ad = null;
    }
}
