package com.alreno.arplanlite.util;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.ui.InOutLinearLayout;
import com.alreno.arplanlite.callbacks.ActionCallback;

/**
 * Класс анимаций появления и исчезновения сообщения.
 */
public class MessageLayoutAnimator {
    /**
     * Удаление обработчика нажатий.
     * @param layout - родительский лайаут.
     */
    public static void disableClick(View layout) {
        // Order matters: setOnClickListener makes a view clickable again even when given null, so
        // setClickable(false) has to come after it.
        if (layout!=null) {
            layout.setOnClickListener(null);
            layout.setClickable(false);
        }
    }

    /**
     * Анимация появления сообщения.
     * Вызывает перегруженную версию.
     * @param layout - используемый лайаут.
     * @param screen - фон.
     * @param msg_duration- длительность появления сообщения в мс.
     * @param fadeInDuration - длительность появления фона.
     * @param fadeOutDuration  - длительность исчезновения фона.
     */
    public static void showLayout(final InOutLinearLayout layout, final View screen, final int msg_duration, final int fadeInDuration, final int fadeOutDuration) {
        // A null listener means nothing is called when hiding finishes.
        showLayoutWithCallback(layout, screen, msg_duration, fadeInDuration, fadeOutDuration, null);
    }

    /**
     * Анимация появления сообщения.
     * @param layout - используемый лайаут.
     * @param screen - фон.
     * @param msg_duration- длительность появления сообщения в мс (отрицательное значение если не
     *                    нужно исчезают сообщение).
     * @param fadeInDuration - длительность появления фона.
     * @param fadeOutDuration  - длительность исчезновения фона.
     * @param listener - обработчик окончания скрытия сообщения.
     */
    public static void showLayoutWithCallback(final InOutLinearLayout layout, final View screen,
                                       final int msg_duration, final int fadeInDuration,
                                       final int fadeOutDuration, ActionCallback listener) {

        // при нажатии на экран - скрыть соообщение с анимацией
        if(screen!=null)
            screen.setOnClickListener(new View.OnClickListener() {
            // A tap on the background hides the message at once and skips the timed delay.
            @Override
            public void onClick(View view) {
                MessageLayoutAnimator.hideMessageLayout(layout,screen, listener,fadeOutDuration);
            }
        });

        // изначально прячем layout
        layout.setVisibility(View.INVISIBLE);

        // анимация появления сообщения
        ViewFader.fadeIn(layout, fadeOutDuration, fadeInDuration, new ActionCallback() {
            @Override
            public void perform() {
                if(AppSettings.debugLogging)
                    Log.e("TESTAnim", "onFinish (fadeInAnimation)");
                // Both status flags are read and set only under the layout's lock, so the tap path
                // and the timer path never start the hide twice.
                synchronized (layout) {
                    // установить статус - анимация появления закончена
                    layout.setFadeInStatus(true);

                    // запрет на анимацию исчезновения сообщения
                    if (layout.getFadeOutStatus()) {
                        if (AppSettings.debugLogging)
                            Log.e("TESTAnim", "skip postDelayed event");
                        // A tap during fade-in has already started hiding, so no timed hide is
                        // scheduled.
                        return;
                    }
                }

                // если сообщение постоянно - закончить
                if (msg_duration < 0)
                    return;

                // обработчик скрытия сообщения с задержкой в соответсвии с указанием времени
                // появления сообщения
                new Handler().postDelayed(new Runnable() {
                    // The no-argument Handler binds to the Looper of the thread running this
                    // callback. A msg_duration of 0 hides right after fade-in, and a negative one
                    // keeps the message until tapped.
                    @Override
                    public void run() {
                        synchronized (layout) {
                            if (!layout.getFadeOutStatus()) {
                                layout.setFadeOutStatus(true);
                                if (AppSettings.debugLogging)
                                    Log.e("TESTAnim", "set fadeout status true from postDelayed event");
                                // The timed hide always fades out over 400 ms, not over
                                // fadeOutDuration.
                                MessageLayoutAnimator.hideLayoutAfterDelay(layout, screen, 400, listener);
                            }
                            else if (AppSettings.debugLogging)
                                Log.e("TESTAnim", "skip fadeOutAnimation in post delayed event");
                        }
                    }
                }, msg_duration);
            }
        });
    }

    /**
     * Анимация скрытия сообщения.
     * @param layout - используемый лайаут.
     * @param screen - фон.
     * @param fadeOutDuration  - длительность исчезновения фона.
     * @param listener - обработчик окончания скрытия сообщения.
     */
    static public void hideLayoutAfterDelay(final InOutLinearLayout layout, final View screen,
                                             final int fadeOutDuration, final ActionCallback listener){
        disableClick(screen);
        ViewFader.fadeOut(layout, fadeOutDuration, 0, listener);
    }

    /**
     * Анимация скрытие сообщения.
     * @param layout - используемый лайаут.
     * @param screen - фон.
     * @param fadeOutDuration  - длительность исчезновения фона.
     * @param listener - обработчик окончания скрытия сообщения.
     */
    static public void hideMessageLayout(final InOutLinearLayout layout, final View screen,
                                          final ActionCallback listener, final int fadeOutDuration){
        // A tap after fade-in hides only if no hide is under way. A tap before that cancels the
        // running fade-in and hides at once.
        if (layout == null)
            return;
        synchronized (layout) {
            try {
                if (layout.getFadeInStatus()) {
                    if (!layout.getFadeOutStatus()) {
                        Log.e("TESTAnim", "set fadeout status true from hide_message_layout");
                        layout.setFadeOutStatus(true);
                        hideLayoutAfterDelay(layout, screen, fadeOutDuration, listener); // skip delay if click on screen
                    }
                } else { // Force stop fade_in animation
                    Log.e("TESTAnim", "force stop animation");
                    // If the fade-in callback still runs, this flag makes it return without
                    // scheduling a timed hide.
                    layout.setFadeOutStatus(true);
                    layout.setAnimation(null);
                    layout.clearAnimation();
                    hideLayoutAfterDelay(layout, screen, fadeOutDuration, listener); // skip delay if click on screen
                }
            } catch (Exception e) {
                // On failure the message is still removed, the listener still runs and clicks are
                // cleared, so the caller still gets its completion.
                e.printStackTrace();
                layout.setVisibility(View.GONE);
                if (listener!=null)
                    listener.perform();
                disableClick(screen);
            }
        }
    }
}
