/*
 * Shows one album's pictures in a grid and reports the chosen files to the parent picker as file
 * Uris. setAlbum must run before onCreate, which reads mAlbum.name; it copies the album items into
 * mData with every selection cleared. The parent's getAllowMultipel flag picks the mode. In single
 * mode a tap reports one picture. In multi mode the check marker toggles selection in mData,
 * bounded by mMaxSelNum, and each selection is mirrored as a thumbnail in a horizontal strip; the
 * Done button reports all selected files. The cancel button reports null, and in multi mode
 * tapping a cell opens a full-screen viewer.
 */
package com.velvivex.teampel.picturepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFullImageViewer;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.ClickableTeampelImageView;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.sessionlist.SessionNumView;
import com.velvivex.teampel.utility.TeampelUtility;

import java.io.File;
import java.util.ArrayList;

public class GallaryFakeActivity extends TeampelFakeActivity {
	/** 最多能选取的图片数量 */
	private static int mMaxSelNum = 6;

	/**该页面显示的相册*/
	Album mAlbum;
	/** 图片列表 */
	ArrayList<Gallary> mData = new ArrayList<Gallary>();
	/** 父Activity */
	PicturePickerFakeActivity mParentActivity;
	/** Actionbar确定按钮 */
	Button mBtnDone;
	GridView mGridView;
	/** 文件夹分组的Adapter */
	GalleryAdapter mAdapter;

	LinearLayout mMultiLayer;
	/** 已选中图片显示的layout */
	private HorizontalScrollView mSelectedItems = null;
	private LinearLayout mSelectedLayout = null;

	SessionNumView mSelectNum;
	/**
	 * Count of entries in mData whose isSeleted is true; changeSelection and
	 * SelectItemOnClickListener must change it together with the flag.
	 */
	int mCurSelNum = 0;

	AdapterView.OnItemClickListener mItemMulClickListener = new OnOneItemClickListenter() {
		@Override
		public void onOneItemClick(AdapterView<?> l, final View v, final int position, long id) {
			// 如果已经显示的话返回
			if (TeampelFullImageViewer.isShowing()) {
				return;
			}
			float[] location = new float[] { 0.0f, 0.0f };
			// Converts the tapped cell's origin into container coordinates so the viewer can be
			// shown over the cell's exact position and size.
			TeampelUtility.descendantLocationToLocal(v, getContainerView(), location);

			TeampelFullImageViewer imageviewer = TeampelFullImageViewer.getImageViewer(v.getContext());
			imageviewer.setImageByPath(mData.get(position).sdcardPath);
			imageviewer.show(location[0], location[1], v.getWidth(), v.getHeight());
		}
	};

	public GallaryFakeActivity(PicturePickerFakeActivity parent){
		super();
		mParentActivity = parent;
	}

	public void setAlbum(Album album){
		mAlbum = album;
		// Builds fresh Gallary copies so selection flags set here never touch the Album's own
		// items; calling again resets all selections.
		mData.clear();
		for(Gallary item : mAlbum.folderItems){
			Gallary tmp = new Gallary();
			tmp.sdcardPath = item.sdcardPath;
			tmp.isSeleted = false;
			mData.add(tmp);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_picker);
		enableTitleBar();
		showBackButton();
		// Requires setAlbum to have been called already, otherwise mAlbum is null here.
		setTitle(mAlbum.name);
		showCustomButton(R.string.cancel);
		mGridView = (GridView) findViewById(R.id.gridView);

		mAdapter = new GalleryAdapter();

		mGridView.setAdapter(mAdapter);
		// The grid click listener is chosen once; in multi mode a cell tap previews the image, and
		// selection comes only from the check marker.
		if(getAllowMultipel()){
			mGridView.setOnItemClickListener(mItemMulClickListener);
		}else{
			mGridView.setOnItemClickListener(mItemSingleClickListener);
		}

		// 监听 GridView 的 OnLayout 事件
		mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int oldWidth = oldRight - oldLeft;
				final int width = right - left;

				// 判断是否列表实际大小有变化
				// 有变化则需要调整 mAdapter 和 mGridView
				if (oldWidth != width) {
					// 计算每个选项的大小和GridView显示的列数
					int gallerySize = (int) getResources().getDimension(R.dimen.gallery_size);
					int nNum = width / gallerySize;
					if (nNum <= 0) {
						nNum = 1;
					}
					// An extra column is added when the leftover space is large. Example: width
					// 700, size 240 gives 2 columns and remainder 220; 240/(220/2)≈2.18 ≤ 3, so 3
					// columns of 233px. With width 1000 the ratio is 240/(40/4)=24, so it stays at
					// 4 columns of 250px.
					int remainder = width % gallerySize;
					if (remainder > 0) {
						float gridSize = gallerySize / ((float) remainder / nNum);
						// 如果剩余空间超过可以缩减的最大尺寸
						if (gridSize <= 3) {
							// 格子可以进一步变窄
							nNum++;
						}
					}
					int galleryWidth = width / nNum;

					mAdapter.setGalleryWidth(galleryWidth);
					mGridView.setNumColumns(nNum);

					// 等当前GridView更新完成再调用Adapter的更新函数
					mGridView.post(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		mMultiLayer = (LinearLayout) findViewById(R.id.linearLayout);
		mSelectedItems = (HorizontalScrollView) findViewById(R.id.selectedpicture);
		mSelectedLayout = (LinearLayout) mSelectedItems.findViewById(R.id.picturelayout);

		mSelectNum = (SessionNumView) findViewById(R.id.sel_num);
		mBtnDone = (Button) findViewById(R.id.done);
		mBtnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMultiDone();
			}
		});

