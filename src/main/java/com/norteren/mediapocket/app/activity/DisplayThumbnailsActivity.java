/*
 * Shows one media item at a time from the file records of the linked Dropbox account, and answers
 * the tab status bar's callbacks to edit tags, share, open links, redownload and delete. onCreate
 * loads the records of the requested category from the datastore table and narrows them by the
 * search term against each item's tags. It then picks the starting index by the MD5 from the
 * intent, draws that item with showItem and, for categories other than photo and link, opens the
 * file at once in an external viewer. A local file counts as present only when its MD5 matches the
 * record; otherwise a download icon and button appear, and a download is offered only while the
 * shared UploadProgress tracker is idle. The items list and position field hold the current
 * selection; the touch navigators, dialog listeners and refresh runnable are each handed this
 * activity, and tracker notifications are turned into redraws on the UI thread.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.launcher.IntentLauncher;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.state.CancelFlag;
import com.norteren.mediapocket.app.state.UploadProgress;
import com.norteren.mediapocket.app.tasks.FileActionHandler;
import com.norteren.mediapocket.app.thumbnail.ThumbnailItem;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.BitmapUtils;
import com.norteren.mediapocket.app.utils.DialogHelper;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.IntentFactory;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;
import com.norteren.mediapocket.app.widgets.AudioStatusBar;
import com.norteren.mediapocket.app.widgets.StatusBarListener;
import com.norteren.mediapocket.app.widgets.TabStatusBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Listens to the tab status bar and observes the UploadProgress tracker; the fields below are
 * shared by the lifecycle methods, the status bar callbacks and the helper objects given this
 * activity.
 */
