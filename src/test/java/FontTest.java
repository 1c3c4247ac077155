import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import readers.fonts.Font;
import readers.fonts.Glyph;

class FontTest {

    @Test
    void trainedFontReadsDigitsAsTheyWereNamed() throws Exception {
        // digits.png draws 0 to 9; naming them in reverse shows that each glyph is stored under its own name
        BufferedImage digits = ImageIO.read(new File("tests/digits.png"));
        // This writes a font file into the project tree, and finally removes it whatever the
        // outcome.
        Font.TrainFont("trained_by_test", "9876543210", digits);
        try {
            assertEquals("9876543210", Font.LoadFont("trained_by_test").convertGlyphs(Glyph.split(digits)));
        } finally {
            Files.delete(Paths.get("readers", "fonts", "trained_by_test"));
        }
    }

    @Test
    void glyphsKeepTheirBottomRowAndTheOneAtTheRightEdge() throws Exception {
        // 0 is a 3x3 block; 1 is the same block less its bottom middle pixel, and ends at the picture's edge
        BufferedImage blocks = new BufferedImage(7, 3, BufferedImage.TYPE_INT_ARGB);
        // Column 3 stays blank, so the picture splits into two glyphs.
        for (int x : new int[] { 0, 1, 2, 4, 5, 6 }) {
            for (int y = 0; y < 3; y++) {
                // Pixel (5,2) is the only difference between the glyphs. A split that dropped the
                // bottom row would read both as 0, and one that missed x=6 would cut 1 short.
                blocks.setRGB(x, y, x == 5 && y == 2 ? 0 : 0xFFFFFFFF);
            }
        }
        Path font = Paths.get("readers", "fonts", "blocks_by_test");
        Font.TrainFont("blocks_by_test", "01", blocks);
        try {
            assertEquals("01", Font.LoadFont("blocks_by_test").convertGlyphs(Glyph.split(blocks)));
            // a font file that stops after digit 1 still reads
            Files.write(font, Files.readAllLines(font).subList(0, 6));
            assertEquals("01", Font.LoadFont("blocks_by_test").convertGlyphs(Glyph.split(blocks)));
        } finally {
            Files.delete(font);
        }
    }
}
