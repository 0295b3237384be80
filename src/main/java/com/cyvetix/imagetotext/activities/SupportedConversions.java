package com.cyvetix.imagetotext.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.cyvetix.imagetotext.R;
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

    private static final int[] LABELS = {
            R.string.doc_to_pdf, R.string.xls_to_pdf, R.string.ppt_to_pdf, R.string.writer_to_pdf,
            R.string.impress_to_pdf, R.string.calc_to_pdf, R.string.text_to_pdf, R.string.log_to_pdf,
            R.string.rtf_to_pdf, R.string.mth_to_pdf, R.string.mthml_to_pdf, R.string.pub_to_pdf,
            R.string.xps_to_pdf, R.string.bmp_to_pdf, R.string.jpg_to_pdf, R.string.gif_to_pdf,
            R.string.png_to_pdf, R.string.tiff_to_pdf
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supported_conversions);
        setTitle(R.string.supported_title);

        LinearLayout list = (LinearLayout) findViewById(R.id.supported_list);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < EXTENSIONS.length; i++) {
            View row = inflater.inflate(R.layout.supported_conversions_list_item, list, false);
            ((ImageView) row.findViewById(R.id.supported_icon)).setImageResource(FileUtils.getExtensionIconResByName(EXTENSIONS[i]));
            ((TextView) row.findViewById(R.id.supported_label)).setText(LABELS[i]);
            list.addView(row);
        }
    }
}
