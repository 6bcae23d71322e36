package com.milelix.shoebox.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.FileSources;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.sync.queue.FileEnumeration;
import com.milelix.shoebox.sync.queue.VideoEnumeration;
import com.milelix.shoebox.sync.queue.media.MediaFileFilter;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.sync.queue.media.ScanResult;
import com.milelix.shoebox.sync.queue.PhotoEnumeration.PhotoFilter;
import com.milelix.shoebox.ui.common.TaggedRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows what a scan of one sync folder finds and why each file was accepted or rejected. It also
 * lets the user remove the folder from syncing.
 */
public class SyncFolderInfoScreenActivity extends ShoeboxBaseActivity {

	private boolean scanStarted;

	private View loadingView;

	private View contentView;
	private TextView folderNameView;
	private TextView statusView;
	private SyncFolderInfoRecyclerView fileList;

	private List<MediaFile> photoFiles;
	private List<MediaFile> videoFiles;
	private List<MediaFile> unsupportedFiles;
	String folderPath;
	private HashMap<MediaFile, String> fileStates;
	private boolean accessible;
	AlertDialog removeDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_syncfolderinfo);

		sendAnalyticsView(getResources().getString(R.string.activity_title_sync_folder_info));

		loadingView = findViewById(R.id.loadingView);
		contentView = findViewById(R.id.contentView);
		folderNameView = (TextView) findViewById(R.id.folderName);
		statusView = (TextView) findViewById(R.id.folderStatus);
		fileList = (SyncFolderInfoRecyclerView) findViewById(R.id.fileList);

		photoFiles = new LinkedList<MediaFile>();
		videoFiles = new LinkedList<MediaFile>();
		unsupportedFiles = new LinkedList<MediaFile>();
		fileStates = new HashMap<MediaFile, String>();

		// read sync folder path
		folderPath = getIntent().getStringExtra("syncFolder");
		if (folderPath == null) {
			// no sync folder, close the screen
			finish();
		}

		findViewById(R.id.removeFolderButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDialog = AppUtils.showAlertDialog(SyncFolderInfoScreenActivity.this,
						"Remove Folder?", "Remove the following folder as a sync folder?\n\n" + folderPath,
						"Remove", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences settings = ShoeboxSyncService
										.getSyncPreferences(SyncFolderInfoScreenActivity.this);

								// remove from sync folder list
								String[] syncFoldersArray = AppUtils.getSyncFolders(settings);
								// Nothing saved yet means the default folders are in use.
								if (syncFoldersArray == null) {
									syncFoldersArray = AppUtils.getDefaultFolders();
								}
								List<String> syncFolders = new LinkedList<String>();
								// Matching is by exact string. Every copy of folderPath is
								// dropped.
								for (String syncFolder : syncFoldersArray) {
									if (!folderPath.equals(syncFolder)) {
										syncFolders.add(syncFolder);
									}
								}

								// write back sync folder list
								if (syncFolders.size() != syncFoldersArray.length) {
									AppUtils.saveSyncFolders(settings,
											syncFolders.toArray(new String[syncFolders.size()]));
								}

								// add to skip folders
								String[] skipFoldersArray = AppUtils.getSkipFolders(settings);
								// A missing skip list is treated as empty.
								if (skipFoldersArray == null) {
									skipFoldersArray = new String[] {};
								}

								List<String> skipFolders = new ArrayList<String>(Arrays.asList(skipFoldersArray));

								// Adds the folder at most once, so repeated removals leave no
								// duplicates.
								if (!skipFolders.contains(folderPath)) {
									skipFolders.add(folderPath);
									AppUtils.saveSkipFolders(settings,
											skipFolders.toArray(new String[skipFolders.size()]));
								}

								// exit
								finish();
							}
						}, "Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog.cancel();
							}
						});
				removeDialog.show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// The scan runs once per activity instance. Later resumes keep the first results.
		if (scanStarted) {
			return;
		}
		scanStarted = true;

		new Thread() {
			@Override
			public void run() {
				// These lists are filled on this thread and read only after runOnUiThread hands
				// off. The same list objects are then given to the adapter.
				photoFiles.clear();
				videoFiles.clear();
				unsupportedFiles.clear();
				fileStates.clear();

				ScanResult scanResult = FileSources.browserFor(SyncFolderInfoScreenActivity.this,
						folderPath);
				accessible = scanResult.exists();

				if (scanResult.exists()) {
					PhotoFilter photoFilter = new PhotoFilter();
					VideoEnumeration.VideoFilter videoFilter = new VideoEnumeration.VideoFilter();

					FileEnumeration folderEnumerator = new FileEnumeration(SyncFolderInfoScreenActivity.this,
							new String[] { folderPath }, new ScanFilter());

					while (folderEnumerator.hasMoreElements()) {
						MediaFile mediaFile = folderEnumerator.nextItem();
						if (mediaFile == null) {
							continue;
						}

						// Files are sorted by extension first. Image extensions go to photos and
						// video extensions to videos. Other non-directories count as unsupported,
						// and directories without a media extension are dropped.
						if (PhotoFilter.hasImageExtension(mediaFile)) {
							String state;

							// When the filter rejects a file, the nested checks only choose the
							// explanation shown as the row subtitle. They do not change which list
							// the file joins.
							if (photoFilter.accept(mediaFile)) {
								state = "Photo";
							} else {
								if (mediaFile.isDirectory()) {
									if (PhotoFilter.isPhotoCandidate(mediaFile)) {
										state = "Valid directory";
									} else {
										if (!mediaFile.isDirectory()) {
											state = "Invalid directory: not a directory";
										} else if (mediaFile.isHidden()) {
											state = "Invalid directory: hidden directory";
										} else if (PhotoFilter.isExcludedPath(mediaFile)) {
											state = "Invalid directory: skipped location";
										} else {
											state = "Invalid directory: unknown";
										}
									}
								} else if (mediaFile.isFile()) {
									if (PhotoFilter.isImageCandidate(mediaFile)) {
										state = "Valid photo";
									} else {
										if (!mediaFile.isFile()) {
											state = "Invalid photo: not a photo file";
										} else if (mediaFile.isHidden()) {
											state = "Invalid photo: hidden photo file";
										} else if (!PhotoFilter.hasImageExtension(mediaFile)) {
											state = "Invalid photo: photo file type not supported";
										} else {
											long size = mediaFile.getSize();
											// These limits only pick the label: 5120 bytes or
											// fewer is too small, and 20971520 bytes or more is
											// too large.
											if (size <= 5 * 1024) {
												state = "Invalid photo: photo file too small";
											} else if (size >= 20 * 1024 * 1024) {
												state = "Invalid photo: photo file too large";
											} else {
												state = "Invalid photo: unknown";
											}
										}
									}
								} else {
									state = "unknown";
								}
							}

							fileStates.put(mediaFile, state);
							photoFiles.add(mediaFile);
						} else if (VideoEnumeration.VideoFilter.hasVideoExtension(mediaFile)) {
							String state;

							if (videoFilter.accept(mediaFile)) {
								state = "Video";
							} else {
								if (mediaFile.isDirectory()) {
									if (VideoEnumeration.VideoFilter.isPhotoCandidate(mediaFile)) {
										state = "Valid directory";
									} else {
										if (!mediaFile.isDirectory()) {
											state = "Invalid directory: not a directory";
										} else if (mediaFile.isHidden()) {
											state = "Invalid directory: hidden directory";
										} else if (VideoEnumeration.VideoFilter.isExcludedPath(mediaFile)) {
											state = "Invalid directory: skipped location";
										} else {
											state = "Invalid directory: unknown";
										}
									}
								} else if (mediaFile.isFile()) {
									if (VideoEnumeration.VideoFilter.isVideoCandidate(mediaFile)) {
										state = "Valid video";
									} else {
										if (!mediaFile.isFile()) {
											state = "Invalid video: not a video file";
										} else if (mediaFile.isHidden()) {
											state = "Invalid video: hidden video file";
										} else if (!VideoEnumeration.VideoFilter.hasVideoExtension(mediaFile)) {
											state = "Invalid video: video type not supported";
										} else if (mediaFile.getSize() < 1024) {
											state = "Invalid video: video file too small";
										} else {
											state = "Invalid video: unknown";
										}
									}
								} else {
									state = "unknown";
								}
							}

							fileStates.put(mediaFile, state);
							videoFiles.add(mediaFile);
						} else {
							// this file is not video or photo
							if (!mediaFile.isDirectory()) {
								// it's not a directory but unknown filetype
								fileStates.put(mediaFile, "Unsupported");
								unsupportedFiles.add(mediaFile);
							}
						}
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingView.setVisibility(View.INVISIBLE);
						contentView.setVisibility(View.VISIBLE);
						folderNameView.setText(folderPath);

						if (!accessible) {
							statusView.setText("Permission error with scanning folder. Please try removing it "
									+ "then adding it again.");
							statusView.setTextColor(AppUtils.getColor(SyncFolderInfoScreenActivity.this,
									R.color.syncfolders_info_problem));
							statusView.setTypeface(null, Typeface.BOLD);
						} else {
							int photoFileCount = photoFiles.size();
							int videoFileCount = videoFiles.size();
							int unsupportedFileCount = unsupportedFiles.size();

							// Only a count of exactly 1 is singular, so zero reads "0 photos".
							String photoSuffix = photoFileCount == 1 ? " photo" : " photos";
							String videoSuffix = videoFileCount == 1 ? (" video") : " videos";

							StringBuilder info = new StringBuilder();

							info.append(photoFileCount);
							info.append(photoSuffix);

							// The video count appears only when isVideoBeta is true, and the
							// unsupported count only when it is above zero. Example: "3 photos\n1
							// video\n2 unsupported".
							if (AppUtils.isVideoBeta(SyncFolderInfoScreenActivity.this)) {
								info.append('\n');
								info.append(videoFileCount);
								info.append(videoSuffix);
							}

							if (unsupportedFileCount > 0) {
								info.append('\n');
								info.append(unsupportedFileCount);
								info.append(" unsupported");
							}

							statusView.setText(info.toString());
						}

						fileList.adapter = new SyncFolderInfoRecyclerView.EntryAdapter(SyncFolderInfoScreenActivity.this,
								photoFiles, videoFiles, unsupportedFiles, fileStates, new TaggedRunnable() {

									@Override
									public void run() {
										String path = (String) payload;

										Context context = SyncFolderInfoScreenActivity.this;

										Intent openVia = new Intent(Intent.ACTION_VIEW);

										MimeTypeMap mime = MimeTypeMap.getSingleton();
										String ext = MimeTypeMap.getFileExtensionFromUrl(path);
										String type = null;
										if (ext != null) {
											type = mime.getMimeTypeFromExtension(ext.toLowerCase());
										}

										if (type == null) {
											type = context.getContentResolver().getType(Uri.parse(path));
										}

										openVia.setDataAndType(Uri.parse(path), type != null ? type : "*/*");
										openVia.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

										try {
											startActivity(openVia);
										} catch (Exception e) {
											// When no activity can handle the intent, the failure
											// is logged with the type and path attached.
											AppUtils.setCrashKey("SyncFolderMimeTypeError", type);
											AppUtils.setCrashKey("SyncFolderMimeTypeErrorPath", path);
											AppUtils.logException(e);
										}
									}
								});
						fileList.setAdapter(fileList.adapter);

						// refresh the list shortly after it is shown
						fileList.postDelayed(new Runnable() {
							@Override
							public void run() {
								fileList.adapter.notifyDataSetChanged();
							}
						}, 390L);
					}
				});
			}
		}.start();
	}

	/**
	 * Accepts null and everything except hidden directories. Hidden files still pass, so they are
	 * listed with a "hidden" label.
	 */
	final class ScanFilter implements MediaFileFilter {
		@Override
		public final boolean accept(MediaFile mediaFile) {
			if (mediaFile == null) {
				return true;
			}
			return !mediaFile.isDirectory() || !mediaFile.isHidden();
		}
	}
}
