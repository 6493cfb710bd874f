/*
 * Static UI helpers that give feedback: a modal error dialog built from the dialog_text_view
 * layout, a short toast, and an empty-state panel inside the calling activity's layout. Although
 * the class extends AppCompatActivity, each method is static and works only on the context or
 * activity passed in.
 */
package com.lorrano.terminus.Classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorrano.terminus.R;

public class DialogManager extends AppCompatActivity {

    public static void throwUserError(Context context, String legend) {
        // The layout must supply a title, a legend and two buttons; the negative button is hidden,
        // so the OK button is the only way out.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_text_view);
        TextView text_view_title = dialog.findViewById(R.id.text_view_title);
        TextView text_view_legend = dialog.findViewById(R.id.text_view_legend);
        Button button_negative = dialog.findViewById(R.id.button_negative);
        Button button_positive = dialog.findViewById(R.id.button_positive);
        text_view_title.setText(context.getResources().getString(R.string.dialog_error));
        text_view_legend.setText(legend);
        button_negative.setVisibility(View.GONE);
        button_positive.setText(context.getResources().getString(R.string.dialog_ok));
        button_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Back presses and taps outside don't dismiss the dialog, so the user must press OK.
        dialog.setCancelable(false);
        dialog.show();

    }

    public static void throwToast(Activity context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void throwLayoutEmptyData(Activity activity, int drawable, int legendId) {
        // The activity's current layout must include layout_empty_data; otherwise findViewById
        // returns null and the next line throws.
        RelativeLayout layout_empty_data = activity.findViewById(R.id.layout_empty_data);
        ImageView image_view = layout_empty_data.findViewById(R.id.image_view);
        TextView text_view_legend = layout_empty_data.findViewById(R.id.text_view_legend);
        layout_empty_data.setVisibility(View.VISIBLE);
        // 0 means no image, so the ImageView is hidden instead of loading resource 0.
        if (drawable != 0) {
            image_view.setVisibility(View.VISIBLE);
            image_view.setImageDrawable(ContextCompat.getDrawable(activity, drawable));
        } else {
            image_view.setVisibility(View.GONE);
        }
        text_view_legend.setVisibility(View.VISIBLE);
        // legendId is a string resource id, resolved here to text.
        text_view_legend.setText(activity.getResources().getString(legendId));
    }

}
