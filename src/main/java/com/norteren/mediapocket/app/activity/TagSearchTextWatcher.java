/*
 * Mirrors the main search watcher for TagActivity: it places and shows the clear icon for the tag
 * search box and filters tagAdapter with the current text on every change. Only onTextChanged does
 * any work.
 */
package com.norteren.mediapocket.app.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norteren.mediapocket.app.utils.AppUtils;

class TagSearchTextWatcher implements TextWatcher{


	TagActivity activity;
		TagSearchTextWatcher(TagActivity activity){
			this.activity = activity;
		}
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {

			// Any text shows the clear icon, with 90 pixels of padding reserved on the icon's
			// side.
			if(text.toString().length()>0){
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);



				activity.clearImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				String pickedLanguage = AppUtils.getLanguageCode(activity.getApplicationContext());

				// For the ar language code, both the padding and the icon go to the left, so the
				// text starts 90 pixels in from the left edge; every other code places them on the
				// right.
				if (pickedLanguage.equals("ar")) {	
					activity.searchEditText.setPadding(90, 0, 20, 0);
					param.gravity= Gravity.CENTER_VERTICAL |Gravity.LEFT;
				}else{

					activity.searchEditText.setPadding(20, 0, 90, 0);
					param.gravity= Gravity.CENTER_VERTICAL |Gravity.RIGHT;
				}

				activity.clearImageView.setLayoutParams(param);
				activity.clearImageView.setVisibility(View.VISIBLE);

			}else{
				// With the box empty, the icon is hidden but keeps its layout space, and the
				// padding returns to an even 30.
				activity.searchEditText.setPadding(30, 0, 30, 0);
				activity.clearImageView.setVisibility(View.INVISIBLE);
			}
			Log.i(activity.tag, " onTextChanged is called!");
			// count is the number of inserted characters. When the text got shorter, the tag adapter
			// is reset before filtering.
			if(count < before){
				//what we are losing
				activity.tagAdapter.resetItems();
			}
			// The tag list is filtered with the full text on every change, including when the box
			// is cleared.
			activity.tagAdapter.getFilter().filter(text.toString());
		}


	}
