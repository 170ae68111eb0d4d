package com.norteren.mediapocket.app.widgets;

/**
 * Receives the clicks on TabStatusBar's icons; TabStatusClickListener maps each icon to one
 * method.
 */
public interface StatusBarListener {

	/**
	 * ic_action_expand, shown only for links.
	 */
	void openLink();

	/**
	 * ic_download, shown only while the file has no verified local copy.
	 */
	void onRedownload();

	/**
	 * ic_action_core_overflow_inverse.
	 */
	void onNoAction();

	/**
	 * ic_action_content_edit_inverse.
	 */
	void editTags();

	/**
	 * ic_share.
	 */
	void shareItem();

	/**
	 * ic_action_content_discard_inverse.
	 */
	void onDeleteClick();
}
