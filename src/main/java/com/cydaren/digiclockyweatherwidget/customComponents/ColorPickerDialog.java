/*
 * Shows a dialog for picking a color. The inflated layout holds a picker view and two panels: the
 * old panel keeps the initial color and the new panel follows the picker. The constructor sets the
 * window pixel format and builds the view. The dialog then listens to the picker, copies each
 * change into the new panel and passes it on to an optional caller listener, while getColor reads
 * the picker directly.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.DigitClockKING.R;

public class ColorPickerDialog extends AlertDialog implements
        ColorPickerView.OnColorChangedListener {

    private ColorPickerView colorPicker;
    private ColorPanelView oldColorPanel;
    private ColorPanelView newColorPanel;

    /**
     * Optional; when it is null, a color change only updates the new panel.
     */
    private ColorPickerView.OnColorChangedListener colorChangedListener;

    public ColorPickerDialog(Context context, int initialColor) {
        this(context, initialColor, null);
        initWindow(initialColor);
    }

    public ColorPickerDialog(Context context, int initialColor, ColorPickerView.OnColorChangedListener listener) {
        super(context);

        this.colorChangedListener = listener;

        initWindow(initialColor);
    }

    private void initWindow(int initialColor) {
        getWindow().setFormat(PixelFormat.RGBA_8888);

        buildView(initialColor);
    }

    private void buildView(int initialColor) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_color_picker, null);
        setView(layout);
        setTitle("Pick a Color");

        LinearLayout colorPickerExtraLayoutLand = (LinearLayout) layout.findViewById(R.id.dialog_color_picker_extra_layout_landscape);
        // The landscape extra layout is present only in some layout variants, so finding it
        // chooses the padding and title branch below.
        boolean showExtra = (colorPickerExtraLayoutLand != null);
        colorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        oldColorPanel = (ColorPanelView) layout.findViewById(R.id.color_panel_old);
        newColorPanel = (ColorPanelView) layout.findViewById(R.id.color_panel_new);

        if (!showExtra) {
            LinearLayout oldColorParent = (LinearLayout) oldColorPanel.getParent();
            // Pads the old panel's row on both sides by the picker's drawing offset, rounded to
            // whole pixels.
            oldColorParent.setPadding(Math.round(colorPicker.getDrawingOffset()), 0,Math.round(colorPicker.getDrawingOffset()), 0);
        } else {
            colorPickerExtraLayoutLand.setPadding(0, 0,Math.round(colorPicker.getDrawingOffset()), 0);
            setTitle(null);
        }

        // Registered before setColor so that any change the picker reports while it takes the
        // initial color already reaches onColorChanged.
        colorPicker.setOnColorChangedListener(this);

        oldColorPanel.setColor(initialColor);
        colorPicker.setColor(initialColor, true);
    }

    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(color);
        }
    }

    public void setAlphaSliderVisible(boolean visible) {
        colorPicker.setAlphaSliderVisible(visible);
    }

    /**
     * Get the current color chosen by the dialog
     */
    public int getColor() {
        return colorPicker.getColor();
    }

}
