/*
 * Four ad statuses, ranging from loaded and not filled to a shown interstitial and a load.
 */
package ads;

/**
 * The ad status AdController reports to its StatusListener. Not to be confused with the logger
 * logging.GameState.
 */
public enum GameState {
    A_LOADED,
    B_NOT_FILLED,
    C_SHOW_SCREEN,
    D_LOAD
}
