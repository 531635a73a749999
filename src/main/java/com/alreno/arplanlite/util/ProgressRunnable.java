package com.alreno.arplanlite.util;

import com.alreno.arplanlite.callbacks.IntCallback;

/**
 * Класс синхронного потока отчиттывающийся о ходе работы.
 */
public class ProgressRunnable implements Runnable {
    // обработчик прогресса
    private IntCallback listener = null;
    // признак работы потока
    public volatile boolean running;

    /**
     * Оповестить о процессе
     * @param progress - текущий процесс
     */
    public void reportProgress(int progress) {
        dispatchProgress(progress);
    }

    /**
     * Установка обработчика прогресса.
     * @param progressListener - обработчки.
     */
    public void setListener(IntCallback progressListener) {
        // Replaces any earlier listener, and null turns reporting off.
        listener = progressListener;
    }

    /**
     * Активация обработчка.
     * @param progress - текущий процесс.
     */
    public void dispatchProgress(int progress) {
        // если существует обрабочик
        if (listener != null) {
            // The listener runs on the calling thread before this returns. With no listener set,
            // the progress value is dropped.
            listener.accept(progress);
        }
    }

    /**
     * Пустая реализация.
     */
    @Override
    public void run() {}
}
