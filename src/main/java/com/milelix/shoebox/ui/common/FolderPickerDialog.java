/*
 * Builds a modal folder chooser that starts from a fixed list of top-level directories and lets
 * the user move into and back out of readable, non-hidden subdirectories. A nested BaseAdapter
 * holds the File array being shown plus the tapped row index; tapping a row only marks it, and the
 * three buttons act on that mark. The neutral button opens the marked folder, the negative button
 * steps back toward the top-level list and then dismisses, and the positive button passes the
 * marked folder's absolute path to the abstract onFolderChosen. currentDir and atTopLevel record
 * where the listing is, so each back step knows what to show next.
 */
package com.milelix.shoebox.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * A modal dialog which allows the user to select a folder.
 */
public abstract class FolderPickerDialog extends CustomAlertDialogBuilder {

    /**
     * Set by showDialog; while it is null, dismissDialog does nothing.
     */
    private AlertDialog dialog;

    /**
     * Folder whose subdirectories are listed now; null while the top-level list is shown.
     */
    private File currentDir;
    /**
     * Initial directory list, restored when backing out of one of these directories.
     */
    private File[] topFiles;

    /**
     * True only while topFiles is listed; the negative button dismisses in that state.
     */
    private boolean atTopLevel;

    public FolderPickerDialog(final Context context, String title, File[] files) {
        super(context);

        setTitle(title);
        canceledOnTouchOutside = Boolean.TRUE;

        // initialize the internal list of files
        topFiles = files;
        atTopLevel = true;

        final FolderListAdapter adapter = new FolderListAdapter(files);
        final CustomListView listView = new CustomListView(context);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.list_selector);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping only records the row; redrawing all rows lets getView repaint both the
                // old and the new highlight.
                adapter.selectedIndex = position;
                listView.invalidateViews();
            }
        });

        super.putPositiveButton(R.string.select_folder_dialog_accept, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // getSelectedFile is null until a row is tapped after the latest setFiles, so the
                // positive button then shows an alert instead of closing.
                File selectedFile = adapter.getSelectedFile();
                if (selectedFile != null) {
                    dismissDialog();
                    onFolderChosen(selectedFile.getAbsolutePath());
                } else {
                    String title = AppUtils.getStringRes(context, R.string.select_folder_dialog_accept);
                    String msg = context.getResources().getString(R.string.select_folder_add_null_directory);
                    AppUtils.showAlertDialog(context, title, msg).show();
                }
            }
        });

        super.putNeutralButton(R.string.select_folder_dialog_neutral, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                File selectedFile = adapter.getSelectedFile();
                // A null selection or a failed listing gives null, shown as a cannot-open alert; a
                // folder with no accepted subdirectories gives an empty array, shown as its own
                // alert; in both cases the listing stays as it was.
                File[] files = adapter.listSubdirectories(selectedFile);
                if (files == null) {
                    String title = AppUtils.getStringRes(context, R.string.select_folder_dialog_neutral);
                    String msg = context.getResources().getString(R.string.select_folder_open_null_directory);
                    AppUtils.showAlertDialog(context, title, msg).show();
                    return;
                }
                if (files.length == 0) {
                    String title = AppUtils.getStringRes(context, R.string.select_folder_dialog_neutral);
                    String msg = context.getResources().getString(R.string.select_folder_open_empty_directory);
                    AppUtils.showAlertDialog(context, title, msg).show();
                    return;
                }
                // setFiles clears the selection, so the user must tap again in the new listing
                // before accepting or opening.
                adapter.setFiles(files);
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                listView.invalidateViews();
                currentDir = selectedFile;
                atTopLevel = false;
            }
        });

        super.putNegativeButton(R.string.select_folder_dialog_decline, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // back button handler
                File parent = (currentDir != null && !Arrays.asList(topFiles).contains(currentDir)
                        ? currentDir.getParentFile() : null);
                // With topFiles {/data/A}: opening A and then B sets currentDir to /data/A/B. Back
                // lists /data/A. A second back finds currentDir in topFiles (File.equals compares
                // paths), so parent is null with atTopLevel false and topFiles returns. A third
                // back sees currentDir null and atTopLevel true and dismisses.
                if (parent == null && atTopLevel) {
                    dismissDialog(); // just dismiss if at the root directory
                } else {
                    // Reached when one of topFiles or a directory with no parent is being shown;
                    // the list returns to topFiles.
                    if (parent == null) { // display the top level directory listing
                        adapter.setFiles(topFiles);
                        adapter.notifyDataSetChanged();
                        listView.invalidateViews();
                        currentDir = null;
                        atTopLevel = true;
                    } else {
                        // This lists the real parent on disk, which lies within one of topFiles. A
                        // null result leaves an empty list, because getCount treats null as zero
                        // rows.
                        File[] files = adapter.listSubdirectories(parent);
                        adapter.setFiles(files);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        listView.invalidateViews();
                        currentDir = parent;
                    }
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listView);
        // The list view is the whole dialog body; the buttons come from the builder.
        setView(layout);
    }

    /**
     * Displays this dialog on top of the current activity.
     */
    public final void showDialog() {
        // Only the first call creates and shows the AlertDialog; once dialog is set, later calls
        // do nothing, even after a dismissal.
        if (dialog == null) {
            dialog = super.show();
        }
    }

    /**
     * Dismisses this dialog.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Receives the marked folder's absolute path after the positive button has called
     * dismissDialog.
     */
    public abstract void onFolderChosen(String location);

    /**
     * Adapter over the File array being shown that also serves as the FileFilter for listing
     * subdirectories, so one object decides both which entries are listed and which one is
     * selected.
     */
    final class FolderListAdapter extends BaseAdapter implements FileFilter {

        private File[] files;

        /**
         * Row index of the marked folder, or -1 for none; package-visible so the list click
         * handler can set it.
         */
        int selectedIndex;

        public FolderListAdapter(File[] files) {
            setFiles(files);
            this.selectedIndex = -1;
        }

        public final void setFiles(File[] files) {
            this.files = files;
            this.selectedIndex = -1;
        }

        public final File getSelectedFile() {
            return getFile(this.selectedIndex);
        }

        /**
         * Passes this adapter as the filter, keeping only entries that accept allows;
         * File.listFiles returns null when parent cannot be listed, for example when it is not a
         * directory or an I/O error occurs.
         */
        public final File[] listSubdirectories(File parent) {
            return (parent != null ? parent.listFiles(this) : null);
        }

        @Override
        public final boolean accept(File pathname) {
            return pathname.isDirectory() && pathname.canRead() && !pathname.isHidden();
        }

        @Override
        public final int getCount() {
            return (files != null ? files.length : 0);
        }

        @Override
        public final Object getItem(int position) {
            return (files != null && position >= 0 && position < files.length ? files[position] : null);
        }

        @Override
        public final long getItemId(int position) {
            // IDs come from the absolute path's hash, so equal paths share an ID; out-of-range
            // positions give -1.
            Object item = getItem(position);
            return (item instanceof File ? ((File) item).getAbsolutePath().hashCode() : -1);
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {

            CustomTextView text;

            final Context context = parent.getContext();
            // Only a new view gets its padding and text size; a recycled view already has them and
            // needs only its text replaced.
            if (view == null) {
                int padding = AppUtils.getDimensionPx(context, R.dimen.syncfolders_item_padding);
                int fontSize = AppUtils.getDimensionPx(context, R.dimen.syncfolders_item_text_size);
                text = new CustomTextView(context);
                text.setText(getPathAt(position));
                text.setPadding(padding, padding, padding, padding);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            } else {
                text = (CustomTextView) view;
                text.setText(getPathAt(position));
            }

            // The background is set on every call because a recycled view may still carry the
            // highlight of another row.
            if (position == selectedIndex) {
                int selectedColor = AppUtils.getColor(context, R.color.button_green_background);
                text.setBackgroundColor(selectedColor);
            } else {
                AppUtils.setBackgroundCompat(text, null);
            }

            return text;
        }

        private File getFile(int position) {
            // Negative or out-of-range positions, including the -1 no-selection index, return null
            // instead of throwing.
            return (files != null && position >= 0 && position < files.length ? files[position] : null);
        }

        private String getPathAt(int index) {
            File file = getFile(index);
            return (file != null ? file.getAbsolutePath() : null);
        }

    }

}
