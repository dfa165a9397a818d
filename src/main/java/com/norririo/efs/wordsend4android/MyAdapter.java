/*
 * Feeds rows to an Android list or grid from a list of string-keyed maps, picking one of several
 * row layouts by the type string passed to SetType. getView reuses row views through a ViewHolder
 * kept in each view's tag, fills text and images from map keys such as "title", "info", "date",
 * "newsid" and "imagedownload", and tints the row whose position equals the selected index.
 * setSelectItem stores that index and, when a check list has been supplied, flips that list's
 * entry between "check" and "uncheck", which the "words_check" layout then reads by position.
 * Image downloads are handed to the NewsListFragment given through setFragment, and two static
 * helpers scale a bitmap and fetch one over HTTP.
 */
package com.norririo.efs.wordsend4android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter {
	public static final String TAG = "AD-BannerActivity";
	private static final String BANNER_POS_ID = "YOUR_BANNER_POS_ID";

	Context mContext;
	private LayoutInflater mInflater;
	/**
	 * One map per row; getCount reads its size, so this must be non-null before the list asks for
	 * rows.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Parallel to mData by position: an entry equal to "check" means ticked, and any other value
	 * means unticked.
	 */
	private List<String> mCheckData = null;
	/**
	 * Chooses the getView branch; a value matching none of the named types falls through to the
	 * plain list layout.
	 */
	private String mType = "list";
	/**
	 * Starts at -1 so that no position, which begins at 0, matches until setSelectItem is called.
	 */
	private int selectItem = -1;
	
	/**
	 * Scales each axis on its own to exactly w by h, so the aspect ratio can change: a 200x100
	 * source asked for 100x100 gets factors 0.5 and 1.0. Filtering is on, and the result is a new
	 * bitmap.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) { 
        int width = bitmap.getWidth(); 
        int height = bitmap.getHeight(); 
        Matrix matrix = new Matrix(); 
        float scaleWidht = ((float) w / width); 
        float scaleHeight = ((float) h / height); 
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newBmp; 
	} 
	
	/**
	 * Opens an HTTP connection, decodes the whole response body as a bitmap and returns it, or
	 * null when an IOException occurs; BitmapFactory also yields null when the bytes are not an
	 * image. The read blocks, so on Android it must run off the main thread.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    try {
	    	Log.e("src",src);
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
            Log.e("Bitmap", "returned");
	        return myBitmap;
	    } catch (IOException e) {
	        e.printStackTrace();
	        Log.e("Exception",  e.getMessage());
	        return null;
	    }
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later edits to that list show up in the rows.
	 */
	public MyAdapter(Context context, List<Map<String, Object>> Data) {
		mInflater = LayoutInflater.from(context);
		mData = Data;
		mContext = context;
	}
	
	/**
	 * The list must have at least as many entries as mData once the "words_check" type is used,
	 * and having one makes setSelectItem toggle entries.
	 */
	public void SetCheckData(List<String> checkData){
		mCheckData = checkData;
	}
	
	public List<String> GetCheckData(){
		return  mCheckData;
	}
	
	public void SetData(List<Map<String, Object>> Data){
		mData = Data;
	}
	
	public List<Map<String, Object>> GetData(){
		return mData;
	}
	
	public void SetType(String type)
	{
		mType = type;
	}

	/**
	 * Replaces the inflater and rows like the constructor does, but mContext keeps its earlier
	 * value.
	 */
	public void SetAdapter(Context context, List<Map<String, Object>> Data) {
		mInflater = LayoutInflater.from(context);
		mData = Data;
	}
	
	public void setFragment(NewsListFragment frag)
	{
		mFragment = frag;
	}

	/**
	 * Forwards to the fragment, so setFragment must have been called first.
	 */
	public void downloadImage(String image, String strImagename, int pos)
	{
		mFragment.downloadImage(image, strImagename, pos);
	}
	
	NewsListFragment mFragment;
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is just its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if( mType.equals("grid") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.grid_items, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.gridItemTitle);
				holder.infoText = (TextView) convertView.findViewById(R.id.gridItemText);
				holder.img = (ImageView) convertView.findViewById(R.id.gridItemImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText((String) mData.get(position).get("title"));
			holder.infoText.setText((String) mData.get(position).get("info"));
			// The icon depends on whether the displayed info text equals one fixed status string:
			// docok2 if so, doc2x otherwise.
			if(holder.infoText.getText().equals("已通过"))
			{
				holder.img.setImageResource(R.drawable.docok2);
			}else{
				holder.img.setImageResource(R.drawable.doc2x);
			}

			// Both colours use alpha 127, about half opacity, so the selected row shows a stronger
			// blue over the same background.
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.argb(127, 130, 180, 255));
			} else {
				convertView.setBackgroundColor(Color.argb(127, 200, 220, 250));
			}
		}else if( mType.equals("words") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items_words, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText((String) mData.get(position).get("title"));
			holder.infoText.setText((String) mData.get(position).get("info"));
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if( mType.equals("books") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items_words, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText((String) mData.get(position).get("title"));
			holder.infoText.setText((String) mData.get(position).get("info"));
			
			// Colour depends on whether the row's "db" value contains the fixed marker substring:
			// without it the info text is blue (#1E90FF), with it gray. Every row must carry a
			// String under "db".
			if(((String) mData.get(position).get("db")).indexOf("词数：") < 0) {
				holder.infoText.setTextColor(Color.parseColor("#1E90FF"));
			}else{
				holder.infoText.setTextColor(Color.GRAY);
			}
			
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if( mType.equals("words_check") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items_checkbox, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
				holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImageRight);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText((String) mData.get(position).get("title"));
			holder.infoText.setText((String) mData.get(position).get("info"));
			
			// Reads mCheckData at the same position, so it must be set and cover every row;
			// "check" shows the tick image and anything else the empty image.
			if( mCheckData.get(position).equals("check") ){
				holder.imgRight.setImageResource(R.drawable.check72);
			}else{
				holder.imgRight.setImageResource(R.drawable.empty);
			}
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if( mType.equals("words_next") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items_next, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImageRight);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String strTitle = (String) mData.get(position).get("title");
			// An empty title hides the arrow with INVISIBLE rather than GONE, so the row keeps its
			// height and alignment.
			if( strTitle.length() > 0 ) {
				holder.titleText.setText( strTitle );
				holder.imgRight.setImageResource(R.drawable.next72);
				holder.imgRight.setVisibility(View.VISIBLE);
			}else{
				holder.titleText.setText("");
				holder.imgRight.setVisibility(View.INVISIBLE);
			}
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (mType.equals("single") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items_single, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText((String) mData.get(position).get("title"));
			
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if (mType.equals("list_image") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items_image, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
				holder.dateText = (TextView) convertView.findViewById(R.id.ItemDate);
                holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImage);
				holder.imgAdmob = (AdView) convertView.findViewById(R.id.adView);
				holder.img = (ImageView) convertView.findViewById(R.id.ItemImageBanner);
				holder.bannerText = (TextView) convertView.findViewById(R.id.ItemTextBanner);
				holder.bannerDate = (TextView) convertView.findViewById(R.id.ItemBannerDate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Skips filling when the inflated layout has no ItemTitle view.
			if(holder.titleText != null)
			{

				String strNewsID = (String) mData.get(position).get("newsid");
				// "newsid" picks one of three row kinds: "banner", "admob" or an ordinary news
				// item. Every kind sets the visibility of every view, because a reused row may
				// last have shown a different kind.
				if(strNewsID.equals("banner"))
				{
					holder.imgAdmob.setVisibility(View.GONE);
					holder.titleText.setVisibility(View.GONE);
					holder.infoText.setVisibility(View.GONE);
					holder.dateText.setVisibility(View.GONE);
					holder.imgRight.setVisibility(View.GONE);
					holder.bannerText.setVisibility(View.VISIBLE);
					holder.bannerDate.setVisibility(View.VISIBLE);
					holder.img.setVisibility(View.VISIBLE);
					
					holder.bannerText.setText((String) mData.get(position).get("title"));
					holder.bannerDate.setText((String) mData.get(position).get("date"));
					
					// A local file path, with an empty string meaning no image yet; decodeFile
					// reads the file on the calling thread and returns null if it cannot, which
					// leaves the image blank.
					String strImage = (String) mData.get(position).get("imagedownload");
					if( strImage.length() > 0 ) {
                        Bitmap bm = BitmapFactory.decodeFile(strImage);
                        holder.img.setImageBitmap(bm);
					}else{
						holder.img.setImageResource(R.drawable.empty);
					}
				}else if(strNewsID.equals("admob")){	// 广告内容
					holder.titleText.setVisibility(View.GONE);
					holder.infoText.setVisibility(View.GONE);
					holder.dateText.setVisibility(View.GONE);
					holder.imgRight.setVisibility(View.GONE);
					holder.img.setVisibility(View.GONE);
					holder.bannerText.setVisibility(View.GONE);
					holder.bannerDate.setVisibility(View.GONE);
					holder.imgAdmob.setVisibility(View.VISIBLE);
					
					// A new ad request is made each time the row is bound, including when a reused
					// view is bound again.
					AdRequest adRequest = new AdRequest.Builder().build();
					holder.imgAdmob.loadAd(adRequest);
				}else {
					holder.imgAdmob.setVisibility(View.GONE);
					holder.img.setVisibility(View.GONE);
					holder.bannerText.setVisibility(View.GONE);
					holder.bannerDate.setVisibility(View.GONE);
					holder.titleText.setVisibility(View.VISIBLE);
					holder.infoText.setVisibility(View.VISIBLE);
					holder.dateText.setVisibility(View.VISIBLE);
					holder.imgRight.setVisibility(View.VISIBLE);
					
					holder.titleText.setText((String) mData.get(position).get("title"));
					holder.infoText.setText((String) mData.get(position).get("info"));
					holder.dateText.setText((String) mData.get(position).get("date"));
					
					String strImage = (String) mData.get(position).get("imagedownload");
					if( strImage.length() > 0 ) {
						Bitmap bm = BitmapFactory.decodeFile(strImage);
						holder.imgRight.setImageBitmap(bm);
					}else{
						// Here a missing image hides the thumbnail completely, while the big-image
						// layout shows a gray placeholder instead.
						holder.imgRight.setVisibility( View.GONE );
					}
				}
			}
			
			if (position == selectItem) {
				// An opaque light gray, fully opaque because of the leading ff byte.
				convertView.setBackgroundColor(Color.parseColor("#ffe0e0e0"));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if (mType.equals("list_image_big") ){
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items_bigimage, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
				holder.dateText = (TextView) convertView.findViewById(R.id.ItemDate);
				holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImage);
				holder.imgAdmob = (AdView) convertView.findViewById(R.id.adView);
				holder.imgAdmi = (ViewGroup) convertView.findViewById(R.id.adViewMi);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(holder.titleText != null)
			{

				String strNewsID = (String) mData.get(position).get("newsid");
				if(strNewsID.equals("admob")){	// 广告内容
					holder.titleText.setVisibility(View.GONE);
					holder.infoText.setVisibility(View.GONE);
					holder.dateText.setVisibility(View.GONE);
					holder.imgRight.setVisibility(View.GONE);
					// imgAdmi is hidden in both branches, so this layout never shows it.
					holder.imgAdmi.setVisibility(View.GONE);
					holder.imgAdmob.setVisibility(View.VISIBLE);
					
					AdRequest adRequest = new AdRequest.Builder().build();
					holder.imgAdmob.loadAd(adRequest);
				}else {
					holder.imgAdmob.setVisibility(View.GONE);
					holder.imgAdmi.setVisibility(View.GONE);
					holder.titleText.setVisibility(View.VISIBLE);
					holder.infoText.setVisibility(View.VISIBLE);
					holder.dateText.setVisibility(View.VISIBLE);
					holder.imgRight.setVisibility(View.VISIBLE);

					holder.titleText.setText((String) mData.get(position).get("title"));
					holder.infoText.setText((String) mData.get(position).get("info"));
					holder.dateText.setText((String) mData.get(position).get("date"));

					// Same local-path rule as the list_image type: empty means no image yet.
					String strImage = (String) mData.get(position).get("imagedownload");
					if( strImage.length() > 0 ) {
						Bitmap bm = BitmapFactory.decodeFile(strImage);
						holder.imgRight.setImageBitmap(bm);
					}else{
						holder.imgRight.setImageResource(R.drawable.ennewsgray_big);
					}
				}
			}
			
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.parseColor("#ffe0e0e0"));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);

				// Comes after the transparent background so that unselected ad rows end up white;
				// a selected ad row keeps the gray above.
				String strNewsID = (String) mData.get(position).get("newsid");
				if(strNewsID.equals("admob")) {
					convertView.setBackgroundColor(Color.WHITE);
				}
			}
		}
		else {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
				holder.img = (ImageView) convertView.findViewById(R.id.ItemImage);
				holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImageRight);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText((String) mData.get(position).get("title"));
			holder.infoText.setText((String) mData.get(position).get("info"));

			// Fixed by position rather than by data: only the second row (position 1) gets the
			// checked image, and the right-hand image is always unchecked.
			if( position == 1 )
				holder.img.setImageResource(R.drawable.check);
			else
				holder.img.setImageResource(R.drawable.uncheck);
			holder.imgRight.setImageResource(R.drawable.uncheck);
			if (position == selectItem) {
				convertView.setBackgroundColor(Color.BLUE);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		return convertView;
	}

	/**
	 * Stores the index used by getView to highlight a row and, when a check list exists, toggles
	 * its entry: "check" becomes "uncheck", and any other value, "uncheck" included, becomes
	 * "check". It does not redraw the list itself.
	 */
	public void setSelectItem(int s) {
		selectItem = s;
		if( mCheckData != null) {
			if( mCheckData.get(s).equals("check") ){
				mCheckData.set(s, "uncheck");
			}else{
				mCheckData.set(s, "check");
			}
		}
	}

	/**
	 * Caches a row's child views so getView can skip findViewById on reused rows. Each branch
	 * fills only the fields its layout has.
	 */
	private final class ViewHolder {
		public ImageView img;
        public TextView titleText;
		public TextView infoText;
		public ImageView imgRight;
		public TextView dateText;
		public AdView imgAdmob;
		public ViewGroup imgAdmi;
		public TextView bannerText;
		public TextView bannerDate;
    }
}
