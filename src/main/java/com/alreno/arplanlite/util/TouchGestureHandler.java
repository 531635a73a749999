package com.alreno.arplanlite.util;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Класс для расспознавания жестов.
 */
public abstract class  TouchGestureHandler implements View.OnTouchListener {
    // время последнего касания
    private long lastTouchTime;
    // настройка автоматической анимации
    public ValueAnimator animator = ValueAnimator.ofFloat(0f,1f);
    // количество одновременных касаний
    private TouchSession[] pointers = new TouchSession[2];
    // задержка после касания, до которой события движения и отпускания не обрабатываются
    private long holdDelay;

    /**
     * Конструктор.
     * @param holdDelay задержка после касания в мс.
     */
    public TouchGestureHandler(long holdDelay){
        pointers[0] = new TouchSession();
        pointers[1] = new TouchSession();
        this.holdDelay = holdDelay;
        // The animator is only configured here, 0 to 1 over 100 ms with an accelerating curve, and
        // is not started.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(100);
        // This runs before subclass field initializers and constructor bodies, so overrides must
        // not rely on them.
        onSetup();
    }

    /**
     * Метод вызвающийся при окончании конструктора.
     */
    public abstract  void onSetup();

    /**
     * Обработчик начала движения.
     * @param event событие.
     * @param handler обработчик жестов.
     */
    public void onPointerMoveStart(MotionEvent event, TouchSession handler) {}
    /**
     * Обработчик движения.
     * @param event событие.
     * @param handler обработчик жестов.
     */
    public void onPointerMove(MotionEvent event, TouchSession handler) {}
    /**
     * Обработчик окончания движения.
     * @param event событие.
     * @param handler обработчик жестов.
     */
    public void onPointerRelease(MotionEvent event, TouchSession handler) {}

    /***
     * Возвращает использюущийся обработчик касаний.
     * @return Массив обработчиков
     */
    public TouchSession[] getPointers(){
        return pointers;
    }

    /***
     * Возвращает время последнего нажатия.
     * @return Время последнего нажатия
     */
    public long getLastTouchTime(){
        return lastTouchTime;
    }

    public long getHoldDelay(){
        return holdDelay;
    }

    /***
     * Возвращает количество активных касаний (сейчас поддержка до двух).
     * @return Количество активных касаний
     */
    public int countActivePointers(){
        int result = 0;
            // There are only two slots, so the result is 0, 1 or 2.
            for (TouchSession t : pointers)
            {
                if (t.pressed) {
                    result++;
                }
            }
        return result;
    }

    /**
     * Переопределяем обработчик касания.
     * @param view проверяемый view.
     * @param event событие.
     * @return true, если событие обработано.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int actionIndex = event.getActionIndex();

        // Slot pointerIndex fields hold indices from getActionIndex, which shift as fingers go down
        // and up. They are not stable pointer ids.
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // Only the first finger resets the hold timer, and later fingers are timed from
                // it.
                lastTouchTime = System.currentTimeMillis();
                this.pointers[0].pointerIndex = actionIndex;
                this.pointers[0].pressed = true;
                this.pointers[0].visible = true;
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting the last finger frees both slots. A release within holdDelay of the
                // first touch is not reported, but the slot is still reset.
                if (this.pointers[0].pressed) {
                    if (System.currentTimeMillis() - lastTouchTime > holdDelay) {
                        onPointerRelease(event, this.pointers[0]);
                    }
                    this.pointers[0].reset();
                }

                if (this.pointers[1].pressed) {
                    if (System.currentTimeMillis() - lastTouchTime > holdDelay) {
                        onPointerRelease(event, this.pointers[1]);
                    }
                    this.pointers[1].reset();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < this.pointers.length; i++) {
                    // Moves reach only pressed slots marked ready. The first reported move goes to
                    // onPointerMoveStart and later ones go to onPointerMove.
                    if (this.pointers[i].pressed && this.pointers[i].ready) {
                        if (System.currentTimeMillis() - lastTouchTime > holdDelay) {
                            if (this.pointers[i].visible) {
                                onPointerMoveStart(event, this.pointers[i]);
                                this.pointers[i].visible = false;
                            } else {
                                onPointerMove(event, this.pointers[i]);
                            }
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:

                // The finger takes the first free slot. With both slots busy, it is ignored.
                for (TouchSession t : this.pointers) {
                    if (t.pressed == false) {
                        // A new finger at index 0 pushes the earlier one to index 1.
                        if (actionIndex == 0)
                            this.pointers[t == this.pointers[0] ? 1 : 0].pointerIndex = 1;
                        t.pointerIndex = actionIndex;
                        t.pressed = true;
                        t.visible = true;
                        break;
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                for (TouchSession t : this.pointers) {
                    if (t.pointerIndex == actionIndex) {
                        if (System.currentTimeMillis() - lastTouchTime > holdDelay) {
                            onPointerRelease(event, t);
                        }
                        t.reset();
                        // When index 0 lifts, the remaining finger becomes index 0.
                        if (actionIndex == 0)
                            this.pointers[t == this.pointers[0] ? 1 : 0].pointerIndex = 0;
                        break;
                    }
                }
                return true;
        }
        return false;
    }
}
