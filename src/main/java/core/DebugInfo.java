/*
 * Plain holder of two public strings, filled and read directly by the code that passes it.
 */
package core;

/**
 * Where an error happened and its message, sent to the main activity to show.
 */
public class DebugInfo {

    public String className;
    public String message;
}
