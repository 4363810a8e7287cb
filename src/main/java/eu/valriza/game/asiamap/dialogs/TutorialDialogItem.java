/*
 * Pairs a tour number with its list title; both are fixed at construction.
 */
package eu.valriza.game.asiamap.dialogs;

/**
 * A tutorial choice: the id of the tour (Tutorial.TutorialType.getId()) and the title shown in
 * the list.
 */
public class TutorialDialogItem {

	private int taskNo;
	private String title;

	public TutorialDialogItem(int taskNo, String title) {
		
		this.taskNo = taskNo;
		this.title = title;
	}

	public int getTaskNo() {
		
		return taskNo;
	}

	public String getTitle() {
		
		return title;
	}

}
