/*
 * Declares an empty abstract class with no fields or methods.
 */
package eu.valriza.game.asiamap.dialogs;

public abstract class ListDialogUtils {
}
