/*
 * Selects which of the two ads an AdController status report concerns.
 */
package ads;

/**
 * The ad a status report from AdController is about: the top banner or the interstitial
 * ("screen") ad.
 */
public enum GameEvent {
    B_BANER,
    C_SCREEN
}
