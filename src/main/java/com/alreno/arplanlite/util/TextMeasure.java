package com.alreno.arplanlite.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Класс вычисления размера текста и размещения его на canvas.
 */
public class TextMeasure {
    /**
     * All calls share one Rect and Paint, so each measurement overwrites the last, and concurrent
     * calls would interfere.
     */
    static Rect textBounds = new Rect();
    static Paint textPaint = new Paint();
    static {
        textPaint.setColor(Color.BLACK);
    }

        /**
         * Рассчет размера шрифта.
         * @param text текст.
         * @param targetWidth целеувая ширина текста.
         * @return размер шрифта или -1, если текст не помещается.
         */
        static public int fitTextSize(String text, int targetWidth){
            // Tries sizes 300, 295, down to 15 and returns the first that fits. 15 is the smallest
            // size tried.
            for (int i = 300; i > 10; i -= 5) {
                textPaint.setTextSize(i);
                if (measureTextWidth(text, textPaint) <= targetWidth) return i;
            }
            return -1;
        }
        /**
         * Вычисление ширины текста.
         * @param text текст.
         * @param paint xспользуемый стиль шрифта и его размера.
         * @return ширина текста.
         */
        static public int measureTextWidth(String text, Paint paint) {
            // getTextBounds gives the tight ink box, which can be narrower than the advance width
            // used when drawing.
            paint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.width();
        }
        /**
         * Вычисление размера текста.
         * @param text текст.
         * @param paint используемый стиль шрифта и его размера.
         * @param bounds "свободное" место.
         */
        static public void measureTextBounds(String text, Paint paint, Rect bounds){
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        /**
         * Вычисление высоты текста.
         * @param text измеряемый текст.
         * @param paint используемый шрифт.
         * @return высота текста.
         */
        static public int measureTextHeight(String text, Paint paint) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.height();
        }
}
