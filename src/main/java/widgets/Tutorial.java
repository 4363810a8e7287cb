/*
 * Keeps a tour as two parallel lists, button ids and texts, filled step by step through addStep,
 * plus a cursor over them. A caller adds steps, calls start, then calls next as each step is done.
 * getActiveButton and getStepText read the step under the cursor and fall back to 0 and ""
 * whenever the tour is not running.
 */
package widgets;

import java.util.ArrayList;

/**
 * A guided tour of the map: a title and a list of steps, each naming the button to press and the
 * text to show. It is inactive until started with at least one step, and again once the last
 * step is passed or it is cleared.
 */
public class Tutorial {

    /**
     * The tours. fromId gives NONE for an unknown id, never null.
     */
    public enum TutorialType {
        NONE(0),
        TUTORIAL_CONQUERING_SINGLE_PROVINCE(1),
        TUTORIAL_CONQUERING_COUNTRY_PROVINCES(2);

        private int id;

        TutorialType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static TutorialType fromId(int id) {
            // Scans every constant, so an id that no constant carries, such as 7, falls through to
            // NONE.
            for (TutorialType t : TutorialType.values()) {
                if (t.getId() == id) {
                    return t;
                }
            }
            return NONE;
        }
    }

    private TutorialType type = TutorialType.NONE;

    private String title = "";

    /**
     * Index i of buttons and index i of texts always belong to the same step, since addStep is the
     * only place that adds to them and it adds to both, and clear empties both.
     */
    private ArrayList<Integer> buttons = new ArrayList<Integer>();

    private ArrayList<String> texts = new ArrayList<String>();

    private int stepIndex = 0;

    private boolean running = false;

    public Tutorial() {
    }

    /**
     * Drops the steps and the title and stops the tour.
     */
    public void clear() {
        type = TutorialType.NONE;
        title = "";
        buttons.clear();
        texts.clear();
        stepIndex = 0;
        running = false;
    }

    public void setType(TutorialType type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void addStep(int buttonId, String text) {
        buttons.add(buttonId);
        texts.add(text);
    }

    /**
     * Starts at the first step. With no steps the tour stays inactive.
     */
    public void start() {
        stepIndex = 0;
        running = buttons.size() > 0;
    }

    /**
     * Moves to the next step; passing the last one ends the tour. Returns true while it still runs.
     */
    public boolean next() {
        // With three steps, start leaves index 0. Then next gives 1 and true, then 2 and true,
        // then index 3 reaches the size, so it resets to 0 and returns false. A call while
        // inactive changes nothing and returns false.
        if (running) {
            stepIndex++;
            // The size is read on every call, so steps added after start are still reached.
            if (stepIndex >= buttons.size()) {
                stepIndex = 0;
                running = false;
            }
        }
        return running;
    }

    public boolean isInactive() {
        return !running;
    }

    /**
     * The button id of the current step, or 0 while the tour is inactive.
     */
    public int getActiveButton() {
        return running ? buttons.get(stepIndex) : 0;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public int getStepCount() {
        return buttons.size();
    }

    /**
     * The text of the current step, or "" while the tour is inactive.
     */
    public String getStepText() {
        return running ? texts.get(stepIndex) : "";
    }
}
