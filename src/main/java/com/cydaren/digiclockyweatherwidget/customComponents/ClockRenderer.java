/*
 * Builds a digital-clock face into one shared bitmap. It draws the chosen skin first, then the
 * time, date, temperature and weather icon, each painted into its own reusable bitmap and placed
 * by one of four layouts. init must run first, because it sets the preferences handle and the
 * cellSize and rowHeight units that every draw method sizes from. composeClockFace drives the
 * rest: it draws the time before the date, because the date's width comes from timeBounds, then
 * reads each piece's bounds to place it. All state is static, so bitmaps are made once and then
 * erased and redrawn; with the transparent background the face is also cropped to a horizontal
 * strip.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.DigitClockKING.R;

import java.util.Calendar;
import java.util.Date;

public class ClockRenderer {
    public static float displayDensity;
    public static int minScreenSide;
    public static int maxScreenSide;
    /**
     * Base unit for every piece: the screen's short side divided by the density scale, e.g. 1080 /
     * 3.0 = 360; the time and date bitmaps are this wide and the temperature bitmap a third of it.
     */
    public static int cellSize;
    /**
     * Height of every text bitmap, 3/10 of cellSize in integer arithmetic, e.g. 360 * 3 / 10 =
     * 108.
     */
    public static int rowHeight;
    /**
     * Each bounds rect is rebuilt by its draw method on every call and marks the inked part of
     * that piece's bitmap; composeClockFace takes its widths and heights for layout and uses it as
     * the source rect when copying. It is zero-sized when its piece is turned off.
     */
    public static Rect timeBounds;
    public static Rect dateBounds;
    public static Rect temperatureBounds;
    public static Rect iconBounds;
    public static SharedPreferences prefs;
    /**
     * Reassigned by the draw methods each time they store a default font.
     */
    public static SharedPreferences.Editor prefsEditor;

    /**
     * Piece bitmaps are created on first use and then erased and redrawn in place, so their size
     * is fixed by the cellSize and rowHeight in force at that first call.
     */
    public static Bitmap timeBitmap;
    public static Bitmap dateBitmap;
    public static Bitmap temperatureBitmap;
    public static Bitmap iconBitmap;
    public static Bitmap backgroundBitmap;
    /**
     * Filled only by composeClockFace when the transparent background is selected; otherwise it
     * keeps whatever it last held.
     */
    public static Bitmap transparentBackgroundBitmap;
    public static Bitmap skinBitmap;

    public static int displayMode = 1;

    /**
     * Must run before any other method here, since they all read prefs and size their output from
     * cellSize and rowHeight.
     */
    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayDensity = computeDensityScale(metrics);

        minScreenSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        maxScreenSide = Math.max(metrics.widthPixels, metrics.heightPixels);

        // Math.min of the two sides is minScreenSide itself; dividing by the enlarged tablet scale
        // makes the cell smaller on big screens.
        cellSize = (int) (Math.min(minScreenSide, maxScreenSide) / displayDensity);
        rowHeight = cellSize * 3 / 10;
        prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Raises the system density on large screens; the diagonal in inches is the pixel diagonal
     * over densityDpi. For 1200x1920 at 240 dpi that is sqrt(5126400) / 240 ≈ 9.43, which is over
     * 9, so density is doubled; 6 to 9 inches gets 1.5 times, and 1080x1920 at 480 dpi (≈4.59)
     * keeps plain density.
     */
    public static float computeDensityScale(DisplayMetrics metrics){
        float scaleFactor;
        int x = metrics.widthPixels * metrics.widthPixels;
        int y = metrics.heightPixels * metrics.heightPixels;
        double diag = Math.sqrt(x + y);
        diag = diag / metrics.densityDpi;
        scaleFactor = metrics.density;
        if (diag > 9.0) {
            // Tablet
            scaleFactor *= 2.0f;
        }
        else if (diag > 6.0) {
            // 7" tablet
            scaleFactor *= 1.5;
        }
        return scaleFactor;
    }

    /**
     * Returns the cropped strip when the stored background number equals the transparent
     * background's number from resources, and the full face otherwise; both are filled only by
     * composeClockFace, so call that first.
     */
    public static Bitmap getBackgroundBitmap(Context context) {
        boolean isTransparent =
                prefs.getInt("CurrentBackground", 1) == Integer.parseInt(context.getString(R.string.transparent_background_order_num));
        return (isTransparent) ? (transparentBackgroundBitmap) : (backgroundBitmap);
    }

    /**
     * Synchronized so that two calls never interleave their writes to the shared static bitmaps
     * and bounds.
     */
    public static synchronized void composeClockFace(Context context) {
        int selectedDrawableNum = prefs.getInt("CurrentBackground", 1);
        // The skin drawable is found by name: "skin" followed by the stored background number,
        // e.g. skin3 for background 3.
        int resId = context.getResources().getIdentifier("skin" + selectedDrawableNum,
                "drawable", context.getPackageName());

        // The first decode is copied into a mutable ARGB_8888 bitmap so it can be drawn on. After
        // that the skin bitmap keeps its first size, and each new skin is painted at 0,0 onto it
        // after it is erased.
        if (skinBitmap == null) {
            Bitmap immutableBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            skinBitmap = immutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            skinBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
            Canvas skinCanvas = new Canvas(skinBitmap);
            skinCanvas.drawBitmap(BitmapFactory.decodeResource(context.getResources(), resId),
                    0, 0, null);
        }
        // The face bitmap is sized once from the skin. It is erased before every redraw so that
        // pieces from the previous call do not remain.
        if (backgroundBitmap == null) {
            backgroundBitmap = Bitmap.createBitmap(skinBitmap.getWidth(), skinBitmap.getHeight(), skinBitmap.getConfig());
        }
        backgroundBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));

        Canvas canvas = new Canvas(backgroundBitmap);
        if (skinBitmap != null) {
            canvas.drawBitmap(skinBitmap, 0, 0, null);
        }
        int layout = prefs.getInt("SelectedLayout", 1);
        boolean isWeatherEnabled = prefs.getBoolean("IsWeatherEnabled", true);

        // With weather beside the clock (layouts 3 and 4) the time gets two thirds of the cell,
        // e.g. 360 * 2 / 3 = 240, which leaves room for the weather column.
        int clockWidth = cellSize;
        if ((layout == 3 || layout == 4) && isWeatherEnabled) {
            clockWidth = cellSize * 2 / 3;
        }

        // Order matters: drawDate sizes its text from timeBounds, which drawTime has just set.
        // Temperature and icon are sized from the full cellSize whatever clockWidth is.
        drawTime(context, layout, clockWidth);
        drawDate(context, layout, timeBounds.width());
        drawTemperature(context, layout, cellSize);
        drawWeatherIcon(context, layout, cellSize);

        //calculate coordinates
        int timeBitmapWidth = 0;
        int dateBitmapWidth = 0;
        int tempBitmapWidth = 0;
        int iconBitmapWidth = 0;

        int timeBitmapHeight = 0;
        int dateBitmapHeight = 0;
        int tempBitmapHeight = 0;
        int iconBitmapHeight = 0;

        // A piece whose bitmap was never created counts as zero size. A disabled piece whose
        // bitmap exists from an earlier call still reads its bounds, which its draw method has
        // just reset to zero.
        if (timeBitmap != null) {
            timeBitmapWidth = timeBounds.width();
            timeBitmapHeight = timeBounds.height();
        }

        if (dateBitmap != null) {
            dateBitmapWidth = dateBounds.width();
            dateBitmapHeight = dateBounds.height();
        }

        if (temperatureBitmap != null) {
            tempBitmapWidth = temperatureBounds.width();
            tempBitmapHeight = temperatureBounds.height();
        }

        if (iconBitmap != null) {
            iconBitmapWidth = iconBounds.width();
            iconBitmapHeight = iconBounds.height();
        }

        boolean isDateEnabled = prefs.getBoolean("IsDateEnabled", true);
        int selectedBackground = prefs.getInt("CurrentBackground", 1);
        int transparentBackground = Integer.parseInt(context.getString(R.string.transparent_background_order_num));
        boolean isTransparent = selectedBackground == transparentBackground;
        int min = -1, max =-1;

        /* calc as max Width and Height */
        int fullWidth = 0, fullHeight = 0;
        int timeX = 0, timeY = 0;
        int temperatureX = 0, temperatureY = 0;
        int dateX = 0, dateY = 0;
        int iconX = 0, iconY = 0;

        // With neither date nor weather, the face is the time alone.
        if (!isDateEnabled && !isWeatherEnabled) {
            fullWidth = timeBitmapWidth;
            fullHeight = timeBitmapHeight;
            timeX = 0;
            timeY = 0;
        } else if (!isWeatherEnabled) {
            // only date and time
            fullWidth = (timeBitmapWidth > dateBitmapWidth) ? timeBitmapWidth : dateBitmapWidth;
            fullHeight = timeBitmapHeight + dateBitmapHeight;
            timeY = 0;
            timeX = 0;
            // The date is centred under the time when the time is wider, e.g. time 200 and date
            // 160 give dateX 20; a wider date starts at 0.
            dateX = (timeBitmapWidth >= dateBitmapWidth) ? (timeBitmapWidth - dateBitmapWidth) / 2 : 0;
            dateY = timeBitmapHeight;
        } else if (layout == 1) {
            //writes temperature under date
            fullWidth = (timeBitmapWidth > dateBitmapWidth) ?
                    ((timeBitmapWidth > tempBitmapWidth + iconBitmapWidth) ? timeBitmapWidth : tempBitmapWidth + iconBitmapWidth) :
                    ((dateBitmapWidth > tempBitmapWidth + iconBitmapWidth) ? dateBitmapWidth : tempBitmapWidth + iconBitmapWidth);

            // Layout 1 is as wide as the widest of time, date and the temperature-plus-icon row,
            // and stacks time, date and the taller of temperature and icon.
            fullHeight = timeBitmapHeight +
                    ((tempBitmapHeight > iconBitmapHeight) ? tempBitmapHeight : iconBitmapHeight) +
                    dateBitmapHeight;

            timeY = 0;
            timeX = 0;
            dateX = (timeBitmapWidth >= dateBitmapWidth) ? (timeBitmapWidth - dateBitmapWidth) / 2 : 0;
            dateY = timeBitmapHeight;
            temperatureX = 0;
            iconY = timeBitmapHeight + dateBitmapHeight;
            // The icon is right-aligned on the weather row and the temperature stays at the left
            // edge.
            iconX = fullWidth - iconBitmapWidth;

            // The shorter of temperature and icon is centred vertically on the row, e.g. a
            // temperature 40 high and an icon 30 high move the icon down 5.
            if (tempBitmapHeight > iconBitmapHeight) {
                temperatureY = iconY;
                iconY += (tempBitmapHeight - iconBitmapHeight) / 2;
            } else {
                temperatureY = iconY + (iconBitmapHeight - tempBitmapHeight) / 2;
            }

        } else if (layout == 2) {
            //writes temperature above the clock
            fullWidth = (timeBitmapWidth > dateBitmapWidth) ?
                    ((timeBitmapWidth > tempBitmapWidth + iconBitmapWidth) ? timeBitmapWidth : tempBitmapWidth + iconBitmapWidth) :
                    ((dateBitmapWidth > tempBitmapWidth + iconBitmapWidth) ? dateBitmapWidth : tempBitmapWidth + iconBitmapWidth);

            fullHeight = timeBitmapHeight + dateBitmapHeight +
                    ((tempBitmapHeight > iconBitmapHeight) ? tempBitmapHeight : iconBitmapHeight);

            // In layout 2 the weather row is at y 0, and the time starts below its taller item.
            iconY = 0;
            iconX = fullWidth - iconBitmapWidth;

            if (tempBitmapHeight > iconBitmapHeight) {
                temperatureY = iconY;
                iconY += (tempBitmapHeight - iconBitmapHeight) / 2;
            } else {
                temperatureY = iconY + (iconBitmapHeight - tempBitmapHeight) / 2;
            }

            temperatureX = 0;
            timeY = (tempBitmapHeight > iconBitmapHeight) ? tempBitmapHeight : iconBitmapHeight;
            timeX = 0;
            dateX = (timeBitmapWidth >= dateBitmapWidth) ? (timeBitmapWidth - dateBitmapWidth) / 2 : 0;
            dateY = timeY + timeBitmapHeight;

        } else if (layout == 3) {
            // time and date on the left, weather column on the right
            int timeColumnWidth = (timeBitmapWidth > dateBitmapWidth) ? timeBitmapWidth : dateBitmapWidth;
            int weatherColumnWidth = (tempBitmapWidth > iconBitmapWidth) ? tempBitmapWidth : iconBitmapWidth;

            // Time and date stay at x 0. The weather column follows after them.
            fullWidth = timeColumnWidth + weatherColumnWidth;

            // The weather column stacks temperature over icon; the face is as tall as the taller
            // of the two columns.
            int weatherColumnHeight = tempBitmapHeight + iconBitmapHeight;
            int timeColumnHeight = timeBitmapHeight + dateBitmapHeight;

            fullHeight = (weatherColumnHeight > timeColumnHeight) ?
                    weatherColumnHeight : timeColumnHeight;

            timeY = 0;

            dateX = (timeBitmapWidth >= dateBitmapWidth) ? (timeBitmapWidth - dateBitmapWidth) / 2 : 0;
            dateY = timeY + timeBitmapHeight;

            temperatureY = 0;
            // Temperature and icon are right-aligned in the weather column and the icon is pinned
            // to the bottom, so any spare height falls between them.
            temperatureX = fullWidth - tempBitmapWidth;
            iconY = fullHeight - iconBitmapHeight;

            iconX = fullWidth - iconBitmapWidth;

        } else if (layout == 4) {
            // mirrored: weather column on the left, time and date on the right
            int timeColumnWidth = (timeBitmapWidth > dateBitmapWidth) ? timeBitmapWidth : dateBitmapWidth;
            int weatherColumnWidth = (tempBitmapWidth > iconBitmapWidth) ? tempBitmapWidth : iconBitmapWidth;

            fullWidth = timeColumnWidth + weatherColumnWidth;

            int weatherColumnHeight = tempBitmapHeight + iconBitmapHeight;
            int timeColumnHeight = timeBitmapHeight + dateBitmapHeight;

            fullHeight = (weatherColumnHeight > timeColumnHeight) ?
                    weatherColumnHeight : timeColumnHeight;

            iconY = fullHeight - iconBitmapHeight;
            iconX = 0;

            temperatureX = 0;
            temperatureY = 0;

            // In the mirrored layout the time is right-aligned against the far edge.
            timeX = fullWidth - timeBitmapWidth;
            timeY = 0;

            // The centring offset is mirrored: with fullWidth 300, time 200 and date 160, the
            // offset 20 gives dateX 300 - 160 - 20 = 120, which centres the date under the time
            // spanning 100 to 300.
            dateX = (timeBitmapWidth >= dateBitmapWidth) ? (timeBitmapWidth - dateBitmapWidth) / 2 : 0;
            dateX = fullWidth - dateBitmapWidth - dateX;
            dateY = timeY + timeBitmapHeight;
        }

        //now draw
        int originX = (backgroundBitmap.getWidth() - fullWidth) / 2;
        int originY = (backgroundBitmap.getHeight() - fullHeight) / 2;

        // For the transparent background the pieces are drawn from the top edge, and min and max
        // record the vertical span they cover. The time always counts; the other pieces count only
        // if their bitmaps exist.
        if (isTransparent) {
            min = timeY;
            if (dateBitmap != null) min = Math.min(min, dateY);
            if (temperatureBitmap != null) min = Math.min(min, temperatureY);
            if (iconBitmap != null) min = Math.min(min, iconY);

            max = timeY + timeBitmapHeight;
            if (dateBitmap != null) max = Math.max(max, dateY + dateBitmapHeight);
            if (temperatureBitmap != null) max = Math.max(max, temperatureY + tempBitmapHeight);
            if (iconBitmap != null) max = Math.max(max, iconY + iconBitmapHeight);

            originY = 0;
        }

        // Each piece is copied through its bounds, so only the inked part of the reusable bitmap
        // lands on the face, at its layout position plus the origin.
        if (timeBitmap != null) {
            Rect dst = new Rect();
            dst.left = timeX + originX;
            dst.top = timeY + originY;
            dst.right = dst.left + timeBounds.width();
            dst.bottom = dst.top + timeBounds.height();
            canvas.drawBitmap(timeBitmap, timeBounds, dst, null);
        }

        if (dateBitmap != null) {
            Rect dst = new Rect();
            dst.left = dateX + originX;
            dst.top = dateY + originY;
            dst.right = dst.left + dateBounds.width();
            dst.bottom = dst.top + dateBounds.height();
            canvas.drawBitmap(dateBitmap, dateBounds, dst, null);
        }

        if (temperatureBitmap != null) {
            Rect dst = new Rect();
            dst.left = temperatureX + originX;
            dst.top = temperatureY + originY;
            dst.right = dst.left + temperatureBounds.width();
            dst.bottom = dst.top + temperatureBounds.height();
            canvas.drawBitmap(temperatureBitmap, temperatureBounds, dst, null);
        }

        if (iconBitmap != null) {
            Rect dst = new Rect();
            dst.left = iconX + originX;
            dst.top = iconY + originY;
            dst.right = dst.left + iconBounds.width();
            dst.bottom = dst.top + iconBounds.height();
            canvas.drawBitmap(iconBitmap, iconBounds, dst, null);
        }

        if (isTransparent) {
            // Crops a full-width strip from row min to row max of the face, e.g. min 0 and max 150
            // give a bitmap 150 pixels high.
            transparentBackgroundBitmap = Bitmap.createBitmap(
                    backgroundBitmap,
                    0,
                    min,
                    backgroundBitmap.getWidth(),
                    max - min
            );
        }
    }


    /**
     * Paints the scaled icon into a bitmap that holds the largest of them, the stacked layouts' icon,
     * and sets iconBounds from the scaled size.
     */
    public static void drawWeatherIcon(Context context, int selectedLayout, int clockWidth) {
        boolean isWeatherEnabled = prefs.getBoolean("IsWeatherEnabled", true);

        // The bitmap is clockWidth / 3 wide and 6/7 of that high, e.g. 120 x 102 for 360; it is
        // only created on the first call.
        int bitmapWidth = clockWidth / 3;
        int bitmapHeight = bitmapWidth * 6 / 7;

        // Reset before the enabled check, so a disabled icon reports zero size to
        // composeClockFace.
        iconBounds = new Rect(0, 0, 0, 0);

        if (!isWeatherEnabled) {
            // Do not show weather icon because user has disabled it in the settings
            return;
        }

        if (iconBitmap == null) {
            iconBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        iconBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));

        // The drawable name is "design_1" followed by the stored icon key. A name that matches no
        // drawable gives resId 0, which leaves the bitmap erased and the bounds empty.
        String resIdentifier = "design_1" + prefs.getString("WeatherIcon", "");
        int resId = context.getResources().getIdentifier(resIdentifier,
                "drawable", context.getPackageName());

        if (resId > 0) {

            int width = 0;
            int height = 0;
            // Side-by-side layouts scale the icon to two ninths of the width, e.g. 80 x 68 for
            // 360; stacked layouts use a third, which fills the bitmap.
            if (selectedLayout == 3 || selectedLayout == 4) {
                width = clockWidth * 2 / 9;
                height = width * 6 / 7;
            } else if (selectedLayout == 1 || selectedLayout == 2) {
                width = clockWidth / 3;
                height = width * 6 / 7;
            }

            Bitmap immutableBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            immutableBitmap = Bitmap.createScaledBitmap(immutableBitmap, width, height, true);

            Canvas canvas = new Canvas(iconBitmap);
            canvas.drawBitmap(immutableBitmap,0, 0, null);

            iconBounds.left = 0;
            iconBounds.top = 0;
            iconBounds.right = width - 1;
            iconBounds.bottom = height - 1;
        }
    }

    public static void drawTemperature(Context context, int selectedLayout, int width) {
        boolean isWeatherEnabled = prefs.getBoolean("IsWeatherEnabled", true);
        int margin = 5; //5 pixels margin at the right
        int padding = 5; //reserve 5 px as padding from top and bottom

        // Reset first, so a disabled temperature gives zero bounds.
        temperatureBounds = new Rect(0, 0, 0, 0);

        if (!isWeatherEnabled) {
            // Do not show temperature because user has disabled it in the settings
            return;
        }

        int freeSpace;
        //calc temperature band free space
        if (selectedLayout == 1 || selectedLayout == 2) {
            freeSpace = width / 3 - margin;
        } else {
            freeSpace = width * 2 / 9;
        }

        String[] designFont = context.getResources().getStringArray(R.array.designFont);
        String typefaceName = prefs.getString("SelectedWeatherFont", designFont[0]);
        // When no font is stored, the first font of the array is written back as the choice, so
        // later reads see the same default. The name is an asset path given to
        // Typeface.createFromAsset.
        if (!prefs.contains("SelectedWeatherFont")) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("SelectedWeatherFont", typefaceName);
            prefsEditor.apply();
        }

        Typeface stampFont = Typeface.createFromAsset(context.getAssets(), typefaceName);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(stampFont);
        textPaint.setTextAlign(Paint.Align.LEFT);

        String tempScale = prefs.getString("TemperatureScale", "C");
        String defaultStr;
        // With no stored reading a placeholder in the chosen scale is shown; any scale other than
        // C counts as Fahrenheit.
        if (tempScale.equalsIgnoreCase("C")) {
            defaultStr = "--°C";
        } else {
            defaultStr = "--°F";
        }
        String text = prefs.getString("TemperatureValueString", defaultStr);
        //optimize font for area for drawing
        int textSize = fitTextSize(text, freeSpace, freeSpace, textPaint);

        //Measure text width
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);

        //real text bounds
        Rect realClockTextRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), realClockTextRect);

        if (temperatureBitmap == null) {
            // Created once, a third of a cell wide and one row high; anything drawn past its edge
            // is clipped.
            temperatureBitmap = Bitmap.createBitmap(cellSize / 3, rowHeight, Bitmap.Config.ARGB_8888);
        }
        temperatureBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));

        Canvas canvas = new Canvas(temperatureBitmap);
        textPaint.setColor(prefs.getInt("SelectedWeatherColor", context.getResources().getColor(R.color.default_weather_color)));
        // The baseline sits padding plus the ink height below the top, so the ink starts about
        // padding pixels down. The bounds add a second padding below and margin pixels to the
        // right of the measured advance.
        canvas.drawText(text, 0, padding + realClockTextRect.height(), textPaint);

        temperatureBounds.left = 0;
        temperatureBounds.top = 0;
        temperatureBounds.right = margin + (int) textWidth  - 1;
        temperatureBounds.bottom = padding + realClockTextRect.height() + padding - 1;
    }

    public static void drawDate(Context context, int selectedLayout, int width) {
        boolean isDateEnabled = prefs.getBoolean("IsDateEnabled", true);
        int margin = 5; //5 pixels margin at the right
        int padding = 5; //reserve 5 px as padding from top and bottom

        dateBounds = new Rect(0, 0, 0, 0);

        if (!isDateEnabled) {
            // Do not show date because user has disabled it in the settings
            return;
        }

        String[] designFont = context.getResources().getStringArray(R.array.designFont);
        String typefaceName = prefs.getString("SelectedDateFont", designFont[0]);
        if (!prefs.contains("SelectedDateFont")) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("SelectedDateFont", typefaceName);
            prefsEditor.apply();
        }

        Typeface stampFont = Typeface.createFromAsset(context.getAssets(), typefaceName);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(stampFont);
        textPaint.setTextAlign(Paint.Align.LEFT);

        final Date now = new Date(System.currentTimeMillis());
        // The stored index picks a pattern from the dateFormat array, and DateFormat.format
        // renders the current date with it.
        int index = prefs.getInt("SelectedDateFormatIndex", 0);
        String text = (String) DateFormat.format(context.getResources().getStringArray(R.array.dateFormat)[index], now);
        // The box width is the time's inked width times the stored ratio, truncated to int by the
        // compound assignment, then less the margin, e.g. 300 * 0.8 = 240, then 235.
        float dateToTimeWidth = prefs.getFloat("SelectedDateToTimeWidth", 1.0f);
        width *= dateToTimeWidth;
        width = width - margin;

        //optimize font for area for drawing
        int textSize = fitTextSize(text, width, width, textPaint);

        //Measure text width
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);

        //real text bounds
        Rect realClockTextRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), realClockTextRect);

        if (dateBitmap == null) {
            // Created once, one cell wide and one row high, like the time bitmap.
            dateBitmap = Bitmap.createBitmap(cellSize, rowHeight, Bitmap.Config.ARGB_8888);
        }
        dateBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));

        Canvas canvas = new Canvas(dateBitmap);
        textPaint.setColor(prefs.getInt("SelectedDateColor", context.getResources().getColor(R.color.default_date_color)));
        canvas.drawText(text, 0, padding + realClockTextRect.height(), textPaint);

        dateBounds.left = 0;
        dateBounds.top = 0;
        dateBounds.right = margin + (int) textWidth - 1;
        dateBounds.bottom = padding + realClockTextRect.height() + padding - 1;
    }

    public static void drawTime(Context context, int selectedLayout, int width) {
        // Unlike date and weather, the time is always drawn and its bounds always set.
        timeBounds = new Rect(0, 0, 0, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        String timeString = formatTime(context, calendar);
        String amPm = formatAmPm(context, calendar);

        String[] designFont = context.getResources().getStringArray(R.array.designFont);
        String typefaceName = prefs.getString("SelectedTimeFont", designFont[0]);
        if (!prefs.contains("SelectedTimeFont")) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("SelectedTimeFont", typefaceName);
            prefsEditor.apply();
        }

        Typeface timeFont = Typeface.createFromAsset(context.getAssets(), typefaceName);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(timeFont);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // The 10-pixel gap before am/pm is added only when there is am/pm text, which happens only
        // in 12-hour mode.
        int margin = (amPm.length() > 0) ? (10) : (0);
        int padding = 5; //reserve 5 px as padding from top and bottom
        // Time plus am/pm must fit four fifths of the width and the row height less both paddings,
        // e.g. 288 by 98 for width 360 and row height 108.
        int freeSpace = width * 4 / 5;

        int textSize = fitTimeAndAmPmSize(timeString, amPm, freeSpace, rowHeight - padding - padding, textPaint);
        // am/pm is measured and drawn at a quarter of the time's size.
        textPaint.setTextSize(textSize / 4f);
        float amPmWidth = textPaint.measureText(amPm);
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(timeString);

        //real text bounds
        Rect realClockTextRect = new Rect();
        textPaint.getTextBounds(timeString, 0, timeString.length(), realClockTextRect);

        if (timeBitmap == null) {
            timeBitmap = Bitmap.createBitmap(cellSize, rowHeight, Bitmap.Config.ARGB_8888);
        }
        timeBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));

        Canvas canvas = new Canvas(timeBitmap);
        textPaint.setColor(prefs.getInt("SelectedTimeColor", context.getResources().getColor(R.color.default_time_color)));
        //Clock
        canvas.drawText(timeString, 0, padding + realClockTextRect.height(), textPaint);
        //am & pm
        textPaint.setTextSize(textSize / 4f);
        // am/pm starts margin pixels after the time's advance, with its baseline a quarter of the
        // time's ink height below padding, so it sits raised near the top.
        canvas.drawText(amPm, margin + textWidth, padding + realClockTextRect.height() / 4, textPaint);

        timeBounds.left = 0;
        timeBounds.top = 0;
        // The bounds cover the margin, the time and the am/pm widths, plus 5 more pixels.
        timeBounds.right = (int) (margin + textWidth + amPmWidth) + 5 - 1;
        timeBounds.bottom = padding + realClockTextRect.height() + padding - 1;
    }

    /**
     * Builds a zero-padded HH:MM string. In 12-hour mode Calendar.HOUR is 0 at midnight and noon
     * and is shown as 12, so 00:05 becomes 12:05; in 24-hour mode 9:07 becomes 09:07.
     */
    public static String formatTime(Context context, Calendar calendar) {
        StringBuilder timeText = new StringBuilder(5);
        if (is24HourFormat(context)) {
            if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
                timeText.append("0");
            }
            timeText.append(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        } else { //12 hour format
            if (calendar.get(Calendar.HOUR) == 0) {
                timeText.append("12");
            } else {
                if (calendar.get(Calendar.HOUR) < 10) {
                    timeText.append("0");
                }
                timeText.append(String.valueOf(calendar.get(Calendar.HOUR)));
            }
        }
        timeText.append(":");
        if (calendar.get(Calendar.MINUTE) < 10) {
            timeText.append("0");
        }
        timeText.append(String.valueOf(calendar.get(Calendar.MINUTE)));
        return timeText.toString();
    }

    /**
     * Empty in 24-hour mode, which drawTime uses to drop the am/pm gap.
     */
    public static String formatAmPm(Context context, Calendar calendar) {
        String amPmString = "";
        if (!is24HourFormat(context)) {
            amPmString = (calendar.get(Calendar.AM_PM) == Calendar.AM) ? "am" : "pm";
        }
        return amPmString;
    }

    /**
     * Grows the size from 10 in steps of 50. When the ink box passes either limit, it steps back
     * and halves the step, so steps run 50, 25, 12, 6, 3, 1, 0; e.g. if 60 fits and 110 does not,
     * 85 is tried next. The loop also stops once the box reaches a limit, and the final decrement
     * leaves one point of slack.
     */
    public static int fitTextSize(String text, int maxWidth, int maxHeight, Paint textPaint) {
        //Binary search a appropriate text size
        int textSize = 10;
        int dy = 50;
        Rect realClockTextRect = new Rect();
        do {
            textSize += dy;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), realClockTextRect);
            if (realClockTextRect.width() > maxWidth || realClockTextRect.height() > maxHeight) {
                textSize -= dy;
                dy /= 2;
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(text, 0, text.length(), realClockTextRect);
            }
        } while (dy > 0 && realClockTextRect.width() < maxWidth && realClockTextRect.height() < maxHeight);
        textSize--;
        return textSize;
    }

    /**
     * Same search, but starting from 20. The width test adds the am/pm box measured at textSize /
     * 4 in integer division, and only the time's height is checked against maxHeight. The paint is
     * left at the quarter size, so drawTime sets its sizes again itself.
     */
    public static int fitTimeAndAmPmSize(String timeString, String amPmString, int maxWidth, int maxHeight, Paint textPaint) {
        //Binary search a appropriate text size
        int textSize = 20;
        int dy = 50;
        Rect realClockTimeRect = new Rect();
        Rect realClockAmPmRect = new Rect();
        do {
            textSize += dy;

            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(timeString, 0, timeString.length(), realClockTimeRect);
            textPaint.setTextSize(textSize / 4);
            textPaint.getTextBounds(amPmString, 0, amPmString.length(), realClockAmPmRect);
            if ((realClockTimeRect.width() + realClockAmPmRect.width() > maxWidth) || (realClockTimeRect.height() > maxHeight)) {
                textSize -= dy;
                dy /= 2;
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(timeString, 0, timeString.length(), realClockTimeRect);
                textPaint.setTextSize(textSize / 4);
                textPaint.getTextBounds(amPmString, 0, amPmString.length(), realClockAmPmRect);
            }
        } while (dy > 0 && realClockTimeRect.width() + realClockAmPmRect.width() < maxWidth && realClockTimeRect.height() < maxHeight);
        textSize--;
        return textSize;
    }

    /**
     * A stored Is24Hour preference overrides the system's 24-hour setting; the system setting is
     * used only when the key has never been stored.
     */
    public static boolean is24HourFormat(Context context) {
        if (prefs.contains("Is24Hour")) {
            return prefs.getBoolean("Is24Hour", true);
        }
        return android.text.format.DateFormat.is24HourFormat(context);
    }
}
