/*
 * Walks external storage on a background thread, sorts what FileUtils finds by folder then name,
 * and hands the grouped list to a RecyclerView on the main thread. Folder headers and files are
 * FileEntry rows of one list, and the adapter decides per row which part of a shared layout to
 * show. A tap builds a ConversionTask for that file and leaves it as the only selected file in
 * PurchaseStore before the activity closes.
 */
package com.cyvetix.imagetotext.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileEntry;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the documents and images found under external storage, grouped under folder headers.
 * A tap on a file puts that one file into PurchaseStore's selected files and returns RESULT_OK
 * to MainActivity (request code 104).
 */
public class FileChooserListActivity extends AppCompatActivity {

    private RecyclerView fileList;
    private TextView emptyView;
    /**
     * Visible until the walk's result is shown.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        setTitle(R.string.chooser_title);

        fileList = findViewById(R.id.chooser_list);
        emptyView = findViewById(R.id.chooser_empty);
        progressBar = findViewById(R.id.chooser_progress);
        fileList.setLayoutManager(new LinearLayoutManager(this));

        // The storage walk can take long on a full device, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the finished list crosses to the main thread, since views may be touched
                // only there.
                final ArrayList<FileEntry> entries = findFiles();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFiles(entries);
                    }
                });
            }
        }).start();
    }

    /**
     * Finds the supported files, sorted by folder and name so that each folder gets one header,
     * and returns them with their folder headers. Empty or unreadable storage gives an empty list.
     */
    private ArrayList<FileEntry> findFiles() {
        ArrayList<FileEntry> files = FileUtils.findDocuments(Environment.getExternalStorageDirectory(),
                new ArrayList<FileEntry>());

        Collections.sort(files, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry first, FileEntry second) {
                // Folders compare case-sensitively and names case-insensitively: within one folder
                // "b.pdf" comes before "C.txt", while folder "/Docs" sorts before "/docs".
                int byDirectory = first.getDirectory().compareTo(second.getDirectory());
                return byDirectory != 0 ? byDirectory : first.getName().compareToIgnoreCase(second.getName());
            }
        });

        // buildGroupedFileList returns null for an empty list
        ArrayList<FileEntry> grouped = FileUtils.buildGroupedFileList(files);
        // An empty list keeps showFiles working, and it then shows the empty view instead of rows.
        return grouped != null ? grouped : new ArrayList<FileEntry>();
    }

    private void showFiles(ArrayList<FileEntry> entries) {
        // the walk may end after the user has left the screen
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is made per result; the adapter keeps this list as it is, without a copy,
        // so the list must not change afterwards.
        fileList.setAdapter(new FileListAdapter(entries));
    }

    private void onFileChosen(FileEntry entry) {
        File file = new File(entry.getDirectory(), entry.getName());
        String extension = entry.getExtension();

        // Filled like MainActivity's own file-info builders: one page, running, a fresh job id.
        ConversionTask task = new ConversionTask();
        task.setFilePath(file.getAbsolutePath());
        task.setFileName(file.getName());
        task.setExtension(extension);
        // MimeTypeMap expects lower-case extensions, so "PDF" is lowered to "pdf"; an unknown
        // extension leaves the MIME type null.
        task.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        task.setFileSize(String.valueOf(file.length()));
        task.setUri(Uri.fromFile(file).toString());
        task.setPageCount(1);
        task.setWorkState("RUNNING");
        task.setJobId(FileUtils.generateUuid());

        // The selection is replaced, not added to: the list getSelectedFiles returns is emptied
        // and given only this task. The result carries no intent data, so the choice travels only
        // through this list.
        ArrayList<ConversionTask> selectedFiles = PurchaseStore.getInstance(this).getSelectedFiles();
        selectedFiles.clear();
        selectedFiles.add(task);

        setResult(Activity.RESULT_OK);
        finish();
    }

    /** Folder headers and file rows share one row layout; each row shows one of its two parts. */
    private class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.RowHolder> {

        private final ArrayList<FileEntry> entries;

        FileListAdapter(ArrayList<FileEntry> entries) {
            this.entries = entries;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_chooser_list_item, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            // Final so the click listener below keeps this row's entry.
            final FileEntry entry = entries.get(position);

            // Rows are recycled, so every bind sets both parts' visibility; otherwise a row reused
            // from a file could still show its file part under a header.
            if (entry.isHeader()) {
                holder.header.setVisibility(View.VISIBLE);
                holder.fileRow.setVisibility(View.GONE);
                holder.header.setText(entry.getDirectory());
                // A header row drops any listener left on its hidden file part from an earlier
                // bind.
                holder.fileRow.setOnClickListener(null);
            } else {
                holder.header.setVisibility(View.GONE);
                holder.fileRow.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(FileUtils.getExtensionIconResByName(entry.getExtension()));
                holder.name.setText(entry.getName());
                holder.size.setText(entry.getSize());
                holder.date.setText(entry.getDate());
                holder.fileRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFileChosen(entry);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        /**
         * Finds the row's views once per inflated row, so binds need no lookups.
         */
        class RowHolder extends RecyclerView.ViewHolder {
            final TextView header;
            final View fileRow;
            final ImageView icon;
            final TextView name;
            final TextView size;
            final TextView date;

            RowHolder(View view) {
                super(view);
                header = view.findViewById(R.id.chooser_header);
                fileRow = view.findViewById(R.id.chooser_file_row);
                icon = view.findViewById(R.id.chooser_icon);
                name = view.findViewById(R.id.chooser_name);
                size = view.findViewById(R.id.chooser_size);
                date = view.findViewById(R.id.chooser_date);
            }
        }
    }
}
