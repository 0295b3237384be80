package com.cyvetix.imagetotext.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.activities.MainActivity;

import java.util.ArrayList;

/**
 * The main screen's list of conversions: name, status text, icon and, while uploading or
 * downloading, the progress. A tap opens the activity's context menu for that entry.
 */
public class ConversionAdapter extends RecyclerView.Adapter<ConfigFlags> {

	private final Context context;
	private final ArrayList<ConversionTask> conversions;
	private final MainActivity activity;

	public ConversionAdapter(Context context, ArrayList<ConversionTask> conversions,
			MainActivity activity) {
		this.context = context;
		this.conversions = conversions;
		this.activity = activity;
	}

	@Override
	public ConfigFlags onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.conversion_list_item, parent, false);
		return new ConfigFlags(view);
	}

	@Override
	public void onBindViewHolder(final ConfigFlags holder, int position) {
		final ConversionTask task = conversions.get(position);

		// a recycled row stops being the holder of the task it showed before
		if (holder.task != null && holder.task != task
				&& holder.task.getConfigFlags() == holder) {
			holder.task.setConfigFlags(null);
		}
		holder.task = task;
		task.setConfigFlags(holder);

		holder.nameText.setText(task.getFileName());
		holder.statusText.setText(FileUtils.getStatusText(task.getStatus(), context));
		holder.icon.setImageResource(FileUtils.getConversionIconRes(task, context));

		// status 1 uploading, 3 downloading
		int visibility = task.getStatus() == 1 || task.getStatus() == 3 ? View.VISIBLE : View.GONE;
		holder.progressBar.setVisibility(visibility);
		holder.progressText.setVisibility(visibility);
		holder.progressBar.setProgress(task.getUploadProgress());
		holder.progressText.setText(task.getUploadProgress() + "%");

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) {
					activity.showContextMenu(conversions.get(pos), pos);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return conversions == null ? 0 : conversions.size();
	}
}
