/*
 * Lists the possible outcomes of showing or loading the app-open ad; each listener call carries
 * exactly one of these values.
 */
package ads;

/**
 * What happened to the app-open ad, sent to BaseApplication.AdEventListener by
 * TMApplication.showAppOpenAd and the load that may follow it.
 */
public enum AdEvent {
    ON_AD_LOADED,
    ON_AD_FAILED_TO_LOAD,
    ON_AD_IS_ALREADY_SHOWING,
    ON_AD_CAN_NOT_REQUEST_ADS,
    NOT_AD_AVAILABLE,
    ON_AD_PAUSE_LOAD,
    AD_DISMISSED_FULL_SCREEN_CONTENT,
    AD_FAILED_TO_SHOW_FULL_SCREEN_CONTENT
}
