/*
 * Checks SvgConverter.convertSvgToPdf with files in a temporary folder. A 400x300 PNG must become
 * a one-page A4 PDF, with the image scaled to the page width and centred vertically. An input file
 * that does not exist must make the method return false.
 */
package com.alreno.arplanlite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class SvgConverterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void putsTheImageCentredOnOneA4Page() throws Exception {
        File png = dir.newFile("plan.png");
        // Only the 4:3 size of this blank image matters: it fixes the scale factor 595 / 400 =
        // 1.4875 and the drawn height 300 × 1.4875 = 446.25.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        String pdf = new File(dir.getRoot(), "plan.pdf").getPath();

        assertTrue(SvgConverter.convertSvgToPdf(png.getPath(), pdf));

        PdfReader reader = new PdfReader(pdf);
        assertEquals(1, reader.getNumberOfPages());
        Rectangle page = reader.getPageSize(1);
        // 595 × 842 points is A4, checked to within half a point.
        assertEquals(595, page.getWidth(), 0.5f);
        assertEquals(842, page.getHeight(), 0.5f);
        // Scaled to the page width (595 x 446.25) and drawn at y = (842 - 446.25) / 2.
        String content = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        // The six numbers before cm are the image matrix: width, 0, 0, height, x offset and y
        // offset. The expected 197.88 is 197.875 written to two places, and Do draws the image
        // placed by that matrix.
        assertTrue(content, content.contains("595 0 0 446.25 0 197.88 cm") && content.contains("Do"));
    }

    @Test
    public void anUnreadableImageIsReportedAsAFailure() throws Exception {
        assertFalse(SvgConverter.convertSvgToPdf(new File(dir.getRoot(), "none.png").getPath(), new File(dir.getRoot(), "plan.pdf").getPath()));
    }
}
