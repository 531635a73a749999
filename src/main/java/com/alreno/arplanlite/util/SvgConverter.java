package com.alreno.arplanlite.util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Класс для конвертации SVG в PDF.
 */
public class SvgConverter {
    public static boolean convertSvgToPdf(String svg_path, String pdf_path) {

        Rectangle pagesize = PageSize.A4;
        Document document = null;
        boolean done = false;
        try {
            document = new Document();
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf_path));
            document.open();
            document.setPageSize(pagesize);
            int width = (int) pagesize.getWidth();
            int height = (int) pagesize.getHeight();
            document.newPage();
            Image svg = Image.getInstance(svg_path);
            document.setPageSize(pagesize);
            svg.scaleToFit(width, height);
            // размещение изображения по центру страницы
            svg.setAbsolutePosition((pagesize.getWidth() - svg.getScaledWidth()) / 2.0F, (pagesize.getHeight() - svg.getScaledHeight()) / 2.0F);
            document.add(svg);
            done = true;
        } catch (DocumentException de) {
            System.err.println(de.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
        // Errors are printed, and the caller gets false. An opened document is closed only with
        // its page, since closing one with no pages throws.
        if (done)
            document.close();
        return done;
    }
}
