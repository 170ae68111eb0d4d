/*
 * Opens a dialog for adding a tag in TagActivity, prefilled with the current search text. Its
 * confirm button is handled by AddTagConfirmListener, which gets the text field and the dialog.
 */
package com.norteren.mediapocket.app.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norteren.mediapocket.app.R;

class AddTagClickListener implements View.OnClickListener  {

		TagActivity activity;
		AddTagClickListener(TagActivity activity){

			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			
			final Dialog dialog = new Dialog(activity);
			dialog.setContentView(R.layout.dialog);
			dialog.setTitle(activity.getString(R.string.add_tag_txt));
			dialog.setCancelable(true);

			final EditText text = (EditText) dialog.findViewById(R.id.editTextTag);
			Button confirm = (Button) dialog.findViewById(R.id.button1);

			// Starting from the search text lets the typed query be saved as a tag directly.
			text.setText(activity.searchEditText.getText());
			confirm
			.setOnClickListener(new AddTagConfirmListener(this,text,dialog));

			dialog.show();
			
		}
	}
