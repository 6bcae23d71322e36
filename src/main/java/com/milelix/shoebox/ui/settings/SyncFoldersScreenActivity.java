package com.milelix.shoebox.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.FileSources;
import com.milelix.shoebox.net.PermissionHelper;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.CustomListView;
import com.milelix.shoebox.ui.common.CustomTextView;
import com.milelix.shoebox.ui.common.FolderPickerDialog;
import com.milelix.shoebox.ui.common.TouchFeedback;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Screen to change the list of folders that are synced.
 */
public class SyncFoldersScreenActivity extends ShoeboxBaseActivity {
    /**
     * Lets onResume tell the first resume, right after onCreate, from later ones.
     */
    private boolean resumed; // true if this activity has been resumed at least once
    private CustomListView folderList;
    private FolderListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_syncfolders);

        sendAnalyticsView(getResources().getString(R.string.activity_title_sync_folders));

        SharedPreferences preferences = ShoeboxSyncService.getSyncPreferences(this);
        this.adapter = new FolderListAdapter(preferences);

        CustomListView folderList = (CustomListView) findViewById(R.id.folderList);
        this.folderList = folderList;
        folderList.setAdapter(this.adapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Switch to another activity
                String folder = adapter.folders.get(position);
                Intent intent = new Intent(view.getContext(), SyncFolderInfoScreenActivity.class);
                intent.putExtra("syncFolder", folder);
                startActivityWithSlideLeftAnimation(intent);
            }
        });

        // Make the button have color feedback when clicked
        Button addFolderButton = (Button) findViewById(R.id.addFolderButton);
        TouchFeedback.setOnClickWithFeedback(addFolderButton, R.color.touch_feedback_light, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // On Lollipop and later, the system tree picker is used, and its content URI
                // string is stored as the folder. Older versions store a plain file path from the
                // dialog.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 181);
                } else {
                    File[] initialFolders = new File[] {
                            new File("/"),
                            Environment.getRootDirectory(),
                            Environment.getExternalStorageDirectory()
                    };
                    new FolderPickerDialog(SyncFoldersScreenActivity.this, "Add Sync Folder", initialFolders) {
                        @Override
                        public final void onFolderChosen(String path) {
                            addFolder(path);
                        }

                    }.showDialog();
                }
            }
        });

        // Also for the reset folder button
        Button resetFolderButton = (Button) findViewById(R.id.resetFolderButton);
        TouchFeedback.setOnClickWithFeedback(resetFolderButton, R.color.touch_feedback_light, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Clear out and add the default folders
                adapter.folders.clear();
                adapter.pendingFolders.clear();
                String[] defaultFolders = AppUtils.getDefaultFolders();
                for (String defaultFolder : defaultFolders) {
                    adapter.folders.add(defaultFolder);
                }
                AppUtils.saveSyncFolders(adapter.preferences, defaultFolders);
                AppUtils.saveSkipFolders(adapter.preferences, null);
                adapter.notifyDataSetChanged();
                folderList.invalidate();
            }
        });

        // Check runtime permissions
        if (!PermissionHelper.hasStoragePermissions(this)) {
            // Posting defers the permission request or settings dialog until onCreate has
            // returned.
            folderList.post(new Runnable() {
                @Override
                public final void run() {
                    if (PermissionHelper.shouldShowPermissionRationale(SyncFoldersScreenActivity.this)) {
                        PermissionHelper.requestStoragePermissions(SyncFoldersScreenActivity.this, 179);
                    } else {
                        PermissionHelper.showOpenSettingsDialog(SyncFoldersScreenActivity.this);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the folders on every resume after the first one
        if (!this.resumed) {
            this.resumed = true;

        } else {
            this.adapter.reload(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 179:
                boolean permissionDenied = false;
                // Any single denial counts as denied. An empty result, with no permissions
                // reported, counts as granted and triggers a reload. 179 matches the code passed
                // to requestStoragePermissions.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionDenied = true;
                        break;
                    }
                }

                if (!permissionDenied) {
                    this.adapter.reload(true);
                } else {
                    // Show reason why permission is needed
                    this.folderList.post(new Runnable() {
                        @Override
                        public final void run() {
                            PermissionHelper.showPermissionRequiredDialog(SyncFoldersScreenActivity.this);
                        }
                    });
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns no URI, so data is read only on RESULT_OK. 181 matches the
        // request code passed to startActivityForResult.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 181:
                    Uri uri = data.getData();
                    // Persist permissions if possible
                    try {
                        grantUriPermission("com.milelix.shoebox", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ex) {
                        AppUtils.setCrashKey("SyncFolderGrantIssue", uri.toString());
                        AppUtils.logException(ex);
                    }
                    try {
                        // The persistable grant keeps read access to the picked tree after the app
                        // restarts. Each grant failure is only logged, and the folder is still
                        // added.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ex) {
                        AppUtils.setCrashKey("SyncFolderPersistIssue", uri.toString());
                        AppUtils.logException(ex);
                    }
                    addFolder(uri.toString());
                    break;
            }
        }
    }

    final void addFolder(String path) {
        this.adapter.addFolder(path);
        this.adapter.notifyDataSetChanged();
        this.folderList.invalidateViews();
        // Scrolls to the newly appended last row.
        this.folderList.setSelection(this.adapter.getCount() - 1);
    }

    /**
     * Lists the sync folders and keeps track of the skipped folders and
     * of the folders that cannot be read.
     */
    final class FolderListAdapter extends BaseAdapter {
        SharedPreferences preferences;
        LinkedList<String> folders;
        LinkedList<String> pendingFolders;
        private HashSet<String> problemFolders;

        public FolderListAdapter(SharedPreferences preferences) {
            this.preferences = preferences;
            this.folders = new LinkedList<>();
            this.pendingFolders = new LinkedList<>();
            this.problemFolders = new HashSet<>();
            this.reload(false);
        }

        /**
         * The constructor passes false because the adapter is not yet attached to the list.
         */
        final void reload(boolean refreshListView) {
            this.folders.clear();
            this.pendingFolders.clear();
            this.problemFolders.clear();

            String[] syncFolders = AppUtils.getSyncFolders(this.preferences);
            String[] skipFolders = AppUtils.getSkipFolders(this.preferences);
            // Null means nothing was saved yet, so the defaults are used. An empty saved array
            // stays empty.
            if (syncFolders == null) syncFolders = AppUtils.getDefaultFolders();

            int numFolders = syncFolders != null ? syncFolders.length : 0;
            for (int i = 0; i < numFolders; i++) {
                this.folders.add(syncFolders[i]);
            }
            numFolders = skipFolders != null ? skipFolders.length : 0;
            for (int i = 0; i < numFolders; i++) {
                this.pendingFolders.add(skipFolders[i]);
            }

            // Mark folders that have some read problems
            refreshProblemFolders();

            if (refreshListView) this.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return this.folders.size();
        }

        @Override
        public final Object getItem(int index) {
            return this.folders.get(index);
        }

        /**
         * The id is the path's hash code, so equal paths get equal ids.
         */
        @Override
        public final long getItemId(int index) {
            Object obj = this.getItem(index);
            Integer id = obj != null ? Integer.valueOf(obj.hashCode()) : null;
            return id.intValue();
        }

        @Override
        public final View getView(final int index, View view, ViewGroup viewGroup) {
            String folder = this.folders.get(index);
            // If view is null, then create it. Otherwise, just set values.
            CustomTextView textView;
            if (view == null) {
                final Context context = viewGroup.getContext();
                int padding = AppUtils.getDimensionPx(context, R.dimen.syncfolders_item_padding);
                int textSize = AppUtils.getDimensionPx(context, R.dimen.syncfolders_item_text_size);

                textView = new CustomTextView(context);
                textView.setText(this.folders.get(index));
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            } else {
                textView = (CustomTextView) view;
                textView.setText(this.folders.get(index));
            }

            boolean problemFolder = this.problemFolders.contains(folder);
            int colorId = problemFolder ? R.color.syncfolders_entry_problem : R.color.syncfolders_entry;
            textView.setTextColor(AppUtils.getColor(viewGroup.getContext(), colorId));
            textView.setTypeface(null, problemFolder ? Typeface.BOLD : Typeface.NORMAL);

            return textView;
        }

        /**
         * The path is appended even if already listed. It is saved first, then dropped from the
         * skip list, then the problem set is recomputed so the new row gets its color.
         */
        public final void addFolder(String path) {
            this.folders.add(path);
            this.saveFolders(this.preferences);
            this.removePending(this.preferences, path);
            this.refreshProblemFolders();
        }

        private void saveFolders(SharedPreferences preferences) {
            String[] folders = new String[this.folders.size()];
            for (int i = 0, c = this.folders.size(); i < c; i++) {
                folders[i] = this.folders.get(i);
            }

            AppUtils.saveSyncFolders(preferences, folders);
        }

        /**
         * The skip list is written only when the path was in it. Only the first matching entry is
         * removed.
         */
        private void removePending(SharedPreferences preferences, String path) {
            if (path == null) return;

            // Remove the folder from the pending folders
            boolean changed = false;
            if (this.pendingFolders.contains(path)) {
                this.pendingFolders.remove(path);
                changed = true;
            }

            // Only update the items if they have changed
            if (changed) {
                String[] folders = new String[this.pendingFolders.size()];
                for (int i = 0, c = this.pendingFolders.size(); i < c; i++) {
                    folders[i] = this.pendingFolders.get(i);
                }
                AppUtils.saveSkipFolders(preferences, folders);
            }
        }

        /**
         * Every folder whose source reports it unreadable goes into the set, and getView draws it
         * bold in the problem color.
         */
        private void refreshProblemFolders() {
            this.problemFolders.clear();
            for (String folder : this.folders) {
                if (FileSources.browserFor(SyncFoldersScreenActivity.this, folder).exists()) continue;
                this.problemFolders.add(folder);
            }
        }
    }
}
