package com.cyvetix.imagetotext.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.imagetotext.R;

/**
 * View holder of one row of the main conversion list (R.layout.conversion_list_item). The adapter
 * binds it onto its task, so the progress receivers can reach the row through the task.
 */
public class ConfigFlags extends RecyclerView.ViewHolder {

	public ProgressBar progressBar;
	public TextView progressText;
	public TextView nameText;
	public TextView statusText;
	public ImageView icon;

	// the task this row shows now, so a recycled row can be unbound from the old one
	ConversionTask task;

	public ConfigFlags(View itemView) {
		super(itemView);
		icon = itemView.findViewById(R.id.conversion_icon);
		nameText = itemView.findViewById(R.id.conversion_name);
		statusText = itemView.findViewById(R.id.conversion_status);
		progressBar = itemView.findViewById(R.id.conversion_progress);
		progressText = itemView.findViewById(R.id.conversion_progress_text);
	}
}
