/*
 * Stand-in for the outside colour-picker library's ColorPickerDialog, which no package registry
 * serves. It is a small working replacement written for this app, with only the members the app
 * calls: red, green and blue sliders with a preview of the colour they make, and two rows below
 * them that the app fills with swatch buttons.
 */
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends AlertDialog {

    private final SeekBar[] bars = new SeekBar[3];
    private final TextView preview;
    private final LinearLayout row1;
    private final LinearLayout row2;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        preview = new TextView(context);
        preview.setMinHeight(3 * pad);
        preview.setGravity(android.view.Gravity.CENTER);
        layout.addView(preview);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showColour();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        String[] labels = {"Red", "Green", "Blue"};
        for (int i = 0; i < 3; i++) {
            TextView label = new TextView(context);
            label.setText(labels[i]);
            layout.addView(label);
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(listener);
            layout.addView(bars[i]);
        }

        row1 = addRow(context, layout);
        row2 = addRow(context, layout);
        setView(layout);
        updateColour(initialColor);
    }

    private static LinearLayout addRow(Context context, LinearLayout parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(row);
        parent.addView(scroller);
        return row;
    }

    private void showColour() {
        int colour = getColor();
        preview.setBackgroundColor(colour);
        preview.setTextColor(Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114 > 128000
                ? Color.BLACK : Color.WHITE);
        preview.setText(String.format("#%06X", colour & 0xFFFFFF));
    }

    /**
     * The picker has no alpha slider: every colour it gives is opaque, whatever is asked here.
     */
    public void setAlphaSliderVisible(boolean visible) {
    }

    /**
     * The opaque colour that the sliders make.
     */
    public int getColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    /**
     * Moves the sliders and the preview to the given colour.
     */
    public void updateColour(int colour) {
        bars[0].setProgress(Color.red(colour));
        bars[1].setProgress(Color.green(colour));
        bars[2].setProgress(Color.blue(colour));
        showColour();
    }

    public LinearLayout getRow1() {
        return row1;
    }

    public LinearLayout getRow2() {
        return row2;
    }
}