		// Must run after the strip, badge and Done button are looked up above, since it writes to
		// them.
		changeStatus();
	}

	@Override
	public void onDestroy() {
		// Closes a viewer opened from this page so it does not outlive it.
		TeampelFullImageViewer.hideImageViewer(false);
		super.onDestroy();
	}

	/**
	 * Binds mData to grid cells; the cell height follows galleryWidth so cells stay square with
	 * the computed column width.
	 */
	private class GalleryAdapter extends BaseAdapter {
		/** 默认情况下 Gallery的大小 */
		private int galleryWidth = (int) getResources().getDimension(R.dimen.gallery_size);
		/**
		 * Memory caching, EXIF rotation and 16-bit RGB_565 decoding for thumbnails.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		public GalleryAdapter() {
			super();
		}

		/**
		 * 设置Gallery的大小
		 * 
		 * @param galleryWidth
		 *            要设置的Gallery大小
		 */
		public void setGalleryWidth(int galleryWidth) {
			this.galleryWidth = galleryWidth;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Gallary getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Cells are recycled: views and click listeners are created once per inflated cell,
			// and the per-position data travels in view tags.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getRealActivity().getLayoutInflater().inflate(R.layout.gallery_picker_item, null);
				holder = new ViewHolder();
				holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
				holder.imgBG = (ImageView) convertView.findViewById(R.id.imgBG);
				holder.imgQueueMultiSelected = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);

				if(getAllowMultipel()){
					holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
					holder.imgBG.setVisibility(View.VISIBLE);
				}else{
					holder.imgQueueMultiSelected.setVisibility(View.GONE);
					holder.imgBG.setVisibility(View.GONE);
				}
				
						// In single mode tapping the picture itself reports just that file to the
						// parent.
						if (!getAllowMultipel()) {
						holder.imgQueue.setOnClickListener(new OnOneClickListener(){
							@Override
							public void onOneClick(View v){
								if(v.getId() == R.id.imgQueue){
									ClickHolder tmp = (ClickHolder) v.getTag();
									
									ArrayList<Uri> clipData = new ArrayList<Uri>();
									clipData.add(Uri.fromFile(new File(mData.get(tmp.position).sdcardPath)));
									mParentActivity.onPictureSelected(clipData);
								}
							}	
						} );
						}
						holder.imgQueueMultiSelected.setOnClickListener(new OnOneClickListener(){
							@Override
							public void onOneClick(View v){
								if(v.getId() == R.id.imgQueueMultiSelected){
									ClickHolder tmp = (ClickHolder) v.getTag();
									// changeSelection returns false when the limit blocks a new
									// pick, so the strip is only updated for real changes.
									boolean change = mAdapter.changeSelection(v, tmp.imgBG, tmp.position);

									if (change) {
										if (mData.get(tmp.position).isSeleted) {
											AddDisplayImage(tmp.position);
										} else {
											RemoveDisplayImage(tmp.position);
										}
									}
								}
							}	
						} );
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					holder.imgQueue.setTag(position);
					// A fresh ClickHolder on every bind tells the listeners, created once per
					// recycled cell, which position and background they now act on.
					ClickHolder tmp = new ClickHolder();
					tmp.position = position;
					tmp.imgBG = holder.imgBG;
					holder.imgQueue.setTag(tmp);
					holder.imgQueueMultiSelected.setTag(tmp);

				// Decode target for thumbnails, independent of the cell size computed from the
				// layout.
				ImageSize imgSize = new ImageSize(120, 120);
				
				try {

					getImageLoader().displayImage("file://" + mData.get(position).sdcardPath, new ImageViewAware(holder.imgQueue), options,
							imgSize, new SimpleImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
									((ImageView) view).setImageResource(R.drawable.no_media);
									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									((ImageView) view).setImageResource(R.drawable.no_media);
								 }

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							}, null);
					
					// Reapplies the selected look (background alpha 0.3 vs 0.1) because a recycled
					// cell may carry another position's state.
					if (getAllowMultipel()) {
						if (mData.get(position).isSeleted) {
							holder.imgBG.setAlpha(0.3f);
							holder.imgQueueMultiSelected.setSelected(true);
						} else {
							holder.imgBG.setAlpha(0.1f);
							holder.imgQueueMultiSelected.setSelected(false);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Height is set to galleryWidth on both the picture and its overlay so the
				// background covers the whole square cell.
				View imgQueue = convertView.findViewById(R.id.imgQueue);
				ViewGroup.LayoutParams layoutParams = imgQueue.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, galleryWidth);
				} else {
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams.height = galleryWidth;
				}
				imgQueue.setLayoutParams(layoutParams);

				View imgBG = convertView.findViewById(R.id.imgBG);
				layoutParams = imgBG.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, galleryWidth);
				} else {
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams.height = galleryWidth;
				}
				imgBG.setLayoutParams(layoutParams);

				return convertView;
			}

			class ClickHolder {
				ImageView imgBG;
				int position;
			}

			public final class ViewHolder {
				ImageView imgQueue;
				ImageView imgBG;
				ImageView imgQueueMultiSelected;
			}

			/**
			 * 改变选择状态
			 * 
			 * @param v
			 *            界面上代表选择的ImageView
			 * @param imgbg
			 *            选中状态的背景
			 * @param position
			 *            需要改变的位置在界面显示的位置
			 */
			public boolean changeSelection(View v, View imgbg, int position) {
				// Toggles mData and mCurSelNum together; adding is refused with a toast when
				// mCurSelNum is already at mMaxSelNum, leaving state unchanged.
				if (mData.get(position).isSeleted) {
					mData.get(position).isSeleted = false;
					--mCurSelNum;
				} else {
					if (mCurSelNum >= mMaxSelNum) {
						String text = String.format(getRealActivity().getResources()
								.getString(R.string.picture_picker_maxalert), mMaxSelNum );
						Toast.makeText(getRealActivity(), text ,
								Toast.LENGTH_LONG).show();
						return false;
					}

					mData.get(position).isSeleted = true;
					++mCurSelNum;
				}

				if (mData.get(position).isSeleted) {
					imgbg.setAlpha(0.3f);
					((ImageView) v).setSelected(true);
				} else {
					imgbg.setAlpha(0.1f);
					((ImageView) v).setSelected(false);
				}

				return true;
			}

			/**
			 * 获取当前选中的Gallary列表
			 * 
			 * @return 当前选中的Gallary列表
			 */
			public ArrayList<Gallary> getSelected() {
				ArrayList<Gallary> dataList = new ArrayList<Gallary>();
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i).isSeleted) {
						dataList.add(mData.get(i));
					}
				}

				return dataList;
			}

			/**
			 * 获取当前选中的Holder列表
			 * 
			 * @return 当前选中的Holder列表
			 */
			public ArrayList<SelImgHolder> getSelectedHolder() {
				ArrayList<SelImgHolder> dataList = new ArrayList<SelImgHolder>();
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i).isSeleted) {
						SelImgHolder holder = new SelImgHolder();
						holder.path = mData.get(i).sdcardPath;
						holder.position = i;
						dataList.add(holder);
					}
				}

				return dataList;
			}
		}

		/**
		 * Tapping a strip thumbnail deselects that picture, refreshes the grid so its marker
		 * clears, and removes the thumbnail.
		 */
		private class SelectItemOnClickListener extends OnOneClickListener{
			public void onOneClick(View v){
				SelImgHolder holder = (SelImgHolder) v.getTag();
				if (holder != null) {
					if (mData.get(holder.position).isSeleted) {
						mData.get(holder.position).isSeleted = false;
						--mCurSelNum;

						mAdapter.notifyDataSetChanged();
						RemoveDisplayImage(holder.position);
					}
				}
			}
		}

		private class SelImgHolder {
			int position;
			String path;
		}

		private void AddDisplayView(SelImgHolder info, int index) {
			// Thumbnails are 36dp square with 4dp margins on each side; at density 2.0 that is
			// 72px with 8px margins.
			int headIconSize = dip2px(getView().getContext(), 36.f);
			int padSize = dip2px(getView().getContext(), 8.f);
			ClickableTeampelImageView view = new ClickableTeampelImageView(getView().getContext());
			view.setTag(info);
			view.setOnClickListener( new SelectItemOnClickListener() );
			view.setScaleToFit(Matrix.ScaleToFit.CENTER);

			// The image handle is only used to detect a GIF and is released after either branch.
			long imageptr = GUIImageWrapper.createGUIImage(info.path);
			boolean isgif = GUIImageWrapper.isGif(imageptr);
			if (isgif) {
				view.setGifFile(info.path);
			} else {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// First pass reads only the dimensions so the sample size can be chosen before
				// decoding pixels.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(info.path, opt);
				// Targets about 128*128 pixels; a 1024x768 file gets 8 and decodes to 128x96.
				opt.inSampleSize = computeSampleSize(opt, -1, 128 * 128);
				opt.inJustDecodeBounds = false;
				Utility.OutputDebug("Picture changeStatus boundsize=" + opt.inSampleSize);
				Bitmap srcPhoto;
				// An out-of-memory decode or a null bitmap leaves the thumbnail without an image
				// rather than failing.
				try {
					srcPhoto = BitmapFactory.decodeFile(info.path, opt);

					if (null != srcPhoto) {
						view.setImageBitmap(srcPhoto);
					}
				} catch (OutOfMemoryError e) {
				}
			}

			GUIImageWrapper.releaseGUIImage(imageptr);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(headIconSize, headIconSize);
			params.setMargins(padSize / 2, 0, padSize / 2, 0);

			// A negative index appends; otherwise the view is inserted at that strip position.
			if (index < 0) {
				mSelectedLayout.addView(view, params);
			} else {
				mSelectedLayout.addView(view, index, params);
			}
		}

		/**
		 * With no selection the strip and count badge are hidden and Done is disabled; otherwise
		 * the badge shows the count.
		 */
		private void SetSelectItemState(int num) {
			// 没有选中任何项
			if (num == 0) {
				mSelectedItems.setVisibility(View.INVISIBLE);
				mSelectNum.setVisibility(View.INVISIBLE);
				mSelectNum.setDrawableID(mSelectNum.getContext(), 0);
				mBtnDone.setEnabled(false);
			} else {
				mSelectedItems.setVisibility(View.VISIBLE);
				mSelectedItems.requestLayout();
				mBtnDone.setEnabled(true);
				mSelectNum.setText(String.valueOf(num));
				mSelectNum.setVisibility(View.VISIBLE);
				mSelectNum.setDrawableID(mSelectNum.getContext(), R.drawable.unreadbk_left);
			}
		}

		/**
		 * Runs after the flag is set, so arr already includes this position; its index in arr is
		 * where the thumbnail belongs in the strip to keep grid order.
		 */
		private void AddDisplayImage(int position) {
			if (getAllowMultipel()) {
				SelImgHolder info = null;
				int index = -1;
				ArrayList<SelImgHolder> arr = mAdapter.getSelectedHolder();
				for (int i = 0; i < arr.size(); ++i) {
					SelImgHolder holder = arr.get(i);
					if (holder.position == position) {
						info = holder;
						index = i;
						break;
					}
				}

				AddDisplayView(info, index);
				SetSelectItemState(arr.size());
			}
		}

		/**
		 * Removes the strip thumbnail whose tag carries this mData position, then updates the
		 * badge from the remaining selections.
		 */
		private void RemoveDisplayImage(int position) {
			if (getAllowMultipel()) {
				for (int i = 0; i < mSelectedLayout.getChildCount(); ++i) {
					View child = mSelectedLayout.getChildAt(i);
					if (child instanceof ClickableTeampelImageView) {
						SelImgHolder holder = (SelImgHolder) child.getTag();
						if (holder.position == position) {
							mSelectedLayout.removeView(child);
						}
					}
				}

				ArrayList<SelImgHolder> arr = mAdapter.getSelectedHolder();
				SetSelectItemState(arr.size());
			}
		}

		
		private ImageLoader getImageLoader(){
			return mParentActivity.getImageLoader();
		}

		private boolean getAllowMultipel(){
			return mParentActivity.getAllowMultipel();
		}

		AdapterView.OnItemClickListener mItemSingleClickListener = new OnOneItemClickListenter() {

			@Override
			public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
				Gallary item = mAdapter.getItem(position);
				onSingleChoosed(item);
			}

		};

		/**
		 * Builds the strip from whatever mData already marks selected; right after setAlbum
		 * nothing is, so the strip is hidden and Done disabled.
		 */
		private void changeStatus() {
			if (getAllowMultipel()) {
				mMultiLayer.setVisibility(View.VISIBLE);

				ArrayList<SelImgHolder> arr = mAdapter.getSelectedHolder();
				if (arr.size() == 0) {
					SetSelectItemState(0);
				} else {
					mSelectedLayout.removeAllViews();
					for (int i = 0; i < arr.size(); ++i) {
						SelImgHolder info = arr.get(i);
						AddDisplayView(info, -1);
					}

					SetSelectItemState(arr.size());
				}
			} else {
				mMultiLayer.setVisibility(View.INVISIBLE);
			}
		}
		

		/**单张选中*/
		private void onSingleChoosed(Gallary item){
			// Reports one file Uri for the picture from the tapped cell.
			ArrayList<Uri> clipData = new ArrayList<Uri>();
			clipData.add(Uri.fromFile(new File(item.sdcardPath)));
			mParentActivity.onPictureSelected(clipData);
		}

		/**图片多选完成*/
		private void onMultiDone(){
			ArrayList<Gallary> items = mAdapter.getSelected();

			ArrayList<Uri> clipData = new ArrayList<Uri>();
			for(int i=0;i< items.size();i++){
				clipData.add(Uri.fromFile(new File(items.get(i).sdcardPath)));
			}
			mParentActivity.onPictureSelected(clipData);
		}
		
		@Override
		protected void onCustomClicked(){
			// Null tells the parent the user cancelled rather than choosing an empty set.
			mParentActivity.onPictureSelected(null);
		}
		
		private int computeInitSampelSize(BitmapFactory.Options options, int minSideLengh, int maxNumOfPixels) {
			double w = options.outWidth;
			double h = options.outHeight;

			// The lower bound makes the decoded area at most maxNumOfPixels; the upper bound keeps
			// both sides at least minSideLengh. With -1 the bounds default to 1 and 128.
			int lowerBround = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
			int upperBround = minSideLengh == -1 ? 128 : (int) Math.min(Math.floor(w / minSideLengh), Math
					.floor(h / minSideLengh));

			// Example: 4000x3000 with 16384 pixels gives ceil(sqrt(732.4))=28, below the default
			// 128, so 28 is returned.
			if (upperBround < lowerBround) {
				// return the larger one when there is no overlapping zone.
				return lowerBround;
			}

			if ((maxNumOfPixels == -1) && (minSideLengh == -1)) {
				return 1;
			} else if (minSideLengh == -1) {
				return lowerBround;
			} else {
				return upperBround;
			}
		}

		private int computeSampleSize(BitmapFactory.Options options, int minSideLengh, int maxNumOfPixels) {
			int initialSize = computeInitSampelSize(options, minSideLengh, maxNumOfPixels);

			int roundedSize;
			// Values up to 8 are raised to a power of two (7 becomes 8); larger values round up to
			// a multiple of 8 (28 becomes 32).
			if (initialSize <= 8) {
				roundedSize = 1;
				while (roundedSize < initialSize) {
					roundedSize <<= 1;
				}
			} else {
				roundedSize = (initialSize + 7) / 8 * 8;
			}

			return roundedSize;
		}

		/**
		 * 把以dp为单位的值转化为以px为单位的值
		 * 
		 * @param context
		 *            当前的Context
		 * @param dipValue
		 *            需要进行转化的数值,此值单位为dp
		 * @return 转换成px后的数值
		 */
		public static int dip2px(Context context, float dipValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 rounds to the nearest pixel: 36dp at density 2.0 gives 72.5, truncated to
			// 72.
			return (int) (dipValue * scale + 0.5f);
		}
		
		@Override
		public boolean onBackPressed(){
			boolean suc = true;
			// Back first closes an open viewer and reports the press as handled; only otherwise
			// does the page use the default back handling.
			if (TeampelFullImageViewer.isShowing()) {
				TeampelFullImageViewer.hideImageViewer(true);
			}else{
				suc = super.onBackPressed();
			}
			
			return suc;
		}

}
