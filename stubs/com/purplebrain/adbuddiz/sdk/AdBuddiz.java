// Stand-in for the AdBuddiz ad SDK, which no registry serves: ad services are not rebuilt here.
// It holds just the three calls the app makes and shows no ad.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public class AdBuddiz {

	public static void setPublisherKey(String publisherKey) {
	}

	public static void cacheAds(Activity activity) {
	}

	public static void showAd(Activity activity) {
	}
}
