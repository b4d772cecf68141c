package com.cydaren.digiclockyweatherwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reading and using what the screens show. */
class Ui {
    /** The picture the view shows. */
    static Bitmap image(ImageView view) {
        // The cast assumes a BitmapDrawable; any other drawable, such as a colour or vector one,
        // throws ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** How many pixels of the image are exactly this colour. */
    static int pixels(ImageView view, int color) {
        return pixels(image(view), color);
    }

    /**
     * Counts exact ARGB matches, alpha included, so a blended edge pixel of a near colour is not
     * counted; 0 when nothing matches.
     */
    static int pixels(Bitmap image, int color) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getPixel(x, y) == color) count++;
            }
        }
        return count;
    }

    /** The box {left, top, right, bottom} that the pixels of this colour take; there must be some. */
    static int[] box(ImageView view, int color) {
        Bitmap image = image(view);
        // Minima start at MAX_VALUE and maxima at -1, so the first match sets all four; right
        // stays -1 only if nothing matched.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getPixel(x, y) != color) continue;
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        if (box[2] < 0) throw new AssertionError("no pixel of colour " + Integer.toHexString(color));
        // All four bounds are inclusive pixel positions.
        return box;
    }

    /** The texts of the group's TextView children, in order. */
    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    /** The rows of a picker dialog: the views that hold a RadioButton, in order. */
    static List<ViewGroup> rows(View view) {
        List<ViewGroup> rows = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof RadioButton) rows.add(group);
                else rows.addAll(rows(group.getChildAt(i)));
            }
        }
        return rows;
    }

    /**
     * Only the first RadioButton child decides; a row without one counts as unchecked.
     */
    static boolean checked(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof RadioButton) return ((RadioButton) row.getChildAt(i)).isChecked();
        }
        return false;
    }

    /** The colour the view shows at its centre. */
    static int colorAtCentre(View view) {
        // The view must be laid out first: a zero width or height makes createBitmap throw.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        return image.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * Only direct TextView children are searched, and only the first exact match is clicked; the
     * failure lists the texts that were there.
     */
    static void clickText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(group));
    }
}
