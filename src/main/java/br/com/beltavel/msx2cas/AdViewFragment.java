/*
 * Hosts a banner ad that lives in the activity's layout and keeps it in step with the fragment's
 * lifecycle. After the activity is created, loadAd finds the banner by id and asks the billing
 * singleton whether ads were removed. If they were not, it registers the test-device list and
 * requests an ad. On a configuration change the banner is rebuilt in the same parent with the same
 * size, unit id, id and layout params, then loaded again. Resume, pause and destroy reach the
 * banner only while ads are still shown.
 */
package br.com.beltavel.msx2cas;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.billing.BillingManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class AdViewFragment extends Fragment {
  
  /**
   * Banner found in the activity by R.id.mainAdView, set lazily by loadAd and replaced by
   * onConfigurationChanged; null until loadAd has looked it up.
   */
  public AdView adView;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_ad_view, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // loadAd searches the activity's view hierarchy, so it has to run once the activity exists
    // rather than in onCreateView.
    loadAd();
  }
  
  /**
   * Devices in this list get test ads instead of live ones; the list is passed to MobileAds on
   * each loadAd.
   */
  public final List<String> getTestDeviceIds() {
    return Arrays.asList(
        "B3EEABB8EE11C2BE770B684D95219ECB",
        "D9175F580A38ED6F966E33DD5F47AC62",
        "D2EF09680AD4FBC851246266C2930B76",
        "42CFAEB64CB416540D46C3D0B92B355B",
        "58AEE99BFA55C415B4F7A4961E5DCC80",
        "37BD48248C92E34BF4D5DD8CB5F2C0EA",
        "B2479541FAF46C349512D8D1AC2A7710");
  }
  
  /**
   * Besides returning false when ads were removed, this hides the banner, so every lifecycle
   * caller also collapses the view.
   */
  public final boolean shouldShowAds() {
    boolean adsRemoved = BillingManager.getInstance(this.getContext()).isAdsRemoved();
    
    if (adsRemoved) {
      if (this.adView != null) {
        this.adView.setVisibility(View.GONE);
      }
      return false;
    }
    
    return true;
  }
  
  public final void loadAd() {
    // The lookup runs only while the field is null; after a configuration change the field already
    // holds the replacement view.
    if (this.adView == null) {
      this.adView = this.getActivity().findViewById(R.id.mainAdView);
    }
    
    if (this.shouldShowAds() && this.adView != null) {
      RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
          .setTestDeviceIds(this.getTestDeviceIds())
          .build();
      
      // The global configuration is set before the request is built, so the test ids apply to this
      // request.
      MobileAds.setRequestConfiguration(requestConfiguration);
      
      AdRequest request = new AdRequest.Builder()
          .build();
      this.adView.loadAd(request);
      
      Log.d("Ads", "Ads loaded");
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The current view is found again by id because its parent and layout params are needed to put
    // the new view in the same spot.
    AdView oldView = this.getActivity().findViewById(R.id.mainAdView);
    FrameLayout.LayoutParams oldAdLayout = (FrameLayout.LayoutParams) oldView.getLayoutParams();
    FrameLayout owner = (FrameLayout) oldView.getParent();
    owner.removeView(oldView);
    
    // The size is read before destroy and copied onto the replacement below.
    AdSize adSize = this.adView.getAdSize();
    
    this.adView.destroy();
    this.adView = new AdView(this.getActivity().getApplicationContext());
    this.adView.setAdSize(adSize);
    this.adView.setAdUnitId(this.getString(R.string.ad_unit_id));
    // Reusing R.id.mainAdView lets later lookups by id, including the next configuration change,
    // find the new view.
    this.adView.setId(R.id.mainAdView);
    this.adView.setLayoutParams(oldAdLayout);
    
    owner.addView(this.adView);
    
    // The field is now non-null, so loadAd skips the lookup and requests an ad into the new view
    // unless ads were removed.
    this.loadAd();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    if (this.shouldShowAds()) {
      this.adView.resume();
    }
  }
  
  @Override
  public void onDestroy() {
    if (this.shouldShowAds()) {
      this.adView.destroy();
    }
    super.onDestroy();
  }
  
  @Override
  public void onPause() {
    if (this.shouldShowAds()) {
      this.adView.pause();
    }
    super.onPause();
  }
}
