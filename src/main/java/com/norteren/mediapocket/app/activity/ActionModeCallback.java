/*
 * Drives the contextual action bar shown while media items are selected in TabNavigation. The
 * constructor hashes each selected item's local file once to find those missing or changed. That
 * result decides which menu entries appear, and whether share or download asks first through a
 * dialog whose listeners call back into navigation.contextActionHandler. Clicks are told apart by
 * matching the clicked title against localized strings. Every click ends by unchecking all adapter
 * rows, finishing the mode and clearing navigation.actionMode.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.BitmapUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;
import com.norteren.mediapocket.app.utils.Watermark;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class ActionModeCallback implements ActionMode.Callback {

	    /**
	     * Bitmaps decoded for a collage; replaced with a fresh list on each such click.
	     */
	    private ArrayList bitmaps;
	    /**
	     * Sum of the getDateAdded values of items whose local copy is missing or fails the hash
	     * check, shown through AppUtils.formatFileSize in the share and download dialogs.
	     */
	    private long selectedSize = 0;
	    /**
	     * Number of selected items that failed the local check; passed to the confirm listeners as
	     * it stood when the dialog was built.
	     */
	    private int notDownloadedCount = 0;
	    /**
	     * False when at least one item failed the check; set once in the constructor and not
	     * refreshed afterwards.
	     */
	    private boolean allDownloaded = true;
	    /**
	     * Selected items as a raw list; each element is cast to MediaItem where used.
	     */
	    List items;
	    TabNavigation navigation;
	    public ActionModeCallback(TabNavigation navigation,List items){
	    	this.navigation = navigation;
	    	this.items = items;
	    	// The check must run after items is set, since it iterates them. It adds to
	    	// selectedSize and notDownloadedCount, so a second call would count each missing item
	    	// twice.
	    	allDownloaded = checkAllDownloaded();
	    	
	    }

	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @Override
	    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

	    	// Download is offered only when some file is missing; with all files present the menu
	    	// holds share, delete and, for a single item, edit.
	    	if(!allDownloaded){
		        menu.add(navigation.getString(R.string.download_txt)).setIcon(R.drawable.ic_action_av_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    	}
	    	
	        menu.add(navigation.getString(R.string.share_menu_txt)).setIcon(R.drawable.ic_action_social_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        
	        // Edit works on items.get(0), so it is offered only for a one-item selection.
	        if(items.size() == 1)
	        menu.add(navigation.getString(R.string.edit_menu_txt)).setIcon(R.drawable.ic_action_content_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	      
	        menu.add(navigation.getString(R.string.delete_menu_txt)).setIcon(R.drawable.ic_action_content_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        // Returning true lets the mode start with these entries.
	        return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
	        // False reports that the menu needs no update here, because the entries are fixed when
	        // the mode is created.
	        return false;
	    }

	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @Override
	    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) //respond to menu item selection
	    {


	    	// These locals are filled only by the edit branch.
	    	String displayName = null,type= null,md5= null,category= null,path = null;
	    	long dateAdded=0L;
	        AlertDialog.Builder builder;
	        ArrayList urisList = new ArrayList();
	        Intent shareIntent = new Intent();
	        ArrayList<Uri> files = new ArrayList();
	        // Titles are matched by substring against the localized strings, so the branches rely
	        // on no title containing another's text. Share is a separate if, not part of the
	        // else-if chain below, so the chain is still checked after it.
	        if(item.toString().contains(navigation.getString(R.string.share_menu_txt))){
	     
	        	// With missing files the user confirms first; the message shows the summed size
	        	// and the listener receives notDownloadedCount.
	        	if(!allDownloaded){

	        		builder = new AlertDialog.Builder(navigation);
	        		builder.setTitle(navigation.getString(R.string.downloading_txt));
	        		builder.setMessage(navigation.getString(R.string.alert_open_txt)+" "+
	        				navigation.getString(R.string.n_file_size_txt)
	        				+AppUtils.formatFileSize(selectedSize,navigation.getApplicationContext()))
	        				.setCancelable(false)
	        				.setNegativeButton(navigation.getString(R.string.yes_txt), 
	        						new ShareConfirmListener(this,notDownloadedCount))
	        						.setPositiveButton(navigation.getString(R.string.no_txt),
	        								new ShareCancelListener(this));
	        		builder.create().show();
	        	} else{
	        		// All files are local, so the selection is shared straight away with a missing
	        		// count of 0.
	        		navigation.contextActionHandler.share(items, Intent.ACTION_SEND_MULTIPLE,0);
	        	}

	        }
	        
	        if(item.toString().contains(navigation.getString(R.string.download_txt))){
	     
	        	// Same confirmation as share, but DownloadConfirmListener calls share with a null
	        	// action.
	        	if(!allDownloaded){

	        		builder = new AlertDialog.Builder(navigation);
	        		builder.setTitle(navigation.getString(R.string.downloading_txt));
	        		builder.setMessage(navigation.getString(R.string.alert_open_txt)+" "+
	        				navigation.getString(R.string.n_file_size_txt)
	        				+AppUtils.formatFileSize(selectedSize,navigation.getApplicationContext()))
	        				.setCancelable(false)
	        				.setNegativeButton(navigation.getString(R.string.yes_txt), 
	        						new DownloadConfirmListener(this,notDownloadedCount))
	        						.setPositiveButton(navigation.getString(R.string.no_txt),
	        								new DownloadCancelListener(this));
	        		builder.create().show();
	        	} else{
	        		// With nothing missing, download takes the same direct share call as the share
	        		// entry.
	        		navigation.contextActionHandler.share(items, Intent.ACTION_SEND_MULTIPLE,0);
	        	}

	        } else
	            if (item.toString().contains(navigation.getString(R.string.save_to_img_txt))) {
	        	// A fresh list per click keeps bitmaps from an earlier collage out of this one.
	        	bitmaps = new ArrayList();

				MediaItem mediaItem;
				String singleFileMd5;
				File file;


				// Running total of decoded bitmap heights for the collage; for example, images 800
				// and 600 pixels tall give 1400.
				int srcHeight = 0;
				for (Iterator iterator = items.iterator(); iterator.hasNext();) {
					mediaItem = (MediaItem) iterator.next();

					String fileType = MediaFileUtils.getFileExtension(mediaItem.getDisplayName());
					singleFileMd5 = mediaItem.getMd5();

					String localFilePath = AppUtils.buildFilePath(singleFileMd5, fileType);

					file = new File(localFilePath);
					
					Bitmap bitmap;
					// only files that are stored locally and intact go into the collage
					if(file.exists() && singleFileMd5.equals(MediaFileUtils.computeFileMd5(file.getAbsolutePath()))){
					try {
						// A decode failure is caught per file, so a bad image only drops that
						// image. Its height is added only after the decode succeeds.
						bitmap = BitmapUtils.decodeRotatedByExif(file.getAbsolutePath());
						
						srcHeight += bitmap.getHeight();
						bitmaps.add(bitmap);
					} catch (Exception e) {

						e.printStackTrace();
					}
					}

				}

				// The screen's pixel width from the display metrics is passed as the collage
				// width.
				DisplayMetrics metrics = new DisplayMetrics();
				navigation.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				int height = metrics.heightPixels;
				int width = metrics.widthPixels;
				try {
					// makeCollage returns a hash naming the saved collage, and the .jpg path is
					// built from it the same way as for media files.
					String collageMd5 = Watermark.makeCollage(bitmaps, srcHeight, width, navigation.getApplicationContext());
					String collagePath = AppUtils.buildFilePath(collageMd5,".jpg");
					
					file = new File(collagePath);
					// The collage is shared only if its file exists; otherwise nothing is sent and
					// only the log line follows.
					if(file.exists()){
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					i.setType("image/*");
					navigation.startActivity(i);
					} 
					Log.v(navigation.tag,String.format("here we are singleFileMd5 = %s",collageMd5));
				} catch (Exception e) {
					e.printStackTrace();
					Log.v(navigation.tag,String.format("here we are singleFileMd5 error occured"));
				}
	        }
	        else if(item.toString().contains(navigation.getString(R.string.delete_menu_txt))){
	           
	        	// Delete always asks first; on Yes, DeleteConfirmListener removes the files and
	        	// their metadata.
	        	builder = new AlertDialog.Builder(navigation);
	            builder.setTitle(navigation.getString(R.string.delete));
	            builder.setMessage(navigation.getString(R.string.alert_delete_txt))
	                    .setCancelable(false)
	                    .setNegativeButton(navigation.getString(R.string.yes_txt),
	                            new DeleteConfirmListener(this))
	                    .setPositiveButton(navigation.getString(R.string.no_txt),new DeleteCancelListener(this));
	            
	            builder.create().show();
	        } else if(item.toString().contains(navigation.getString(R.string.edit_menu_txt))){
	        	
	        	// Edit is only on the menu for a single selection, so index 0 is that item.
	        	MediaItem mediaItem = (MediaItem) items.get(0);
	            type = mediaItem.getType();
	            displayName = mediaItem.getDisplayName();
	        	md5 = mediaItem.getMd5();
	            category = mediaItem.getCategory();
	            dateAdded = mediaItem.getDateAdded();
	            List tagList = mediaItem.getTags();
	            

	    		// This path uses the item's type, while the download check uses the extension of
	    		// the display name.
	    		path = AppUtils.buildFilePath(md5,type);
	     

	    		File localFile = new File(path);
	    		Uri fileUri = Uri.fromFile(localFile);
	    		urisList.add(fileUri);

	            Intent tagActivity = new Intent(navigation, TagActivity.class);

	            // TagActivity receives the file URI, category, request code, tags and hash; the
	            // getDateAdded value travels under fileSizeKey.
	            tagActivity.putExtra(PrefKeys.fileUriKey, fileUri);
	            tagActivity.putExtra("fileCategory", category);
	            tagActivity.putExtra(PrefKeys.requestCodeKey,TabNavigation.editTagsRequestCode);
	            tagActivity.putExtra(PrefKeys.fileSizeKey, dateAdded);
	            // The cast requires getTags to return an ArrayList; any other List type throws
	            // ClassCastException here.
	            tagActivity.putStringArrayListExtra(PrefKeys.tagListKey, (ArrayList<java.lang.String>) tagList);
	            if(PrefKeys.verboseLogging)
	                Log.v(navigation.tag,String.format("fileSize = %d",dateAdded));
	            tagActivity.putExtra(PrefKeys.fileMd5Key, md5);

	            // The result comes back to TabNavigation under editTagsRequestCode.
	            navigation.startActivityForResult(tagActivity, TabNavigation.editTagsRequestCode);

	        }

	        if(PrefKeys.verboseLogging)
	            Log.v(navigation.tag, String.format("action item clicked = %s",item.toString()));

	        //exit action mode
	        for (int i = 0; i < navigation.adapter.getCount(); i++) {
	            // Whichever branch ran, every row is unchecked so that no row stays selected once
	            // the mode ends.
	            navigation.adapter.itemAt(i).setChecked(false);
	        }
	        // Redraws the rows so the check marks disappear.
	        navigation.adapter.notifyDataSetChanged();

	        actionMode.finish();
	        // Clearing the field after finish keeps navigation.actionMode null whether or not
	        // onDestroyActionMode matched this mode.
	        navigation.actionMode = null;
	        return true;
	    }

	    /**
	     * Compares each item's local file, named by its hash and the extension of its display
	     * name, with a freshly computed MD5. A missing file or a mismatch counts as not
	     * downloaded. An empty list returns true. Each call hashes every existing file.
	     */
	    private boolean checkAllDownloaded(){

        	MediaItem mediaItem;
        	String singleFileMd5;
        	boolean downloaded = true;
        	for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				mediaItem = (MediaItem) iterator.next();

				String fileType = MediaFileUtils.getFileExtension(mediaItem.getDisplayName());
   			    singleFileMd5 = mediaItem.getMd5();
   				File f = new File(AppUtils.buildFilePath(singleFileMd5, fileType));
   				if(!f.exists() || !singleFileMd5.equals(MediaFileUtils.computeFileMd5(f.getAbsolutePath()))){
   					selectedSize +=mediaItem.getDateAdded();
   					downloaded = false;
   					notDownloadedCount++;
   				}
			}

            return downloaded;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode actionMode) {
	    	// Done or Back ends the selection with the mode; a mode replaced by a new selection's
	    	// mode is no longer navigation.actionMode and leaves it alone.
	    	if (navigation.actionMode == actionMode) {
	    		for (int i = 0; i < navigation.adapter.getCount(); i++) {
	    			navigation.adapter.itemAt(i).setChecked(false);
	    		}
	    		navigation.adapter.notifyDataSetChanged();
	    		navigation.actionMode = null;
	    	}
	    }
	}
