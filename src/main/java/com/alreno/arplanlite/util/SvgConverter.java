package com.alreno.arplanlite.util;

import android.graphics.Rect;

import com.a.a.af;
import com.a.a.ai;
import com.a.a.j;
import com.a.a.k;
import com.a.a.l;
import com.a.a.s;
import com.a.a.b.de;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Класс для конвертации SVG в PDF.
 */
public class SvgConverter {
    public static void convertSvgToPdf(String svg_path, String pdf_path) {

        ai pagesize = af.k;
        j document = null;
        try {
            document = new j();
            de writer = de.a(document, new FileOutputStream(pdf_path));
            document.a();
            writer.f();
            document.a(pagesize);
            // Width and height are truncated to int, so the centering offset is half the dropped
            // fraction: 100.6 gives 0.3.
            int width = (int) pagesize.e();
            int height = (int) pagesize.X();
            Rect clip = new Rect(0, 0, width, height);
            document.c();
            s svg = s.a(svg_path);
            document.a(pagesize);
            svg.d(width, height);
            // размещение изображения по центру страницы
            svg.a((pagesize.e() - clip.width()) / 2.0F, (pagesize.X() - clip.height()) / 2.0F);
            document.a((l) svg);
        } catch (k de) {
            System.err.println(de.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
        // This runs after a caught error too, provided the document was created. Errors are only
        // printed and never reach the caller.
        if (document != null)
            document.b();
    }
}
