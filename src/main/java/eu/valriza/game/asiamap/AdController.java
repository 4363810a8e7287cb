/*
 * Runs banner and interstitial ads for one activity through the Google Mobile Ads SDK, gated by a
 * consent form. setup stores the activity and banner container, picks a banner size and shows the
 * consent form. Once consent allows requests, configureAds either starts SDK initialization (the
 * first call in the process, tracked by application.initStarted), whose AdInitListener then
 * creates the banner and loads both ads, or does that work directly. Banner failures, navigation
 * events and activity swaps trigger reloads. Counters and timestamps kept in fields feed
 * logStatistics, and status changes go to an optional StatusListener and the application's logger.
 */
package eu.valriza.game.asiamap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ads.ErrorFormatter;
import ads.GameEvent;
import ads.GameState;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.FormError;

import settings.AppPreferences;

import util.DateFormats;
import util.ImageUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdController {

	/**
	 * Receives each event and status pair that reportStatus emits; the ad message that goes with
	 * it is only logged, not passed here.
	 */
	public interface StatusListener {

		public void onStatusChanged(GameEvent event,
				GameState newStatus);

	}

	/**
	 * Last callback state of the banner view, written by loadBanner and the banner listener and
	 * only stored; toString returns the name string given to each constant.
	 */
	public enum AdBanerState {
	    UNDEFINED("UNDEFINED"),
	    STARTED("STARTED"),
	    CLOSED("CLOSED"),
	    FAILED_TO_LOAD("FAILED_TO_LOAD"),
	    IMPRESSION("IMPRESSION"),
	    OPENED("OPENED"),
	    LOADED("LOADED"),
	    CLICKED("CLICKED");
	    private String banerStateName;
	    private AdBanerState(String n) {
	        this.banerStateName = n;
	    }
	    @Override
	    public String toString() {
	        return banerStateName  ;
	    }
	}

	/**
	 * Interstitial lifecycle: loadInterstitial sets STARTED, InterstitialLoadCallback sets LOADED
	 * or FAILED_TO_LOAD, and the full-screen callback in onNavigation sets the rest.
	 */
	public enum AdInterstitialState {

	    UNDEFINED,
	    STARTED,
	    LOADED,
	    FAILED_TO_LOAD,
	    OPENED,
	    DISMISSED_FULL_SCREEEN_CONTENT,
	    FAILED_TO_SHOW_FULL_SCREEN_CONTENT;

	}

	/**
	 * Delay before retrying the banner after repeated load failures, and the minimum gap since the
	 * last banner request before onNavigation reloads the banner.
	 */
	private static long errorAdRetryDuration = 45000; // 45 sec

	/**
	 * Delay before the banner reload that onNavigation schedules runs.
	 */
	private static long ampScreenDelay = 5000; // 5 sec
	/**
	 * Passed to ErrorFormatter.isScreenAdDue to decide whether an interstitial is due. It is
	 * static, so setup in test mode shortens it to 1 minute for every instance for the rest
	 * of the process.
	 */
	private static long amsCacheDuration = 30 * 60 * 1000; //30 * 60 sec
	/**
	 * Minimum gap between interstitial requests; loadInterstitial returns early while the last
	 * request is at most this old.
	 */
	private static long amsRequestDuration = 15*1000;//15 sec

	private TMApplication application;
	private Activity activity;

	private AdController.StatusListener adStatusListener = null;
    private boolean testMode = false;
	
	private Display display = null;
	
	// for BANER
	private RelativeLayout bannerContainer = null;
	private AdView bannerView = null;
	private long lastBanerLoadTime = 0;
	private long lastBannerRequestTime = 0;
	/**
	 * 1 selects BANNER, 2 LARGE_BANNER, 3 LEADERBOARD; any other value falls back to BANNER in
	 * applyAdMobBanerSize.
	 */
	private int amsBanerSize;
	/**
	 * Banner failures since the last reset; it is reset when a retry is scheduled and in
	 * onNavigation, but not by a successful load.
	 */
	private long amsBanerLocalErrorCount = 0;// for error load counting
	private long amsBannerLoadCount = 0;
	private long amsBannerLoadErrorCount = 0;
	private AdBanerState lastAdBanerState = AdBanerState.UNDEFINED;

	// for SCREENS
	private InterstitialAd interstitialAd = null;
	private AdInterstitialState interstitialState = AdInterstitialState.UNDEFINED;
	private long lastScreenLoadTime = 0;
	private long lastScreenShowTime = 0;
	private long lastScreenRequestTime = 0;
	private long amsScreenLoadCount = 0;
	
	private boolean isStarted = false;

	private AtomicBoolean initializeAdsStarted = new AtomicBoolean(false);

	private void loge(String message, int level) {
		application.getLogger().log(message ,level);
	}

	/**
	 * Returns early when no banner view exists, leaving the container untouched; otherwise it
	 * removes the banner first and then any other children still in the container.
	 */
	private void removeAdMobBanerViews() {
		if (bannerView == null)
			return;
		
		if (bannerContainer.getChildCount()>0) {
			if (bannerView != null)
				bannerContainer.removeView(bannerView);
		}
		
		if (bannerContainer.getChildCount()>0) {
			bannerContainer.removeAllViews();
		}
	}// removeAdMobBanerViews 
	
	private ConsentForm consentForm;
	/** Error of the last consent form dismissal, null when it had none. */
	private FormError lastConsentError = null;

	/**
	 * Builds the banner view only when none exists, or when resetCurrent destroys the current one
	 * first, so the listener and size are set once per view. Adding the view to the container and
	 * loading it is left to loadBanner. Any exception is swallowed.
	 */
	private void createAdMobBaner(boolean resetCurrent) {
		try {
			loge("$BAD createAdMobBaner=start", 1);

			if (bannerContainer != null) {
				try {

	                if (bannerView != null && resetCurrent) {
	                    bannerView.destroy();
	                    bannerView = null;
	                }
					if (bannerView == null) {
						// create new view
						loge("$BAD new AdView=start", 1);

						// Create a new ad view.
						bannerView = new AdView(activity.getApplicationContext());
						bannerView
								.setAdListener(new AdListener() {
									@Override
									public void onAdFailedToLoad(LoadAdError errorCode) {
										// Code to be executed when an ad request fails.
										lastAdBanerState = AdBanerState.FAILED_TO_LOAD;
										// Hidden so no empty slot shows; onAdLoaded makes the
										// container visible again.
										bannerContainer.setVisibility(View.GONE);
										reportStatus(GameEvent.B_BANER, GameState.B_NOT_FILLED,
												errorCode.getMessage());

										amsBannerLoadErrorCount +=1;
										amsBanerLocalErrorCount += 1;
										loge("$BAD onAdFailedToLoad amsBanerLocalErrorLoadCount="
												+ amsBanerLocalErrorCount, 1);
										// Only a failure that brings the count above 5 schedules a
										// retry: the sixth failure resets the count to 0 and posts
										// loadBanner 45 s later on the main looper, and the retry
										// runs only if consent still allows requests then.
										// Failures one to five schedule nothing.
										if (amsBanerLocalErrorCount > 5) {
											loge("$BAD start loadAdBaner after error load",
													1);
											amsBanerLocalErrorCount = 0;

											new Handler(Looper.getMainLooper())
													.postDelayed(new Runnable() {
														@Override
														public void run() {
															if (canRequestAds())
																loadBanner();
														}
													}, errorAdRetryDuration);

										}
									}

									@Override
									public void onAdLoaded() {
										// Code to be executed when an ad finishes loading.
										lastAdBanerState = AdBanerState.LOADED;
										amsBannerLoadCount +=1;
										bannerContainer.setVisibility(View.VISIBLE);
										// onNavigation compares against this time to decide
										// whether the banner is stale.
										lastBanerLoadTime = DateFormats.now();
										reportStatus(GameEvent.B_BANER, GameState.A_LOADED,"");


									}

									@Override
									public void onAdOpened() {
										// Code to be executed when an ad opens an
										// overlay that
										// covers the screen.
										lastAdBanerState = AdBanerState.OPENED;
									}

									@Override
									public void onAdClosed() {
										// Code to be executed when the user is about
										// to return
										// to the app after tapping on an ad.
										lastAdBanerState = AdBanerState.CLOSED;
									}

									@Override
									public void onAdImpression() {
										// Code to be executed when an impression is recorded
										// for an ad.
										lastAdBanerState = AdBanerState.IMPRESSION;
									}

									@Override
									public void onAdClicked() {
										// Code to be executed when the user clicks on an ad.
										lastAdBanerState = AdBanerState.CLICKED;
									}
								});
						
						applyAdMobBanerSize();
					}
				} catch (Exception e0) {
				}
			} else if (bannerContainer != null) {
				bannerContainer.setVisibility(View.GONE);
			}

			loge("$BAD createAdMobBaner=end", 1);

		} catch (Exception e) {
		}
	}// createAdMobBaner
	  
	  /**
	   * Physical diagonal from pixel counts over dpi: 1200x1920 px at 240 dpi gives 5 x 8 in,
	   * sqrt(25 + 64) ≈ 9.43 in, which is at least 7, so true. Any exception yields false.
	   */
	  private static boolean isLargeDiagonal(Context context) {
		    try {
		      final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		      final float x = metrics.widthPixels / metrics.xdpi;
		      final float y = metrics.heightPixels / metrics.ydpi;
		      final double screenDiagonalInches = Math.sqrt(x * x + y * y);
		      return screenDiagonalInches >= 7.0d;
		    } catch (Exception e) {
		      return false;
		    }
		  }

		  public enum DeviceKind {
			    DEVICE_TYPE;
			  };
		  /**
		   * True only when the layout size class is LARGE or above and the diagonal is at least 7
		   * in; exceptions are printed and give false.
		   */
		  public static boolean isTabletDevice(final Context context, DeviceKind deviceKind) {

			    try {

			      if (deviceKind == DeviceKind.DEVICE_TYPE) {
			        final boolean weakReportedXLargeScreen = isXLargeLayout(context);
			        if (weakReportedXLargeScreen) {
			          if (isLargeDiagonal(context)) {
			            return true;
			          }

			        }

			        return false;
			      }

			    } catch (Exception unk) {
			      unk.printStackTrace();
			    }
			    return false;
			  }

	  
	  /**
	   * Asks ErrorFormatter whether an interstitial is due, given amsCacheDuration; on an
	   * exception the result stays false, so loadInterstitial skips the load.
	   */
	  private boolean isLoadScreenActive() {
	    boolean amsLoadScreenOn = false;
	    try {

          amsLoadScreenOn = ErrorFormatter.isScreenAdDue(
					activity.getApplicationContext(),
					false,
                  amsCacheDuration);
			if (amsLoadScreenOn)
				loge("$SAD is load screen T act.=", 2);
			else
				loge("$SAD is load screen F act.=", 2);

	    } catch (Exception ea) {
			loge("$SAD Exception screen=" + ea.getMessage(), 2);
	    }
	    return amsLoadScreenOn;
	  }// isLoadScreenActive 
	  

	  // screen size class LARGE or above
	  private static boolean isXLargeLayout(final Context context) {
	    // Masks the size bits of screenLayout, so both SIZE_LARGE and SIZE_XLARGE pass.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	  }

	private void initializeMobileAds() {

        // Runs on the background thread configureAds starts; completion is handled by
        // AdInitListener, which moves back to the UI thread.
        MobileAds.initialize(activity.getApplicationContext(),
				new AdInitListener(this));
    }


	private void loadInterstitialAd(AdRequest adRequest){
		InterstitialAd
				.load(
						activity,
						"YOUR_INTERSTITIAL_AD_UNIT_ID",
						adRequest,
						new InterstitialLoadCallback(this));
	}

	private void loadInterstitialOnMainThread() {

		AdRequest adRequest = new AdRequest.Builder().build();

	    // The request is built on the calling thread, while InterstitialAd.load itself runs on the
	    // UI thread; the result goes to InterstitialLoadCallback.
	    activity.runOnUiThread(()->loadInterstitialAd(adRequest));

	}


	private ConsentListener adConsentListener = null;

	public interface ConsentListener{
		public void onConsentUpdated();
	}
	public void setConsentListener(final ConsentListener listener)  {this.adConsentListener = listener;}
	/**
	 * Alias for setConsentListener.
	 */
	public void setCallback(final ConsentListener listener) {setConsentListener(listener);}
	
	/**
	 * Does not check consent itself; its callers in the consent flow call it only when
	 * canRequestAds is true and no ConsentListener is set. getAndSet flips initStarted atomically,
	 * so only one call per application starts SDK initialization; each later call creates the
	 * banner if it is missing and loads both ads at once.
	 */
	public void configureAds() {
	    try {
            loge("$TECH ADM configureAdMobSDK isCanRequestAds=" +canRequestAds(), 4);

			if (!application.initStarted.getAndSet(true)) {

				new Thread(this::initializeMobileAds).start();

			} else {

                createAdMobBaner(false);
                loadBanner();
                loadInterstitial();

				loge("$TECH ADM createAdMobBaner", 4);

			}
	    } catch (Exception e1) {
	    }
	}

	
	/**
	 * Dropping the reference makes the next onNavigation start a new load instead of showing.
	 */
	public void clearInterstitial() {
		if (interstitialAd != null){
			try {
				interstitialAd = null;
			} catch (Exception e2) {
			}
		}
		
	}

	/**
	 * False until showConsentForm has created a ConsentForm; the log then shows "?".
	 */
	public boolean canRequestAds() {
		boolean canRequestAds = false;
		String canRequestAdsOsStr = "?";
			if (consentForm != null) {
			canRequestAds = consentForm.canRequestAds();
		    if (canRequestAds)
		        canRequestAdsOsStr = "1";
		    else
		        canRequestAdsOsStr = "0";
			}
		
		loge("$TECH isCanRequestAds=" + canRequestAdsOsStr, 4);
	    return canRequestAds;
	}

	/**
	 * Keeps the dismissal error for getLastError. A failed dismissal that leaves ads disallowed
	 * notifies the listener. When ads are allowed, a set listener is notified in place of
	 * configureAds, so that listener becomes responsible for starting ads.
	 */
	private void onConsentFormDismissed(FormError e) {
			lastConsentError = e;

			if ((e != null)&&(!canRequestAds())){

				if (adConsentListener != null){
					adConsentListener.onConsentUpdated();
				}
			}

			if (canRequestAds()) {

                if (adConsentListener == null){
                    configureAds();
                } else {
					adConsentListener.onConsentUpdated();
				}

			
            }
	}

	/**
	 * The error the last consent form dismissal reported, or null when it reported none.
	 */
	public FormError getLastError() {
		return lastConsentError;
	}

	public Boolean isAdsAllowed() {
	    // Returns TRUE in every case; consent gating goes through canRequestAds instead.
	    return Boolean.TRUE;
	}

	/**
	 * Call the SDK for banner ads.
	 */
	public void loadBanner() {

		// Without a container there is nothing to show, so no request is made.
		if (bannerContainer == null){
			return;
		}

		loge("$BAD loadAdBaner=start", 1);

		lastAdBanerState = AdBanerState.STARTED;
		// The state and request time are recorded before the view check, so a call made while no
		// banner view exists still counts toward the 45 s gap in onNavigation.
		lastBannerRequestTime = DateFormats.now();

		// Request a banner ad.
		AdRequest adRequest = createAdRequest();

		removeAdMobBanerViews();
		
		if (bannerView != null) {

			// A View can have only one parent, and addView throws if the banner is still attached
			// elsewhere, for example to a container from a previous activity.
			if (bannerView.getParent() != null) {
				ViewGroup parent1 = (ViewGroup) bannerView.getParent();
				parent1.removeView(bannerView);
			}
			
			bannerContainer.addView(bannerView);

			loge("$BAD loadAdBaner=load start", 1);

			bannerView.loadAd(adRequest);

			loge("$BAD loadAdBaner=load end", 1);
		}
	} // loadBanner
	
	/**
	 * In test mode, the test device ids are registered globally with MobileAds before the request
	 * is built. The second id is the uppercase MD5 hex of the value from ImageUtils.getAndroidId.
	 * The request itself is built the same way in both modes.
	 */
	private AdRequest createAdRequest() {
		AdRequest adRequest = null;

		if (testMode) {
			List<String> testDeviceIds = new ArrayList<String>();
		    testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
		    testDeviceIds.add(md5Hex(ImageUtils.getAndroidId(activity.getApplicationContext())).toUpperCase());
            RequestConfiguration testConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build();

            MobileAds.setRequestConfiguration(testConfiguration);

			adRequest = new AdRequest.Builder().build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}
		return adRequest;
	}// createAdRequest
	
	//================================================================================
	/**
	 * LOAD SCREEN
	 * The interstitial ad that will display.
	 */
	private void loadInterstitial() {
		// Two gates come before any load. Example: with the last request at t=100000 ms, a call at
		// 112000 sees a gap of 12000 ≤ 15000 and returns, while a call at 116000 proceeds. The
		// request time is set before the load is queued, so repeated navigations within 15 s do
		// not stack loads.
		try {

			loge("$SAD loadInterstitial=A", 2);

            if (!isLoadScreenActive()){
                return;
			}

			if ((DateFormats.now() - lastScreenRequestTime) <= amsRequestDuration) {
				return;
			}

			if (testMode) {
				List<String> testDeviceIds = new ArrayList<String>();
			    testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
			    testDeviceIds.add(md5Hex(ImageUtils.getAndroidId(activity.getApplicationContext())).toUpperCase());
                RequestConfiguration testConfiguration = new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();

                MobileAds.setRequestConfiguration(testConfiguration);
			}


			lastScreenRequestTime = DateFormats.now();

			loge("$SAD loadInterstitial=B", 2);
			// The thread only forwards to runOnUiThread, so the SDK load call itself runs on the
			// UI thread.
			new Thread(this::loadInterstitialOnMainThread).start();

			reportStatus(GameEvent.C_SCREEN, GameState.D_LOAD,"");

			interstitialState = AdInterstitialState.STARTED;
			
		} catch (Exception e1) {
		}
	}

	//================================================================================
	private void reportStatus(GameEvent event,
			GameState newStatus,String adMessage) {
		// Banner events are logged with tag BAD at level 1 and screen events with SAD at level 2;
		// any other event gets an empty tag and level 0.
		if (adStatusListener != null) {
			adStatusListener.onStatusChanged(event, newStatus);
		}

		String tag = "";
        int level = 0;
		if (event == GameEvent.B_BANER)
		{
			tag = "BAD";
			level = 1;
		} else if (event == GameEvent.C_SCREEN)
		{
			tag = "SAD";
			level = 2;
		}
		loge("$" + tag + "=" +  event.toString() + " "+ newStatus.toString()+" m="+adMessage, level);

	}// reportStatus

	/**
	 * Called only right after a new AdView is built, since size and unit id must be in place
	 * before loadAd.
	 */
	private void applyAdMobBanerSize() {
		if (bannerView == null)
			return;
		
		switch (amsBanerSize) {
		case 1: 
			bannerView.setAdSize(AdSize.BANNER);
			bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			break;
		case 2: 
			bannerView.setAdSize(AdSize.LARGE_BANNER);
			bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			break;
		case 3: 
			bannerView.setAdSize(AdSize.LEADERBOARD);
			bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			break;
		default: 
			bannerView.setAdSize(AdSize.BANNER);
			bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		}
			
	}// applyAdMobBanerSize
	
	public void logStatistics(Activity act) {

		// Remaining seconds until the next interstitial request is allowed: a request 10 s ago
		// gives (15000 - 10000) / 1000 = 5, and the value turns negative once the gap has passed.
		String sfl0 = "sfl=" + ImageUtils.
				formatNumber((amsRequestDuration  - (DateFormats.now() - lastScreenRequestTime)) / 1000);

        AppPreferences pref = new AppPreferences(activity);
			// ssa counts down from the persisted last screen-ad time, while sls uses the in-memory
			// show time of this controller.
			long lastScreenAdTime = pref.getLong(AppPreferences.KEY_LAST_SCREEN_AD_TIME);
		String ssa = "ssa="
                + ImageUtils.formatNumber((amsCacheDuration - (DateFormats.now() - lastScreenAdTime)) / 1000);
	
		String sls = "sls="
                + ImageUtils.formatNumber((amsCacheDuration - (DateFormats.now() - lastScreenShowTime)) / 1000);

		
		String bt = "blf="+DateFormats.formatTime(lastBannerRequestTime)+",bll="+DateFormats.formatTime(lastBanerLoadTime);
		String es = "slf="+DateFormats.formatTime(lastScreenRequestTime)+",sll="+DateFormats.formatTime(lastScreenLoadTime)+",sls="+DateFormats.formatTime(lastScreenShowTime);
		
		String co = "BGL_OK="+ImageUtils.formatNumber(amsBannerLoadCount)+",BGL_ER="+ImageUtils.formatNumber(amsBannerLoadErrorCount)+",BLL_ER="+ImageUtils.formatNumber(amsBanerLocalErrorCount)+",SGL_OK="+ImageUtils.formatNumber(amsScreenLoadCount);
		
   	 	loge("$STAT=" + sfl0+" "+ssa+" "+sls+" "+bt+" "+es+ " "+co,4);
	}

	/**
	 * Stores the activity and container, then picks the banner size. In test mode it shortens the
	 * static amsCacheDuration for every instance. A size of 0 rotates the stored size: it adds 1
	 * up to a maximum of 2 on phones and 3 on tablets, then wraps to 1. On a phone, a stored 2
	 * becomes 1; on a tablet it becomes 3; a stored 0 becomes 1. Exceptions are swallowed.
	 */
	public void setup(Activity context, Display d,
			RelativeLayout bannerContainer, boolean testMode,
			int amsBanerSize) {
		try {
			
			application = (TMApplication) context.getApplication();

            this.activity = context;
			this.display = d;
			this.bannerContainer = bannerContainer;
            this.testMode = testMode;
            if (testMode)
                amsCacheDuration = 60*1000;//1 min

            loge("$TECH ONCREATE START initializeMobileAdsSdk=",4);
			if (amsBanerSize == 0) {

                AppPreferences pref = new AppPreferences(activity);

				int maxBS = 2;
				if (isTabletDevice(context, DeviceKind.DEVICE_TYPE)) {
					maxBS = 3;
				}
				
				int bannerSize = pref.getInt(AppPreferences.KEY_BANNER_SIZE);
				if (bannerSize < maxBS) {
					bannerSize = bannerSize + 1; // 1,2,3
				} else {
					bannerSize = 1;
				}
				this.amsBanerSize = bannerSize;

				ErrorFormatter.saveBannerSize(
						activity, bannerSize);

			} else {
                // Use forced set
				this.amsBanerSize = amsBanerSize;
			}


		// With a null argument, showConsentForm keeps the application set above and builds the
		// form on the activity just stored.
		showConsentForm(null);

	    loge("$TECH ONCREATE END isCanRequestAds=" +canRequestAds(), 4);
	    
		} catch (Exception e) {
		}
	}// setup
	
	/** Called before the activity is destroyed. */
	public void destroy() {
	    // Acts only when a banner view exists, so the interstitial reference is cleared only in
	    // that case too.
	    if (bannerView != null) {
	        try {

				removeAdMobBanerViews();
	            bannerView.destroy();
	            bannerView = null;
	            clearInterstitial();
	        } catch (Exception e1) {
	        }
	    }
	}
	
	/** Called when leaving the activity */
	public void pause() {
	    if (bannerView != null) {
            try {
                bannerView.pause();
            } catch (Exception e1) {
            }
	    }
	}

	/** Called when returning to the activity */
	public void resume(Activity context,
			RelativeLayout asBannerContainer) {
	    try {

			
			// On a new activity or container, the banner is removed from the old container before
			// the fields are switched, then reloaded into the new one if consent allows.
			if ((activity != context)||(bannerContainer != asBannerContainer)){
				removeAdMobBanerViews();
				activity = context;
				bannerContainer = asBannerContainer;
                if (canRequestAds()) {
					loadBanner();
				}
			}
			
			
	        if (bannerView != null) {
	            bannerView.resume();
	        }

	        // If consent still forbids requests, the form is shown again on every resume.
	        if (!canRequestAds()){
				showConsentForm(null);
			}
	    } catch (Exception e1) {
	    }
	}
	
	public void setActivity(Activity a) {
		activity = a;
	}

		public void setStatusListener(final StatusListener statusListener) {
		this.adStatusListener = statusListener;
		}

	/**
	 * A non-null argument only replaces application; the form is always built on the stored
	 * activity, and each call replaces the previous ConsentForm. Consent is also checked right
	 * after gatherConsent returns, so ads start at once when it already allows requests, apart
	 * from the dismissal callback.
	 */
	public void showConsentForm(Activity a) {
		if (a != null)
			application = ((TMApplication)a.getApplication());

        loge("$TECH showConsetInformationDialog=START", 4);

		this.consentForm = new ConsentForm(activity);
		consentForm.gatherConsent(
				this::onConsentFormDismissed
		);

        loge("$TECH showConsetInformationDialog="+canRequestAds()+" = "+(adConsentListener == null), 4);

		if (canRequestAds()) {

			if (adConsentListener == null){
				configureAds();
			} else {
				adConsentListener.onConsentUpdated();
			}
		}
	
	}// showConsentForm

	public void showConsentOptions(){

		// No-op until showConsentForm has created a form; an error from the options form is shown
		// as a short toast.
		if (consentForm == null){
			return;
		}

        consentForm.showPrivacyOptionsForm(activity,
            e -> {

                    if (e != null) {
                        Toast.makeText(activity,
                                e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
            });
	}

    /**
     * Call the SDK for interstitial ads.
     */
    // Show the interstitial ad
    public boolean onNavigation() {

		// Returns true when a loaded interstitial was held and shown. Otherwise it starts a load,
		// subject to the gates in loadInterstitial, and returns false. The callback is set before
		// show, and onAdShowedFullScreenContent clears the reference so each loaded ad is shown at
		// most once. C_SHOW_SCREEN is reported right after show and again from that callback.
		boolean ret = false;
		try {
			if (interstitialAd != null) {

			ret = true;

			// Set the full screen content callback.
            interstitialAd.setFullScreenContentCallback(
					new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							// Called when ad is dismissed.
							interstitialState = AdInterstitialState.DISMISSED_FULL_SCREEEN_CONTENT;
							reportStatus(GameEvent.C_SCREEN, GameState.B_NOT_FILLED,"");
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							// Called when fullscreen content failed to show.
							interstitialState = AdInterstitialState.FAILED_TO_SHOW_FULL_SCREEN_CONTENT;

							reportStatus(GameEvent.C_SCREEN, GameState.B_NOT_FILLED,	adError.getMessage());
						}

						@Override
						public void onAdShowedFullScreenContent() {
							// Called when fullscreen content is shown.
							// Make sure to set your reference to null so you don't
							// show it a second time.
							interstitialAd = null;
							interstitialState = AdInterstitialState.OPENED;

							lastScreenShowTime = DateFormats.now();

                            ErrorFormatter.saveScreenShowTime(activity);

							reportStatus(GameEvent.C_SCREEN, GameState.C_SHOW_SCREEN,"");

						}
					});


			
				
				interstitialAd.show(activity);

				reportStatus(GameEvent.C_SCREEN, GameState.C_SHOW_SCREEN,"" );

				ret = true; 

			} else {
				// try load
				loadInterstitial();
			}
		
			// Runs whether or not an interstitial was shown. Example: last successful banner load
			// at 0 s, last request at 100 s, now 160 s: 160 > 150 and 60 > 45, so the error count
			// resets and loadBanner runs around 165 s, if consent allows.
			if ((DateFormats.now() - lastBanerLoadTime) > 150000){
				if ((DateFormats.now() - lastBannerRequestTime) > errorAdRetryDuration){
				loge("$BAD start loadAdBaner after showInterstitial", 1);
				amsBanerLocalErrorCount = 0;

				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							@Override
							public void run() {
								if (canRequestAds())
									loadBanner();
							}
						}, ampScreenDelay);
				}
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	
	/** 
	 * Call the SDK for banner ads.
	 */
	public void insertAd(final LinearLayout asListViewContainer  ) {

		// Returns when the main banner container is missing, even though it fills the given
		// layout. Each call builds a new BANNER view, destroying any AdView children before
		// clearing the layout. The view is not kept in a field, so destroy() does not reach it.
		if (bannerContainer == null){
			return;
		}

		loge("$BLVAD loadAdBanerForListView=load start", 1);

		final AdView amsListViewAd = new AdView(this.activity.getApplicationContext());
		amsListViewAd.setTag("ads_item");
		amsListViewAd.setAdSize(AdSize.BANNER);
		amsListViewAd.setAdUnitId("YOUR_LIST_BANNER_AD_UNIT_ID");
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.WRAP_CONTENT,
			    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		amsListViewAd.setLayoutParams(lp1);
		for (int i = 0; i < asListViewContainer.getChildCount(); i++) {
			if (asListViewContainer.getChildAt(i) instanceof AdView) ((AdView) asListViewContainer.getChildAt(i)).destroy();
		}
		asListViewContainer.removeAllViews();
		asListViewContainer.addView(amsListViewAd);

		amsListViewAd.setAdListener(new AdListener() {
			@Override
		// Code to be executed when an ad request fails.
			public void onAdFailedToLoad(LoadAdError errorCode) {
				asListViewContainer.setVisibility(View.GONE);

				loge("$BLVAD onAdFailedToLoad="+errorCode.getMessage(), 1);
			}

			@Override
		// Code to be executed when an ad finishes loading.
			public void onAdLoaded() {
				asListViewContainer.setVisibility(View.VISIBLE);
				loge("$BLVAD onAdLoaded", 1);
			}
        });

		AdRequest adRequest = new AdRequest.Builder().build();
		amsListViewAd.loadAd(adRequest);
		
    } // insertAd
	
	
	/**
	 * Lowercase hex with two digits per byte, 32 characters for MD5; getBytes uses the platform
	 * default charset.
	 */
	public final String md5Hex (String message) {
		try{
		    MessageDigest md;
		    md = MessageDigest.getInstance("MD5");
		    byte[] hash = md.digest(message.getBytes());
            StringBuilder sb = new StringBuilder();
		    for (byte b : hash) {
		         sb.append(String.format("%02x", b & 0xff));
		    }
		    return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			} 
		return "";
	}// md5Hex

	// access for the ad SDK callbacks

	static Activity getActivity(AdController adController) {
		return adController.activity;
	}

	static void logMessage(AdController adController, String message, int level) {
		adController.loge(message, level);
	}

	static void createAdMobBanerFor(AdController adController, boolean resetCurrent) {
		adController.createAdMobBaner(resetCurrent);
	}

	static void loadInterstitialFor(AdController adController) {
		adController.loadInterstitial();
	}

	static void setInterstitialAd(AdController adController, InterstitialAd interstitialAd) {
		adController.interstitialAd = interstitialAd;
	}

	static void setInterstitialState(AdController adController, AdInterstitialState state) {
		adController.interstitialState = state;
	}

	static long getInterstitialLoadCount(AdController adController) {
		return adController.amsScreenLoadCount;
	}

	static void setInterstitialLoadCount(AdController adController, long count) {
		adController.amsScreenLoadCount = count;
	}

	static void setLastInterstitialLoadTime(AdController adController, long time) {
		adController.lastScreenLoadTime = time;
	}

	static void reportStatusFor(AdController adController, GameEvent event,
			GameState newStatus, String adMessage) {
		adController.reportStatus(event, newStatus, adMessage);
	}
	
}
