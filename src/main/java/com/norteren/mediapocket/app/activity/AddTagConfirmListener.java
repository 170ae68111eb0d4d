/*
 * Handles the confirm button of the add-tag dialog by reading the entered text and updating
 * TagActivity's tag list, tags table and adapter through the AddTagClickListener reference.
 */
package com.norteren.mediapocket.app.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.norteren.mediapocket.app.model.Tag;

class AddTagConfirmListener implements View.OnClickListener {

		EditText text;
		Dialog dialog;
		AddTagClickListener addTagListener;
		AddTagConfirmListener(AddTagClickListener addTagListener,EditText text, Dialog dialog){
			this.addTagListener = addTagListener;
			this.text= text;
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v) {
			try {
				String tagValue = text.getText().toString();

				boolean valueNotEmpty = tagValue.length()>0;
				boolean valueNotExist = !addTagListener.activity.allTags.contains(new Tag(tagValue));
				// A new tag needs non-empty text that is not already in allTags. It is added as
				// selected, inserted into tagsTable and synced, and the adapter is then reset and
				// filtered to the new name.
				if (valueNotEmpty&valueNotExist){
					addTagListener.activity.allTags.add(new Tag(tagValue,true));
					addTagListener.activity.tagsTable.insert().set("tagName", tagValue);
					addTagListener.activity.datastore.sync();

					addTagListener.activity.tagAdapter.notifyDataSetChanged();
					addTagListener.activity.tagAdapter.resetItems();
					addTagListener.activity.tagAdapter.getFilter().filter(tagValue);
					dialog.dismiss();
				} else if(addTagListener.activity.allTags.contains(new Tag(tagValue))){
					// existing tag: replace it with a selected one
					addTagListener.activity.allTags.remove(new Tag(tagValue));
					// The removed and added Tag objects match by equality, so the list keeps one
					// entry for the name, now selected.
					addTagListener.activity.allTags.add(new Tag(tagValue,true));

					// Only these two branches close the dialog; empty text that matches no tag
					// leaves it open.
					dialog.dismiss();

				}
			} catch (Exception e) {
				// Any failure is only printed, and the dialog stays open.
				e.printStackTrace();
			}

		}
	}
