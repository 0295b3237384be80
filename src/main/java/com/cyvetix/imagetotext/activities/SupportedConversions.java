package com.cyvetix.imagetotext.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;

/**
 * Lists the supported conversions: the labels FileUtils.getConversionLabel gives for each input
 * extension, with that extension's icon.
 */
public class SupportedConversions extends AppCompatActivity {

    private static final String[] EXTENSIONS = {
            "doc", "xls", "ppt", "odt", "odp", "ods", "txt", "log", "rtf",
            "mht", "mhtml", "pub", "xps", "bmp", "jpg", "gif", "png", "tiff"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supported_conversions);
        setTitle(R.string.supported_title);

        LinearLayout list = findViewById(R.id.supported_list);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < EXTENSIONS.length; i++) {
            View row = inflater.inflate(R.layout.supported_conversions_list_item, list, false);
            ((ImageView) row.findViewById(R.id.supported_icon)).setImageResource(FileUtils.getExtensionIconResByName(EXTENSIONS[i]));
            ConversionTask task = new ConversionTask();
            task.setExtension(EXTENSIONS[i]);
            ((TextView) row.findViewById(R.id.supported_label)).setText(FileUtils.getConversionLabel(task, this));
            list.addView(row);
        }
    }
}
