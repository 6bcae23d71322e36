/*
 * Abstract holder of a selection mode: a selecting flag and a list of selected photo keys, with
 * share and delete flows built on them. Subclasses supply the context, the collection and three
 * hooks. Most changes flip state at once and post the hook calls and clearing to the given view's
 * message queue, so they run after the current call returns. Selection is capped at 200 keys with
 * an alert. Sharing starts the share activity with request code 242, which onShareResult checks to
 * end or resume the mode. Deletion confirms through a dialog, deletes on a background thread,
 * notifies cache listeners, then leaves the mode.
 */
package com.milelix.shoebox.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class PhotoSelection {
    public boolean selecting;
    /**
     * addSelected appends without checking membership, so callers use isSelected to avoid
     * duplicates; contains and get(i) walk the linked list.
     */
    public List<String> selectedKeys = new LinkedList<String>();

    /**
     * Returns null silently when the collection is missing or an album, and returns null after an
     * alert when nothing is selected. One key also records the collection and index in
     * ShoeboxData. Several keys go out as a list with nulls dropped, e.g. [a, null, b] becomes [a,
     * b].
     */
    private static Intent buildShareIntent(View view, PhotoSet collection, List<String> keys, String analyticsName) {
        final Context context = view.getContext();

        if (collection == null || collection.isAlbum()) { return null; }

        // If nothing was selected, just present a general error.
        if (keys.size() == 0) {
            showNothingSelectedError(context);
            return null;
        }

        final Intent shareIntent = new Intent(context, ShoeboxShareActivity.class);
        AppUtils.setAnalyticsName(shareIntent, analyticsName);

        if (keys.size() == 1) {
            final String key = keys.get(0);
            final int index = collection.indexOf(key);
            ShoeboxData.setCurrentCollection(collection);
            ShoeboxData.setSelectedIndex(index);
            shareIntent.putExtra("sharedPhotoKey", key);
        } else {
            ArrayList<String> sharedPhotoKeys = new ArrayList<String>();
            for (String key : keys) {
                if (key == null) { continue; }
                sharedPhotoKeys.add(key);
            }

            shareIntent.putStringArrayListExtra("sharedPhotoKeys", sharedPhotoKeys);
        }

        return shareIntent;
    }

	public static void showNothingSelectedError(Context context) {
        final String title = AppUtils.getStringRes(context, R.string.error_title_general_fail);
        final String message = AppUtils.getStringRes(context, R.string.error_text_no_selected_photos_fail);
        AppUtils.showAlertDialog(context, title, message).show();
    }

	public abstract Context getContext();

	public abstract PhotoSet getCollection();

	public final boolean isSelected(String key) {
		return selectedKeys.contains(key);
	}

	public final void addSelected(String key) {
		selectedKeys.add(key);
	}

	public void clearSelection() {
		selectedKeys.clear();
	}

	public final int selectedCount() {
		return selectedKeys.size();
	}

	/**
	 * Returns false and shows an alert once 200 keys are held: 199 selected gives true, while 200
	 * gives the alert and false.
	 */
	final boolean canSelectMore() {
		boolean canSelectMore = selectedCount() < 200;
		if (!canSelectMore) {
			final String title = AppUtils.getStringRes(getContext(), R.string.error_title_general_fail);
			final String message = getContext().getResources().getString(R.string.error_text_max_selected_photos_fail, 200);
			AppUtils.showAlertDialog(getContext(), title, message).show();
		}
		return canSelectMore;
	}

	/**
	 * Sets the flag directly rather than through setSelecting, so no posted clear runs and the
	 * added keys survive into shareSelection, which runs at once.
	 */
	public final void startSharing(ShoeboxBaseActivity activity, View view, String[] keys, String analyticsName) {
        if (selecting) { return; }

        selecting = true;
		addKeys(view, keys);
		shareSelection(activity, view, analyticsName);
	}

	public final void startSelection(View view) {
        if (selecting) { return; }

        setSelecting(view, true);
	}

	public final void addKeys(View view, String[] keys) {
		if (!selecting) return; // keys are only added in selection mode

		// Stops at the cap: with 198 selected and 5 keys, two are added and the third triggers the
		// alert.
		for (String key : keys) {
			if (!canSelectMore()) { break; }
			addSelected(key);
		}

        // One onSelectionUpdated is posted after the whole batch.
        view.post(new Runnable() {
            @Override
            public final void run() {
                onSelectionUpdated();
            }
        });
	}
	
	/**
	 * Clears now, and setSelecting's posted task clears again before the hooks run.
	 */
	public final void restartSelection(View view) {
        if (!selecting) { return; }

		clearSelection();
		setSelecting(view, true);
	}
	
	public final void endSelection(View view) {
        if (!selecting) { return; }

		setSelecting(view, false);
	}

	/**
	 * The flag changes at once, but the posted task always clears the keys, whether the mode is
	 * turned on or off, and calls onSelectionStarted in both cases. Keys added between this call
	 * and that task are lost.
	 */
	public final void setSelecting(final View view, boolean selecting) {
		this.selecting = selecting;

		view.post(new Runnable() {
            @Override
            public final void run() {
                onSelectionStarted();
                clearSelection();
                onSelectionUpdated();
            }
        });
	}

    /**
     * Acts only in selection mode and only for request code 242 from startShareActivity. RESULT_OK
     * leaves the mode and clears the keys. RESULT_CANCELED keeps the keys and re-runs the start
     * and update hooks on a further post. Other codes are ignored.
     */
    public final void onShareResult(final View view, int requestCode, final int resultCode) {
        if (!selecting) { return; }
        if (requestCode != 242) { return; }

        view.post(new Runnable() {
            @Override
            public final void run() {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setSelecting(view, false);
                        break;

                    case Activity.RESULT_CANCELED:
                        view.post(new Runnable() {
                            @Override
                            public final void run() {
                                onSelectionStarted();
                                onSelectionUpdated();
                            }
                        });
                        break;
                }
            }
        });
    }

	public final void toggleSelection(final View view, final String key) {
		if (key == null) { return; }

		view.post(new Runnable() {
			@Override
			public final void run() {
                // canSelectMore is only evaluated for an unselected key. At the cap it shows the
                // alert and remove then finds nothing, so the key stays unselected.
                boolean isSelected = isSelected(key) || !canSelectMore();
                if (isSelected)
                    selectedKeys.remove(key);
                else
                    addSelected(key);

                onSelectionChanged(key);
                onSelectionUpdated();
			}
		});
		
		// Runs before the posted toggle, so it sees the count from before this change: the first
		// toggle on an empty selection calls onSelectionStarted at once.
		if (selectedCount() <= 1) {
			onSelectionStarted();
		}
	}

	public final void shareSelection(ShoeboxBaseActivity activity, View view, String analyticsName) {
		final Intent shareIntent = buildShareIntent(view, getCollection(), selectedKeys, analyticsName);
		if (shareIntent == null) { return; }

		startShareActivity(activity, shareIntent);
    }

	public final void deleteSelection(final View view, final PhotoCache cache) {
		Runnable revertStateRunnable = new Runnable() {
			@Override
			public final void run() {
				setSelecting(view, false);
			}
		};
		
		final PhotoSet collection = this.getCollection();
		final List<String> selectedKeys = this.selectedKeys;
		final Context context = view.getContext();
		
		// Null and album collections return silently, as in buildShareIntent.
		if (collection == null || collection.isAlbum()) { return; }

		final int numSelected = selectedKeys.size();
		if (numSelected == 0) {
			showNothingSelectedError(context);
			return;
		}

		// Array slots for null keys, or for keys the cache does not know, stay null; only found
		// items are counted.
		final String[] keys = new String[numSelected];
		int numPhotos = 0;
		int numVideos = 0;

		for (int i = 0; i < numSelected; ++i) {
			String key = selectedKeys.get(i);
			if (key == null) { continue; }
			
			MediaItem item = cache.getPhoto(key);
			
			if (item == null) {
				continue;
			}
			
			keys[i] = key;
			
			if(item.isVideo())
				numVideos++;
			else
				numPhotos++;
		}

		// Examples: 3 photos give "3 photos", and 1 photo with 2 videos gives "1 photo and 2
		// videos". If nothing was counted, the last branch gives "0 photo and 0 video".
		StringBuffer buffer = new StringBuffer();
		if (numPhotos > 0 && numVideos == 0) {
			buffer.append(numPhotos);
			buffer.append(' ');
			buffer.append(numPhotos > 1 ? "photos" : "photo");
		} else if (numPhotos == 0 && numVideos > 0) {
			buffer.append(numVideos);
			buffer.append(' ');
			buffer.append(numVideos > 1 ? "videos" : "video");
		} else {
			buffer.append(numPhotos);
			buffer.append(' ');
			buffer.append(numPhotos > 1 ? "photos" : "photo");
			buffer.append(" and ");
			buffer.append(numVideos);
			buffer.append(' ');
			buffer.append(numVideos > 1 ? "videos" : "video");
		}
		
		final String summary = buffer.toString();
		
		Runnable confirmedRunnable = new Runnable() {
            @Override
            public final void run() {
                final ProgressDialog progress = new ProgressDialog(context);
                progress.setMessage("Deleting " + summary + "...");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.show();

                // Deletion runs off the UI thread. Listeners are notified on that thread while
                // holding the cache's lock, and UI work is posted back to the view.
                final Thread deleteThread = new Thread(new Runnable() {
                    public final void run() {
                        final boolean deleted = cache.source.deletePhotos(keys);

                        synchronized (cache) {
                            for (PhotoCache.PhotoCacheListener listener : cache.listeners) {
                                listener.onMultiDelete(keys, deleted);
                            }
                        }

                        view.post(new Runnable() {
                            @Override
                            public final void run() {
                                progress.dismiss();

                                // On failure the selection is kept; on success revertStateRunnable
                                // leaves selection mode and clears the keys.
                                if (!deleted) {
                                    AppUtils.showAlertDialog(context, AppUtils.getStringRes(context, R.string.error_title_share_fail), "A problem occurred while deleting the photos/videos. Please try again later.").show();
                                    return;
                                }

                                try {
                                    revertStateRunnable.run();
                                } catch (Exception e) {
                                    AppUtils.showAlertDialog(context, AppUtils.getStringRes(context, R.string.error_title_share_fail), "A problem occurred while deleting the photos/videos. Please try again later.").show();
                                }
                            }
                        });
                    }
                });

                deleteThread.start();
            }
        };

		String title = "Delete " + summary + "?";
		String message = "Warning! This cannot be undone.";

		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
		// Back presses and outside touches cannot cancel the dialog, so one of the two buttons
		// closes it; exceptions from either action are swallowed.
		dlgAlert.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.delete_dialog_accept, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
                    try {
                        confirmedRunnable.run();
                    } catch (Exception e) { }
				}
			})
			.setNegativeButton(R.string.delete_dialog_decline, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
                    try {
                        revertStateRunnable.run();
                    } catch (Exception e) { }
				}
			});
		
		AlertDialog alertDialog = dlgAlert.create();
		alertDialog.show();
	}

	/**
	 * setSelecting's clear task is queued before this one, and toggleSelection posts again from
	 * here, so the key is added after the clear and becomes the only selection.
	 */
	public final void reselect(final View view, final String key) {
		setSelecting(view, true);

		view.post(new Runnable() {
            @Override
            public final void run() {
                toggleSelection(view, key);
            }
        });
	}

    // Provide a hook for various subclasses to
    // react to selection events.
    public abstract void onSelectionChanged(String key);
    public abstract void onSelectionStarted();
    public abstract void onSelectionUpdated();

    /**
     * Request code 242 must match the check in onShareResult.
     */
    public static void startShareActivity(ShoeboxBaseActivity activity, Intent intent) {
       activity.startActivityForResultWithBottomSlideAnimation(intent, 242);
    }
}