public class DisplayThumbnailsActivity extends Activity implements StatusBarListener, Observer{
	private DbxTable table;
	private DbxDatastore datastore;	
	private float scale = 1;
	private DbxAccount account;
	/**
	 * Reused by loadThumbnail: a bounds-only decode first, then the pixel decode into a
	 * preallocated bitmap.
	 */
	BitmapFactory.Options bitmapOptions;
	Drawable audioIcon;
	Drawable videoIcon;
	private Drawable photoIcon;
	private Drawable downloadIcon;
	ImageView thumbnailView;
	TextView timeTextView;	
	private RelativeLayout mainLayout;
	String searchTerm;
	private String fileCategory;
	/**
	 * Shared singleton flag, reset on create and raised before tag editing and redownload.
	 */
	CancelFlag cancelFlag;
	int pendingIndex = -1;
	FileActionHandler actionHandler;
	/**
	 * Index into items of the item on screen; showItem's title and tag text read this field, not
	 * its own position parameter.
	 */
	int position = 0;
	/**
	 * Holds the last decoded photo and is recycled in onDestroy; loadThumbnail replaces it with a
	 * newly allocated bitmap, while that method returns its own local variable of the same name.
	 */
	Bitmap bitmap = null;
	String tag = getClass().getSimpleName();
	/**
	 * True after toggleControls has made both bars visible and false after it has hidden them;
	 * showControls toggles only while it is false.
	 */
	private boolean controlsHidden = false;
	private AudioStatusBar audioStatusBar = null;
	TabStatusBar tabStatusBar = null;
	/**
	 * Process-wide transfer tracker; this activity registers as an observer on create and
	 * unregisters on destroy.
	 */
	UploadProgress downloadTracker = null;
	/**
	 * True between onResume and onPause.
	 */
	boolean resumed = false;
	/**
	 * loadItems appends to this list and returns the same object, so it must be empty or freshly
	 * replaced before each load.
	 */
	ArrayList<MediaItem> items = new ArrayList();
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Applied before the layout is inflated, so the decor view follows the locale's text
		// direction from the start.
		applyLayoutDirection();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_thumnails);
		downloadTracker = UploadProgress.getInstance();
		downloadTracker.addObserver(this);
		cancelFlag = CancelFlag.getInstance();
		// Clears any cancellation left by an earlier screen, since the flag is a singleton.
		cancelFlag.reset();
		actionHandler = new FileActionHandler(getApplicationContext(), this);
		Intent mIntent = this.getIntent();
		searchTerm = mIntent.getStringExtra("searchTerm");
		fileCategory = mIntent.getStringExtra("fileCategory");
		String fileMD5 = mIntent.getStringExtra(PrefKeys.fileMd5Key);
		audioIcon = getResources().getDrawable(R.drawable.audio_icon);
		videoIcon = getResources().getDrawable(R.drawable.video_icon);	
		photoIcon= getResources().getDrawable(R.drawable.photo_icon);	
		downloadIcon = getResources().getDrawable(R.drawable.download_icon_grey_256);
		Log.v(tag, String.format("file category = %s, fileMD5 = %s", fileCategory, fileMD5));
		// Runs the datastore sync and query synchronously here, including the one-second pause
		// when changes are outgoing.
		items = (ArrayList) this.loadItems(fileCategory);
		Log.v(tag, String.format("list size = %d", items.size()));
		// Gives the matching subset, or the full list when the term is null or not even its first
		// character matches.
		items = (ArrayList) filterBySearch(items, searchTerm);		
		// lastIndexOfMd5 gives -1 when the MD5 is absent, for example after filtering removed it,
		// so the first item is shown instead.
		position = Math.max(0, lastIndexOfMd5(items, fileMD5));
		// loadItems drops its errors (no linked account, an unreadable record); with nothing
		// loaded there is no item to show, so the user is told and the screen closes.
		if (items.isEmpty()) {
			Toast.makeText(this, getString(R.string.fialed_txt), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		CheckBox cb = (CheckBox) findViewById(R.id.checkbox);		
		timeTextView =(TextView) findViewById(R.id.time_textview);
		thumbnailView = (ImageView) findViewById(R.id.imageview);
		audioStatusBar= (AudioStatusBar) findViewById(R.id.audio_area);
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		tabStatusBar = (TabStatusBar) findViewById(R.id.st_bar);		
		tabStatusBar.setStatusBarListener(this);
		// controlsHidden is false at this point, so the audio bar starts invisible; showItem's
		// call to showControls then reveals both bars.
		audioStatusBar.setVisibility(controlsHidden ? View.VISIBLE : View.INVISIBLE);	    			
		cb.setVisibility(View.GONE);			
		System.gc();
		// State 0 selects the left slide-in animations.
		showItem(thumbnailView,timeTextView, position, 0);
		// Audio, video and any other category besides photo and link go to an external viewer
		// straight away; photos stay on this screen and links open their URL.
		if (!fileCategory.equals("photo") && !fileCategory.equals("link")) {
			MediaItem mfi = items.get(position);
			String filetype = mfi.getType();
			String displayName = mfi.getDisplayName();
			long size = mfi.getDateAdded();
			List tagList = mfi.getTags();
			// the file is located by the MD5 passed in the intent
			String filePath = AppUtils.buildFilePath(fileMD5, filetype);
			File f = new File(filePath);
			Uri fileUri = Uri.fromFile(f);
			Intent intent = IntentFactory.createShareOrViewIntent(getApplicationContext(),
					android.content.Intent.ACTION_VIEW, f, fileCategory,
					fileMD5, this);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			DisplayThumbnailsActivity.this.startActivity(intent);
		}else if(fileCategory.equals("link")){
				final Intent linkIntent = new Intent();
				linkIntent.setAction(Intent.ACTION_VIEW);
				// The URL comes from the record's optional url field, read in loadItems.
				linkIntent.setData(Uri.parse(items.get(position).getUrl()));
				startActivity(linkIntent);				
		}
		Context newContext = getApplicationContext();
		// Both navigators get this activity and the application context; one listens on the image,
		// the other on the whole layout.
		thumbnailView.setOnTouchListener(new ThumbnailNavigatorBasic(this, newContext));
		mainLayout.setOnTouchListener(new ThumbnailNavigatorFull(this, newContext));
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true; 
		// statuses 0 and 6: no transfer running
		if(downloadTracker.getStatus() == 0 || downloadTracker.getStatus() == 6){
			tabStatusBar.setMode(1);	
		}else{
			tabStatusBar.setMode(2);	
		}
	}
	
	/**
	 * Draws items[position] with a slide: state 0 slides in from the left, any other value from
	 * the right. The image is the audio icon, a video frame or the decoded photo with its label
	 * when a verified local copy exists, else the download icon plus the download button. Callers
	 * must have set this.position to the same index, since the title and tags read the field.
	 */
	final void showItem(ImageView thumbnailView, TextView timeText, int position, int state){
		// The download button is hidden first and shown again only in the missing-file branch
		// below.
		tabStatusBar.hideViewsWithTag(R.drawable.ic_download);
		showControls();		
		String filePath = AppUtils.buildFilePath(items.get(position).getMd5() ,items.get(position).getType());
		String itemMd5 = items.get(position).getMd5();
		String itemCategory = items.get(position).getCategory();
		if(itemCategory.equals("link")){
			
		}else{
			// Only link items keep the expand button; for every other item it is hidden.
			tabStatusBar.hideViewsWithTag(R.drawable.ic_action_expand);}
		
		File file = new File(filePath);
		Animation slideIn;
		Animation slideOut;
		if (state == 0){
			slideIn = 
				    AnimationUtils.loadAnimation(this, R.anim.left_slide_in);

			slideOut = 
				    AnimationUtils.loadAnimation(this, R.anim.right_slide_out);

			
		}else{
			slideIn = AnimationUtils.loadAnimation(this, R.anim.right_slide_in);
			slideOut = AnimationUtils.loadAnimation(this, R.anim.left_slide_out);
			
		}
		// A copy counts as local only if it exists and hashes to the record's MD5, so a partial or
		// replaced file gets the download icon; the whole file is hashed on every call.
		if (file.exists() &&itemMd5.equals(MediaFileUtils.computeFileMd5(file.getAbsolutePath()))){	
			if(itemCategory.contains("audio") || itemCategory.contains("video")){
				if(itemCategory.contains("audio")){

					// setAnimation keeps a single animation per view, so slideIn, set second, is
					// the one attached.
					thumbnailView.setAnimation(slideOut);
					thumbnailView.setAnimation(slideIn);
					thumbnailView.setImageDrawable(audioIcon);
				}else if(itemCategory.contains("video")){
					thumbnailView.setAnimation(slideOut);
					thumbnailView.setAnimation(slideIn);
					// createVideoThumbnail can return null, which leaves the view with no image.
					thumbnailView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND));
				}
			}else{
				try {
					ThumbnailItem ti= BitmapUtils.decodeWithMetadata(filePath, 1);
					bitmap = ti.getBitmap();
					thumbnailView.setAnimation(slideOut);
					thumbnailView.setAnimation(slideIn);
					Log.v(tag, String.format("setting capture time=%s", ti.getLabel()));
					// A null label leaves the previous item's time text in place.
					if(ti.getLabel() !=null)
					timeText.setText(ti.getLabel());
					thumbnailView.setImageBitmap(bitmap);
					Log.v(tag, "ROTATION ==" + 0);
				}catch (OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
			            Log.v(tag, "OutOfMemoryError outside do while loop");			            
			      } catch (IOException e) {
					// An unreadable file falls back to the generic photo icon with no time shown.
					thumbnailView.setImageDrawable(photoIcon);
					timeText.setText("");
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		} else {
			thumbnailView.setAnimation(slideOut);
			thumbnailView.setAnimation(slideIn);
			thumbnailView.setImageDrawable(downloadIcon);
			tabStatusBar.showViewsWithTag(R.drawable.ic_download);
		}
		// Title is the 1-based position and the total; for example, index 2 of five items shows 3
		// and 5.
		tabStatusBar.setTitle(String.format("%d من %d",this.position + 1, items.size()) );
		// Tags are shown as the list's toString, brackets included.
		audioStatusBar.setTagsTextView(items.get(this.position).getTags().toString());
	}
	

	/**
	 * Builds a ThumbnailItem of bitmap, rotation in degrees and EXIF date-time for items[position]
	 * without touching any view. Audio items and missing or mismatched files give a null bitmap,
	 * zero rotation and null time; videos get a frame and no EXIF data; photos are decoded at a
	 * sample size chosen from their larger EXIF dimension.
	 */
	ThumbnailItem loadThumbnail(int position) {		
		Bitmap bitmap = null;
		String timestamp = null;
		int rotation = 0;
		String filePath = AppUtils.buildFilePath(items.get(position).getMd5() ,items.get(position).getType());
		String itemMd5 = items.get(position).getMd5();
		String itemCategory = items.get(position).getCategory();
		File file = new File(filePath);

		// Only the exact category "audio" is excluded here; the check on the file is the same MD5
		// test used in showItem.
		if (!itemCategory.equals("audio") && file.exists() &&itemMd5.equals(MediaFileUtils.computeFileMd5(file.getAbsolutePath()))){	
			if(itemCategory.equals("video")){
				bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			}else if(!itemCategory.contains("audio")){								
				try {			
					ExifInterface exif = new ExifInterface(file.getAbsolutePath());			
					String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
					String length = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
					timestamp = exif.getAttribute(ExifInterface.TAG_DATETIME);
					Log.v(tag, "capture time = " +timestamp );				
					int orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	
					// Orientation maps to degrees as 90, 180, and 270 written as -90; any other
					// value keeps 0.
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = -90;
						break;
					}
					// Both EXIF dimensions must be present and numeric; otherwise parseInt throws
					// NumberFormatException, which neither catch below handles, so it reaches the
					// caller.
					int w = Integer.parseInt(width);
					int h = Integer.parseInt(length);
					int biggestSide = w;
					if (h > w) {
						biggestSide = h;
					}
					bitmapOptions = new BitmapFactory.Options();			
					bitmapOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, bitmapOptions);
					// the decoded image is written into the activity's reusable bitmap
					this.bitmap = Bitmap.createBitmap(bitmapOptions.outWidth,bitmapOptions.outHeight, Bitmap.Config.ARGB_4444);
					// The second pass decodes pixels, reusing the bitmap above through inBitmap.
					bitmapOptions.inJustDecodeBounds = false;
					bitmapOptions.inBitmap = this.bitmap;
					int sampleSize = 1;
					// The larger side picks the first sample size: above 1500 gives 4, 1001 to
					// 1500 gives 3, 401 to 1000 gives 2, anything else 1; a 1200 by 1600 photo
					// starts at 4.
					if (biggestSide > 1500) {
						sampleSize = 4;
					} else if (biggestSide > 1000 && biggestSide <= 1500) {
						sampleSize = 3;
					} else if (biggestSide > 400 && biggestSide <= 1000) {
						sampleSize = 2;
					} else {
						sampleSize = 1;
					}
					bitmapOptions.inSampleSize = sampleSize;
					// sampleSize doubles before each attempt and becomes inSampleSize only after
					// an out-of-memory error, so starting from 4 the retries use 8, 16 and so on.
					// A successful decode sets the local bitmap to the preallocated one, which is
					// non-null and ends the loop; once sampleSize passes 256 it stops anyway.
					do {
						sampleSize *= 2;
						try {
							// The decoder's return value is not kept; the result is read from the
							// reused bitmap.
							BitmapFactory.decodeFile(AppUtils.buildFilePath(items.get(position).getMd5() ,items.get(position).getType()),
									bitmapOptions);
							bitmap = this.bitmap;
						}catch (OutOfMemoryError e) {
							bitmapOptions.inSampleSize = sampleSize;
							e.printStackTrace();
				            Log.v(tag, "OutOfMemoryError inside do while loop");
			            }
					} while ( (bitmap == null )&& sampleSize <= 256);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
		            Log.v(tag, "OutOfMemoryError outside do while loop");
		      }
		      catch (IOException e) {
		    	  e.printStackTrace();				
				} 
			}
		} else {
			return new ThumbnailItem(null, 0, null);
		}
		Log.v(tag, "ROTATION ==" + rotation);
		return new ThumbnailItem(bitmap, rotation, timestamp);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void toggleControls() {	
		audioStatusBar.setVisibility(controlsHidden ? View.INVISIBLE : View.VISIBLE);	
		audioStatusBar.animate()
		.translationY(!controlsHidden  ? 0 : audioStatusBar.getHeight())
		.setDuration(500)
		.start();
		tabStatusBar.setVisibility( !controlsHidden  ? View.VISIBLE : View.INVISIBLE);	
		tabStatusBar.animate()
		.translationY(controlsHidden ? -tabStatusBar.getHeight() : 0)
		.setDuration(500)
		.start();			
		controlsHidden = !controlsHidden;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void showControls() {
		// Acts only while the flag is false, so repeated calls never toggle the bars back off.
		if (!controlsHidden) {
			toggleControls();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) private void applyLayoutDirection() {
	    // setLayoutDirection exists from API 17 on, hence the version check.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
	        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
	     }
	}	
	
	/**
	 * The index of the last item with this MD5, or -1 when none has it.
	 */
	private static int lastIndexOfMd5(List items, String md5) {
		int index = -1;
		// The scan carries on past a match so the last one wins; an MD5 found at indexes 1 and 4
		// gives 4.
		for (int i = 0; i < items.size(); i++) {
			if (((MediaItem) items.get(i)).getMd5().equals(md5)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Matches the term against each item's tag list as text (its toString, brackets and commas
	 * included), so a term can span two tags. Each round without a match drops one trailing
	 * character, so "beach" becomes "beac" and so on down to "b". The first non-empty round is
	 * returned; with a null term or no matching prefix the input list itself comes back.
	 */
	private List filterBySearch(List fileList, String term) {
		List matches= new ArrayList();
		if(term !=null && term != ""){
			int searchTermLength = term.length();
			// shorten the search term until some items match
			while(searchTermLength > 0 ){
				Iterator i = fileList.iterator();
				while(i.hasNext()){
					MediaItem fi =(MediaItem)i.next();
					if(fi.getTags().toString().contains(term.substring(0,searchTermLength)) && matches.contains(fi)==false){
							matches.add(fi);
					}
				}
				Log.v(tag, String.format("list = %s, search term =%s ", matches.toString(), term.substring(0,searchTermLength)));
				if(matches.size() > 0){
					return matches;					
				}else{
					matches = new ArrayList();
					searchTermLength--;
					continue;
				}							
			}
		}
		return fileList;
	}
	
	//dropbox api

	private DbxAccountManager getAccountManager() {
		// The account manager comes from the shared helper, built with the application context.
		return DropboxSyncHelper.getAccountManager(this.getApplicationContext());
	}	
	
	/**
	 * Opens the linked account's default datastore, syncs it and reads every file-table record
	 * whose fileCategory equals filter, or all records when filter is null. Each record becomes a
	 * MediaItem with fileName as both names, fileSize passed to setDateAdded and the optional url.
	 * Any exception, including no linked account, closes the datastore and returns whatever had
	 * been appended.
	 */
	private List loadItems(String filter) {
		try {
			account = this.getAccountManager().getLinkedAccount();
			 Log.i(tag, String.format("getDisplay list is called!"));
			this.datastore = DbxDatastore.openDefault(account);
			datastore.sync();
			// With outgoing changes left, one more pass syncs and sleeps one second on the calling
			// thread; it does not wait for them to go out, which never happens while offline.
			if (datastore.getSyncStatus().hasOutgoing) {
				datastore.sync();			
				Thread.sleep(1000);
				Log.v(tag, "syncing has incoming!!");
				}
			this.table = datastore.getTable("fileMetaTable");
			DbxFields queryParams = new DbxFields();
			if (filter != null) {
				queryParams.set("fileCategory", filter);				
			}
			
			DbxTable.QueryResult results = this.table.query(queryParams);
			Iterator it = results.iterator();			
			int size = results.count();
			// count() bounds the walk over the result iterator.
			for (int i = 0; i < size; i++) {
				DbxRecord result = (DbxRecord) it.next();
				MediaItem mfi = new MediaItem(result
						.getString("fileName"),
						result.getString("fileName"),
						result.getString(
								"fileType"),						
						this.toStringList(result
								.getList("tagList")),
						result.getString("FileMD5"),
						result.getString("fileCategory"));
				if (result.hasField("fileSize")) {
					mfi.setDateAdded((result
							.getLong("fileSize")));					
				}
				if (result.hasField("url")) {
					mfi.setUrl(result
							.getString("url"));					
				}

				this.items.add(mfi);			
			}
			
			// Closed once read; deleteFileMeta opens it again when it is needed.
			this.datastore.close();
		} catch (Exception e) {
			if(datastore !=null) this.datastore.close();
			e.printStackTrace();
		}
		return items;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tracker outlives this activity; it stops hearing from it when destroyed.
		downloadTracker.deleteObserver(this);
		// Recycling frees the photo's pixel memory, and the field is cleared so no recycled bitmap
		// stays referenced.
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
		setResult(2);
	}
	
	/**
	 * Copies each element of the datastore list, read as a string, into an ArrayList, the type
	 * editTags later casts to.
	 */
	private List toStringList(DbxList list) {
		List<String> tag_list = new ArrayList<String>();
		int size = list.size();
		for(int i = 0; i < size; i++ ){
			tag_list.add(list.getString(i));						
		}
		return tag_list;
	}

	@Override
	public void editTags() {
		// Raises the shared cancel flag before leaving for the tag editor.
		cancelFlag.setCancelled(true);
		MediaItem mfi = items.get(position);
		String filetype = mfi.getType();
		String displayName = mfi.getDisplayName();
		String fileMd5 = mfi.getMd5();
		String category = mfi.getCategory();
		long size = mfi.getDateAdded();
		List tagList = mfi.getTags();

		String filePath = AppUtils.buildFilePath(fileMd5, filetype);
		File f = new File(filePath);
		Uri fileUri = Uri.fromFile(f);	
		// TagActivity gets the file Uri, size, category, tags and MD5; its result comes back to
		// onActivityResult under request 9998.
		Intent tagIntent = new Intent(this, TagActivity.class);					
		tagIntent.putExtra(PrefKeys.fileUriKey, fileUri);
		tagIntent.putExtra(PrefKeys.requestCodeKey, 9998);

		tagIntent.putExtra(PrefKeys.fileSizeKey, size);
		tagIntent.putExtra("fileCategory", category);
		// The cast holds because loadItems builds the tags with toStringList, which returns an
		// ArrayList.
		tagIntent.putStringArrayListExtra(PrefKeys.tagListKey, (ArrayList) tagList);
		if (PrefKeys.verboseLogging)
			Log.v(tag, String.format("fileSize = %d", size));
		tagIntent.putExtra(PrefKeys.fileMd5Key, fileMd5);
		startActivityForResult(tagIntent, 9998);			
	}

	@Override
	public void shareItem() {
		// Shares a verified local copy through the action handler; otherwise it asks about
		// downloading, shows the stored size, and on yes calls the handler with ACTION_VIEW
		// instead of ACTION_SEND.
		MediaItem mfi = items.get(position);
		String filetype = mfi.getType();
		String displayName = mfi.getDisplayName();
		String fileMd5 = mfi.getMd5();
		String category = mfi.getCategory();
		long size = mfi.getDateAdded();
		List tagList = mfi.getTags();	
		String filePath = AppUtils.buildFilePath(fileMd5, filetype);
		File f = new File(filePath);
		Uri fileUri = Uri.fromFile(f);
		if (f.exists() &&fileMd5.equals(MediaFileUtils.computeFileMd5(f.getAbsolutePath()))){			
			actionHandler.handleFile(displayName, fileMd5, Intent.ACTION_SEND, category, searchTerm);				
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.downloading_txt));
				builder.setMessage(getString(R.string.alert_open_txt) +" "+ getString(R.string.n_file_size_txt)+ AppUtils.formatFileSize(size, getApplicationContext()))
						.setCancelable(false)
						.setNegativeButton(getString(R.string.yes_txt), new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								actionHandler.handleFile(displayName, fileMd5, Intent.ACTION_VIEW, category, searchTerm);
							}
						})
						.setPositiveButton(getString(R.string.no_txt), new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
	}
	
	@Override
	public void openLink() {
		MediaItem fi = items.get(position);
		String filePath = AppUtils.buildFilePath(fi.getMd5(), fi.getType());
		Uri fileUri = Uri.fromFile(new File(filePath));
		String fileCategory = fi.getCategory();
		// Only link items react; other categories are ignored.
		if(fileCategory.equals("link")){
			Intent linkIntent = new Intent();
			linkIntent.setAction(android.content.Intent.ACTION_VIEW);
			linkIntent.setData(Uri.parse(fi.getUrl()));
			startActivity(linkIntent);	
		}
	}

	/**
	 * This screen takes no action for this callback.
	 */
	@Override
	public void onNoAction() {
		
	
	}

	@Override
	public void onRedownload() {
		// The old time label is cleared before the item is opened or fetched again, and the cancel
		// flag is raised only after that request.
		timeTextView.setText("");
		openOrDownload(items.get(position), null, getApplicationContext());
		cancelFlag.setCancelled(true);
	
		
	}
	

	@Override
	public void onDeleteClick() {
		// Asks for confirmation; DeleteItemListener receives this activity and runs on yes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete));
		builder.setMessage(getString(R.string.alert_delete_txt))
				.setCancelable(true)
				.setNegativeButton(getString(R.string.yes_txt), new DeleteItemListener(this))
				.setPositiveButton(getString(R.string.no_txt), new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Launches a verified local copy through IntentLauncher with the given action, which is null
	 * when called from onRedownload. Otherwise a download is offered only while the tracker is
	 * idle (status 0 or 6), and an in-progress message is shown while a transfer runs.
	 */
	void openOrDownload(MediaItem mfi, String action, Context context) {
		String filetype = mfi.getType();
		String displayName = mfi.getDisplayName();
		String fileMd5 = mfi.getMd5();
		String category = mfi.getCategory();
		long size = mfi.getDateAdded();
		List tagList = mfi.getTags();
		String filePath = AppUtils.buildFilePath(fileMd5, filetype);
		File f = new File(filePath);
		if (f.exists() &&fileMd5.equals(MediaFileUtils.computeFileMd5(f.getAbsolutePath())))
		{			
			IntentLauncher.launch(context,action, mfi, this);
			// Reads the current item rather than mfi; for non-links the bars are toggled after the
			// launch.
			if(!(items.get(position).getCategory().equals("link"))){
				this.toggleControls();}
		} else {
			Log.v(tag, String.format("current state = %d = ", downloadTracker.getStatus()));
			if(downloadTracker.getStatus() == 0 || downloadTracker.getStatus() == 6){
				startDownload(mfi, action, context);
			}else{
				DialogHelper.showMessageDialog(getApplicationContext(), this, getString(R.string.download_in_progress_txt),
						getString(R.string.download_in_progress_desc), true);
			}
		}
	}

	private void startDownload(MediaItem mfi, String action, Context context) {
		// Makes sure the bars are visible before the dialog asks whether to download.
		showControls();
		String filetype = mfi.getType();
		String displayName = mfi.getDisplayName();
		String fileMd5 = mfi.getMd5();
		String category = mfi.getCategory();
		long size = mfi.getDateAdded();
		final List tagList = mfi.getTags();
		String filePath = AppUtils.buildFilePath(fileMd5, filetype);
		final File f = new File(filePath);
		// The file is hashed here only for the verbose log line.
		if(PrefKeys.verboseLogging)Log.v(tag, String.format("share action filemd5 = %s, calculated md5 = %s", fileMd5, MediaFileUtils.computeFileMd5(f.getAbsolutePath())));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.downloading_txt));
		// On yes, ItemDownloadConfirmListener gets this activity with the name, MD5, action and
		// category; on no, ThumbnailDialogCancelListener gets this activity.
		builder.setMessage(getString(R.string.alert_open_txt ) + " " +getString(R.string.n_file_size_txt) + AppUtils.formatFileSize(size, context))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.yes_txt), new ItemDownloadConfirmListener(this, displayName,
						fileMd5, action, category))
				.setPositiveButton(getString(R.string.no_txt), new ThumbnailDialogCancelListener(this));
		builder.create().show();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Observable.notifyObservers calls this on the notifying thread, so the redraw is posted
		// to the UI thread.
		if(observable instanceof UploadProgress){			
			this.runOnUiThread(new ThumbnailRefreshRunnable(this));			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		if(PrefKeys.verboseLogging)Log.v(tag, String.format("onActivityResult resultCode = %d" , resultCode));
		
	
		Log.v(tag, "onActivityResult" + requestCode);
		if (resultCode == RESULT_CANCELED) {
			// back button tapped so nothing happens
			Toast.makeText(this, getString(R.string.user_cancled_txt), Toast.LENGTH_LONG).show();
			// A cancelled request 1000 closes this screen; other cancelled requests only show the
			// toast.
			if(requestCode == 1000){
				this.finish();
			}
			return;
		}
		// Check which request it is that we're responding to
		switch (requestCode) {
		case 9998:			
			// Request 9998 is the tag editor; only result code 2 reloads the list, and any other
			// code shows the cancelled-editing toast.
			if (resultCode != 2) {
				Toast.makeText(this, getString(R.string.editing_tags_cancled),
						Toast.LENGTH_LONG).show();
				return;
			}else{
				
				// Cleared first because loadItems appends to the items field instead of building a
				// fresh list. The edited item is found again by its MD5: with its new tags it may no
				// longer match the search term, and the whole category is then kept in view.
				String editedMd5 = items.get(position).getMd5();
				items = new ArrayList();
				items = (ArrayList) loadItems(fileCategory);
				if (items.isEmpty()) {
					Toast.makeText(this, getString(R.string.fialed_txt), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				ArrayList matching = (ArrayList) filterBySearch(items, searchTerm);
				// If the edited item dropped out of the filtered list, the full category list is
				// kept and position is found in it instead.
				if (lastIndexOfMd5(matching, editedMd5) >= 0)
					items = matching;
				position = Math.max(0, lastIndexOfMd5(items, editedMd5));
				tabStatusBar.setTitle(String.format("%d من %d", position + 1, items.size()));
				Log.v(tag, "update tags"+items.get(position).getTags());
				this.audioStatusBar.setTagsTextView(items.get(position).getTags().toString());
			}
			break;
		}
	}
	
	/**
	 * Deletes the path from the linked account's Dropbox file system; true only when no exception
	 * was thrown along the way.
	 */
	public boolean deleteRemoteFile(String path) {
		boolean isDeleted = false;
		try {
			DbxFileSystem dbxFs = DbxFileSystem.forAccount(this.getAccountManager().getLinkedAccount());
			DbxPath dbxPath = new DbxPath(path);
			dbxFs.delete(dbxPath);
			isDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeleted;
	}
	
	/**
	 * Deletes every record whose name, type and MD5 all match, then syncs and closes the
	 * datastore. Returns true once all of that completes, including when no record matched; any
	 * exception closes the datastore and returns false.
	 */
	boolean deleteFileMeta(String displayName, String fileMd5, String filetype){
		boolean isDeleted = false;
		try{
		this.account = this.getAccountManager().getLinkedAccount();
		this.datastore = DbxDatastore.openDefault(account);
			this.table = datastore.getTable("fileMetaTable");
			DbxFields queryParams = new DbxFields().set("fileName", displayName).set("fileType", filetype).set("FileMD5", fileMd5);
			DbxTable.QueryResult results = this.table.query(queryParams);
			Iterator it = results.iterator();
			int size = results.count();
			for (int i = 0; i < size; i++) {
				DbxRecord result = (DbxRecord) it.next();
				result.deleteRecord();
			}
			datastore.sync();
			this.datastore.close();
			isDeleted =true;
		} catch (Exception e) {
			if(datastore !=null) this.datastore.close();
			e.printStackTrace();
		}
		return isDeleted;
	}
	
	
}
