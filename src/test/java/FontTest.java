import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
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
        Font.TrainFont("trained_by_test", "9876543210", digits);
        try {
            assertEquals("9876543210", Font.LoadFont("trained_by_test").convertGlyphs(Glyph.split(digits)));
        } finally {
            Files.delete(Paths.get("readers", "fonts", "trained_by_test"));
        }
    }
}
