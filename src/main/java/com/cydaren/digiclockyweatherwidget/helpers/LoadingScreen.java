/*
 * Shows a timed loading overlay inside a given RelativeLayout. The constructor binds the progress
 * bar and background image, fills the background with a scaled drawable or a fallback colour, and
 * starts a countdown that fills the bar. Either the countdown's end or an outside call to dismiss
 * runs the same exit path: the bar animates to full, the layout fades out, then it is hidden and
 * its bitmap recycled. The static screen size is shared by all instances and refreshed before each
 * image scale.
 */
package com.cydaren.digiclockyweatherwidget.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.DigitClockKING.R;
import com.kovacnicaCmsLibrary.CmsLoadingState;

public class LoadingScreen {
    /**
     * Last measured display width in pixels, written by updateScreenSize and read when scaling the
     * background; static, so every instance sees the latest value.
     */
    public static float screenWidth;
    public static float screenHeight;

    /**
     * Root of the overlay; when the constructor gets null, no views, context, countdown or fade
     * are set up.
     */
    private RelativeLayout layout;
    private ProgressBar progressBar;
    private ImageView backgroundView;
    private CountDownTimer timer;
    /**
     * Bar position added up by the countdown, in the same millisecond units as maxProgress.
     */
    private int progress = 0;
    private Bitmap bitmap;
    private Context context;

    private int maxProgress = 7000; // 7 sekúnd
    private int tickInterval = 20;  // refresh každých 20ms
    /**
     * Set once dismiss has started, so the countdown's finish does not run the exit a second time.
     */
    private boolean dismissed = false;

    public LoadingScreen(RelativeLayout loadingLayout) {
        // Paired with CmsLoadingState.onLoadingFinished in dismiss; if no countdown starts, the
        // finish call only happens when dismiss is called from outside.
        CmsLoadingState.onLoadingStarted();
        bindViews(loadingLayout);
        if (backgroundView != null) {
            // Tries the loading_splash drawable first, then android_v; getIdentifier returns 0 for
            // a missing resource, and with neither present the fallback colour is used.
            if (context != null && context.getResources().getIdentifier("loading_splash", "drawable", context.getPackageName()) != 0) {
                loadImage("loading_splash");
            } else if (context != null && context.getResources().getIdentifier("android_v", "drawable", context.getPackageName()) != 0) {
                loadImage("android_v");
            } else {
                backgroundView.setBackgroundColor(Color.parseColor("#BE000000"));
            }
        }

        startCountdown();
    }
    private void loadImage(String imageName) {
        // Resolves the name to an id again and decodes it at full size; a null bitmap falls to the
        // colour branch.
        bitmap = BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(imageName, "drawable", context.getPackageName()));
        if (bitmap != null) {
            // Refreshes the static screen size just before it is used for the scale factor.
            updateScreenSize(context);

            // The larger ratio makes the image cover the whole screen, cropping one axis: a
            // 540x1280 image on a 1080x1920 screen gives ratios 2.0 and 1.5, so it becomes
            // 1080x2560.
            float ratio = Math.max(screenWidth / bitmap.getWidth(), screenHeight / bitmap.getHeight());
            int newWidth = (int)(bitmap.getWidth() * ratio);
            int newHeight = (int)(bitmap.getHeight() * ratio);

            // The scaled copy replaces the field, so hideAndRecycle recycles the bitmap actually
            // on screen.
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            backgroundView.setImageBitmap(bitmap);
        } else {
            backgroundView.setBackgroundColor(Color.parseColor("#BE000000"));
        }
    }
    private void bindViews(RelativeLayout layout) {
        this.layout = layout;
        if (layout != null) {
            progressBar = layout.findViewById(R.id.loadingProgressBar);
            backgroundView = layout.findViewById(R.id.loadingBackGroundPreview);
            context = layout.getContext();
        }
    }

    /**
     * Without a progress bar or layout no timer starts, so the overlay stays until dismiss is
     * called.
     */
    private void startCountdown() {
        if (progressBar == null || layout == null) return;

        // The maximum equals the timer length, so each tick of tickInterval ms moves the bar by
        // tickInterval units; 7000 / 20 gives at most 350 steps.
        progressBar.setMax(maxProgress);

        // Touch listener – zachytáva dotyky, ale nič nerobí
        layout.setOnClickListener(v -> {
            // Nič nerobí pri dotyku, overlay zostáva zobrazený
        });

        timer = new CountDownTimer(maxProgress, tickInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                progress += tickInterval;
                // Keeps the bar from being pushed past its maximum if the ticks add up beyond
                // maxProgress.
                if (progress <= maxProgress && progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onFinish() {
                if (!dismissed) {
                    dismiss();
                }
            }
        }.start();
    }

    /**
     * Can be called from outside at any time after construction; cancelling the timer stops
     * further ticks, then the bar runs to full over 300 ms before fadeOut, or fadeOut runs at once
     * when there is no bar.
     */
    public void dismiss() {
        CmsLoadingState.onLoadingFinished();
        dismissed = true;

        if (timer != null) {
            timer.cancel();
        }

        if (progressBar != null) {
            // Animuj progress na maximum, potom fade-out
            int currentProgress = progressBar.getProgress();
            // Animates from wherever the countdown left the bar up to its maximum.
            ValueAnimator anim = ValueAnimator.ofInt(currentProgress, progressBar.getMax());
            anim.setDuration(300); // 300ms animácia na maximum
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fade starts only after the bar reaches full; a cancelled fill animation
                    // does not fade.
                    fadeOut();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int) animation.getAnimatedValue();
                    progressBar.setProgress(animatedValue);
                }
            });
            anim.start();
        } else {
            fadeOut();
        }
    }

    /**
     * With a null layout nothing is faded or hidden.
     */
    private void fadeOut() {
        if (layout != null) {
            layout.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setInterpolator(new LinearInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hiding on both end and cancel means an interrupted fade still leaves
                            // the overlay gone and the bitmap freed.
                            hideAndRecycle();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            hideAndRecycle();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
        }
    }

    private void hideAndRecycle() {
        // Drops the click listener that absorbed taps while the overlay was visible.
        layout.setOnClickListener(null);
        layout.setVisibility(View.GONE);

        if (bitmap != null) {
            // Frees the pixel memory once the view is gone; nulling the field keeps a later call
            // from recycling it twice.
            bitmap.recycle();
            bitmap = null;
        }
    }
    /**
     * Reads the default display's size in pixels into the static fields.
     */
    public void updateScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }
}
