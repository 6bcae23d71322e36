package com.milelix.shoebox.ui.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.ui.common.CustomTextView;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * List of the files in one sync folder. Thumbnails load on background threads, and a refresh that
 * could not be posted is retried once scrolling settles.
 */
public class SyncFolderInfoRecyclerView extends PositionRecyclerView {

	EntryAdapter adapter;

	public SyncFolderInfoRecyclerView(Context context) {
		this(context, null);
	}

	public SyncFolderInfoRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SyncFolderInfoRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(context);

		setLayoutManager(layoutManager);

		// Shows a placeholder adapter until the screen assigns an EntryAdapter to adapter and
		// installs it.
		setAdapter(new PositionRecyclerView.LoadingAdapter(context));

		// turn off change animations on the item animator
		RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
		if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		}
	}

	@Override
	public final void onVisibleItemsSettled(int firstItem, int lastItem) {
		super.onVisibleItemsSettled(firstItem, lastItem);

		// The flag is cleared before notifying, so each failed refresh causes one redraw. The
		// count is inclusive: first 3 and last 7 refresh 5 items.
		if (adapter != null && adapter.pendingRefresh) {
			adapter.pendingRefresh = false;
			adapter.notifyItemRangeChanged(firstItem, (lastItem - firstItem) + 1);
		}
	}

	/**
	 * Rows are ordered photos, then videos, then unsupported files. Their positions never change
	 * after construction, so the index captured by a loader thread still points at the same row.
	 */
	static final class EntryAdapter extends PositionRecyclerView.ScrollAwareAdapter {

		private HashSet<String> photoPaths = new HashSet<String>();
		private HashSet<String> videoPaths = new HashSet<String>();
		private HashSet<String> unsupportedPaths = new HashSet<String>();

		private List<FileRow> rows = new LinkedList<FileRow>();

		private LayoutInflater inflater;
		private TaggedRunnable itemListener;
		android.support.v4.util.LruCache<String, Bitmap> thumbnailCache = new android.support.v4.util.LruCache<>(32);
		/**
		 * Set when a loader's refresh call throws on the main thread. Read and cleared in
		 * onVisibleItemsSettled.
		 */
		boolean pendingRefresh;

		public EntryAdapter(Context context, List<MediaFile> photos, List<MediaFile> videos,
				List<MediaFile> unsupported, Map<MediaFile, String> extras,
				TaggedRunnable itemListener) {
			super(context);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.itemListener = itemListener;

			for (MediaFile photo : photos) {
				photoPaths.add(photo.getPath());
				// The label is the state text from extras. It is null when the map has no entry
				// for the file.
				rows.add(new FileRow(photo, extras.get(photo), 0));
			}

			for (MediaFile video : videos) {
				videoPaths.add(video.getPath());
				rows.add(new FileRow(video, extras.get(video), 1));
			}

			for (MediaFile unsupportedType : unsupported) {
				unsupportedPaths.add(unsupportedType.getPath());
				rows.add(new FileRow(unsupportedType, extras.get(unsupportedType), 2));
			}
		}

		@Override
		public final void onBindViewHolder(LoadingViewHolder holder, final int i) {
			super.onBindViewHolder(holder, i);

			EntryHolder entryHolder = (EntryHolder) holder;
			final FileRow row = rows.get(i);

			Bitmap thumb = null;
			// Unsupported rows never look up or load a thumbnail.
			if (row.isSupported()) {
				thumb = thumbnailCache.get(row.getPath());
			}

			String entryUrl = row.file.getPath();
			if (!entryUrl.startsWith("content")) {
				entryUrl = "file://" + entryUrl;
			}
			entryHolder.path = entryUrl;
			String name = row.file.getName();
			entryHolder.title.setText(name != null ?
					name : "Unknown");
			entryHolder.subtitle.setText(row.label);

			boolean thumbVisible = row.isSupported();

			if (thumbVisible) {
				entryHolder.icon.setImageBitmap(thumb);
			}
			int thumbVisibility = thumbVisible ? View.VISIBLE : View.GONE;
			if (thumbVisibility != entryHolder.icon.getVisibility()) {
				entryHolder.icon.setVisibility(thumbVisibility);
			}

			// A cache miss starts one thread per bind. Nothing is cached when decoding returns
			// null, so the next bind of that row tries again.
			if (row.isSupported() && thumb == null) {
				final Context context = holder.itemView.getContext();
				Thread bluh = new Thread() {
					@Override
					public void run() {
						Bitmap thumb = null;
						switch (row.state) {
						case 0:
							thumb = decodeThumbnail(row.file);
							break;
						case 1:
							thumb = VideoUtils.getThumbnailForPath(context, row.file.getPath(), false);
							break;
						case 2:
							break;
						}

						if (thumb == null) {
							return;
						}

						// The bitmap is cached before the refresh call, so it still appears on a
						// later bind if that call throws. The refresh runs on the main thread.
						thumbnailCache.put(row.getPath(), thumb);

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								try {
									notifyItemChanged(i);
								} catch (Exception e) {
									pendingRefresh = true;
									AppUtils.logException(e);
								}
							}
						});
					}
				};
				// Runs one step below normal priority, so decoding competes less with the UI
				// thread.
				bluh.setPriority(Thread.NORM_PRIORITY - 1);
				bluh.start();
			}
		}

		@Override
		public final int getItemCount() {
			return rows.size();
		}

		@Override
		public final LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View layout = inflater.inflate(R.layout.item_syncfolderinfo_entry, null);
			return new EntryHolder(layout, itemListener);
		}

		/**
		 * Decodes in two passes: the first reads only the dimensions, the second decodes with a
		 * sample size derived from them and 256. Returns null on an IOException or
		 * OutOfMemoryError.
		 */
		static Bitmap decodeThumbnail(MediaFile file) {
			InputStream in = null;
			Bitmap thumb = null;

			try {
				// Determine the size of the image first
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				in = file.openStream();
				BitmapFactory.decodeStream(in, null, options);

				// Then decode again with a sample size
				options.inSampleSize = AppUtils.calculateSampleSize(options.outWidth, options.outHeight,
						256);

				options.inJustDecodeBounds = false;
				// The bounds pass has consumed the stream, so a fresh one is opened for the real
				// decode.
				in.close();

				in = file.openStream();

				thumb = BitmapFactory.decodeStream(in, null, options);
			} catch (IOException | OutOfMemoryError e) {
				AppUtils.logException(e);
				return null;
			} finally {
				// Closes whichever stream is open if a step fails, and otherwise closes the second
				// stream.
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ignore) {
				}
			}

			return thumb;
		}
	}

	static final class EntryHolder extends LoadingViewHolder {
		ImageView icon;
		CustomTextView title;
		CustomTextView subtitle;

		String path;

		private TaggedRunnable itemListener;

		public EntryHolder(View layout, TaggedRunnable itemListener) {
			super(layout);

			icon = (ImageView) layout.findViewById(R.id.list_entry_icon);
			title = (CustomTextView) layout.findViewById(R.id.list_entry_text);
			subtitle = (CustomTextView) layout.findViewById(R.id.list_entry_subtitle);

			this.itemListener = itemListener;

			TouchFeedback.setOnClickWithFeedback(layout, R.color.touch_feedback_dark,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Passes the URL form of the path that was set at bind time, with a
							// null tag.
							EntryHolder.this.itemListener.setPayloadAndTag(path, null);
							EntryHolder.this.itemListener.run();
						}
					});
		}
	}

	static final class FileRow {
		MediaFile file;
		String label;
		/**
		 * 0 is photo, 1 is video, 2 is unsupported. Any other value counts as unsupported and gets
		 * no thumbnail.
		 */
		int state;

		public FileRow(MediaFile file, String label, int state) {
			this.file = file;
			this.label = label;
			this.state = state;
		}

		public final String getPath() {
			return file.getPath();
		}

		public final boolean isSupported() {
			switch (state) {
			case 0:
			case 1:
				return true;
			default:
				return false;
			}
		}
	}
}
