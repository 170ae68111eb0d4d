/*
 * Keeps TabNavigation's search box and its clear icon in step with the text, and filters the media
 * adapter on every change. Only onTextChanged does any work.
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

class SearchTextWatcher implements TextWatcher{


		TabNavigation navigation;
		SearchTextWatcher(TabNavigation navigation){
			this.navigation = navigation;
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

			// Non-empty text shows the clear icon, and 90 pixels of padding on one side leave room
			// for it.
			if(text.toString().length()>0){
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);



				navigation.clearImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				String pickedLanguage = AppUtils.getLanguageCode(navigation.getApplicationContext());

				// With ar the icon goes on the left; for example, the text then starts 90 pixels
				// from the left edge, and the icon is centered vertically at that edge. Any other
				// language code puts the icon on the right.
				if (pickedLanguage.equals("ar")) {	
					navigation.searchEditText.setPadding(90, 0, 20, 0);
					param.gravity= Gravity.CENTER_VERTICAL |Gravity.LEFT;
				}else{

					navigation.searchEditText.setPadding(20, 0, 90, 0);
					param.gravity= Gravity.CENTER_VERTICAL |Gravity.RIGHT;
				}

				navigation.clearImageView.setLayoutParams(param);
				navigation.clearImageView.setVisibility(View.VISIBLE);

			}else{
				// Empty text hides the icon; INVISIBLE keeps its space in the layout. The padding
				// returns to an even 30 on both sides.
				navigation.searchEditText.setPadding(30, 0, 30, 0);
				navigation.clearImageView.setVisibility(View.INVISIBLE);
			}
			Log.i(navigation.tag, " onTextChanged is called!");
			// count is the number of inserted characters. Fewer inserted than replaced means
			// the text got shorter, so the adapter is reset before the new filter runs.
			if(count < before){
				//what we are losing 
				navigation.adapter.resetItems();
			}
			// Filtering runs on every change, including to empty text, and uses the whole text
			// rather than the edited part.
			navigation.adapter.getFilter().filter(text.toString());
		}


	}
