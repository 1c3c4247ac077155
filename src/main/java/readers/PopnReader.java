/*
 * Reads values from a results screenshot with the same cut, filter, stack and OCR flow as the
 * reader above, but it hands the filtering to process and derives the rank from the score. The
 * constructor's box order is the index that ColorFilter, interpretImage and interpretResults
 * switch on. interpretBoxes also samples one raw pixel in the last box to set failed, and
 * interpretResults later folds failed and the score into other and rank.
 */
package readers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import readers.fonts.Font;
import readers.fonts.Glyph;

public class PopnReader extends Reader {

	List<Box> extraRegions = new ArrayList<Box>();

	static int lastJump = 0;

	/**
	 * The shown code only ever sets this to true, so once a failed play is seen it stays set for
	 * later screenshots read by the same instance.
	 */
	boolean failed = false;

	/**
	 * Indices follow call order: 0 score, 1 to 4 note counts, 5 combo, 6 difficulty, 7 title, 8 an
	 * unlabeled box, 9 the failed-check strip. The title box, 547 wide, sets the composite width.
	 */
	public PopnReader() {
		super();
		addRegion(new Box(941, 609, 275, 54), true);// SCORE

		// notes
		addRegion(new Box(1060, 684, 157, 40), true);// COOL
		addRegion(new Box(1060, 724, 157, 39), true);// GREAT
		addRegion(new Box(1060, 761, 157, 40), true);// GOOD
		addRegion(new Box(1060, 800, 157, 40), true);// BAD
		addRegion(new Box(1060, 858, 157, 42), true);// COMBO

		addRegion(new Box(970, 288, 271, 50));// DIFFICULTY
		addRegion(new Box(689, 345, 547, 128));// TITLE
		addRegion(new Box(502, 23, 314, 288));

		addRegion(new Box(692, 525, 532, 16));// failed check

		extraRegions.add(new Box(699, 616, 179, 44));
		extraRegions.add(new Box(712, 680, 164, 40));
		extraRegions.add(new Box(712, 721, 168, 38));
		extraRegions.add(new Box(712, 759, 150, 40));
		extraRegions.add(new Box(712, 800, 101, 38));
		extraRegions.add(new Box(708, 861, 170, 39));
		extraRegions.add(new Box(970, 290, 194, 47));
		init();
	}

	/**
	 * mode is the region index. Indices 7, 8 and 9 have no case, so those boxes keep their raw
	 * colors, and the failed check depends on that. Each case passes twelve channel bounds to
	 * process.
	 */
	void ColorFilter(int[] pixels, int mode, int width) {
		switch (mode) {
		case 0:// score
			process(pixels, width, 240, 255, 100, 130, 0, 10, 240, 255, 100, 255, 0, 100);
			break;
		case 1:// cool
			process(pixels, width, 230, 255, 0, 10, 230, 255, 230, 255, 0, 150, 230, 255);
			break;
		case 2:// great
			process(pixels, width, 240, 255, 180, 225, 0, 10, 240, 255, 170, 255, 0, 145);
			break;
		case 3:// good
			process(pixels, width, 240, 244, 0, 40, 0, 10, 240, 255, 0, 180, 0, 255);
			break;
		case 4:// bad
			process(pixels, width, 90, 120, 190, 220, 240, 255, 85, 255, 165, 255, 220, 255);
			break;
		case 5:// combo
			process(pixels, width, 0, 10, 0, 60, 240, 255, 0, 20, 0, 100, 240, 255);
			break;
		case 6:// difficulty
			process(pixels, width, 240, 255, 230, 255, 0, 40, 240, 255, 230, 255, 0, 240);
			break;
		case 400:
			process(pixels, width, 240, 255, 0, 10, 0, 10, 240, 255, 0, 10, 0, 10);
			break;
		case 401:
			process(pixels, width, 230, 255, 0, 10, 240, 255, 230, 255, 0, 10, 240, 255);
			break;
		case 402:
			process(pixels, width, 240, 255, 200, 255, 0, 10, 240, 255, 200, 255, 0, 10);
			break;
		case 403:
			process(pixels, width, 240, 255, 0, 50, 0, 10, 240, 255, 0, 50, 0, 10);
			break;
		case 404:
			process(pixels, width, 90, 120, 180, 220, 240, 255, 85, 120, 160, 220, 180, 255);
			break;
		case 405:
			process(pixels,width,0,20,0,80,240,255,0,20,0,80,240,255);
			break;
		case 406:
			process(pixels,width,240,255,240,255,240,255,210,255,210,255,210,255);
			break;
		}
	}

	@Override
	public void interpretBoxes(Path path, boolean glyphsOnly) {
		int fheight = 0;
		int fwidth = 0;
		int index = 0;
		for (int r = 0; r < readRegions.size(); r++) {
			fheight += readRegions.get(r).h + REGION_PADDING;
			if (readRegions.get(r).w > fwidth)
				fwidth = readRegions.get(r).w;
		}
		try {
			BufferedImage img = ImageIO.read(path.toFile());
			BufferedImage complete = new BufferedImage(fwidth, fheight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = complete.createGraphics();
			int m = 0;
			for (int k = 0; k < readRegions.size(); k++) {
				BufferedImage sub = new BufferedImage(readRegions.get(k).w, readRegions.get(k).h,
						BufferedImage.TYPE_INT_ARGB);
				sub.setRGB(0, 0, readRegions.get(k).w, readRegions.get(k).h,
						img.getRGB(readRegions.get(k).x, readRegions.get(k).y, readRegions.get(k).w, readRegions.get(k).h,
								null, 0, readRegions.get(k).w),
						0, readRegions.get(k).w);
				int[] subpixels = sub.getRGB(0, 0, readRegions.get(k).w, readRegions.get(k).h, null, 0,
						readRegions.get(k).w);
				ColorFilter(subpixels, k, readRegions.get(k).w);

				sub.setRGB(0, 0, readRegions.get(k).w, readRegions.get(k).h, subpixels, 0, readRegions.get(k).w);
				ImageIO.write(sub, "png", new File("sub.png"));

				complete.setRGB(0, m, readRegions.get(k).w, readRegions.get(k).h, subpixels, 0, readRegions.get(k).w);
				// a sampled pixel outside the expected color marks a failed play
				if (k == 9) {
					// Point (365, 5) lies inside the 532 by 16 strip. Its unfiltered color must
					// fall in the 230-255, 70-90, 80-105 range, or the play is marked failed.
					Color f = new Color(sub.getRGB(365, 5), true);
					if (!new ColorRange(230, 255, 70, 90, 80, 105).colorInRange(f))
						failed = true;
				}

				// index tracks k, so glyphData entries match box indices.
				glyphData[index++] = interpretImage(sub, k);
				m += readRegions.get(k).h + REGION_PADDING;
			}
			Path out = Paths.get("result.png");
			ImageIO.write(complete, "png", out.toFile());
			if (!glyphsOnly) {
				String ocrOutput = readAllBoxes(out);
				String[] ocrLines = ocrOutput.split(Pattern.quote("\n"));
				String[] jpData = parseOutCommas(ocrLines[0]).split(Pattern.quote(","));
				String[] enData = parseOutCommas(ocrLines[2]).split(Pattern.quote(","));
				trimAllData(jpData);
				trimAllData(enData);
				System.out.println(Arrays.toString(jpData));
				System.out.println(Arrays.toString(enData));
				System.out.println(Arrays.toString(glyphData));
				interpretOutput(jpData, enData, glyphData);
			} else {
				interpretOutput(new String[0], new String[0], glyphData);
			}
			g.dispose();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Boxes 0 to 5 are read with bitmap fonts: score, note counts for 1 to 4, and combo each use
	 * their own font. Every other index, including 6 and 7, gives an empty string.
	 */
	private String interpretImage(BufferedImage sub, int region) {
		switch (region) {
		case 0: // score
			return Font.FONT_POPN_SCORE.convertGlyphs(Glyph.split(sub));
		case 1:
		case 2:
		case 3:
		case 4:
			return Font.FONT_POPN_NOTECOUNT.convertGlyphs(Glyph.split(sub));
		case 5:
			return Font.FONT_POPN_COMBO.convertGlyphs(Glyph.split(sub));
		case 6:
			return "";
		case 7:
			return "";
		}
		return "";
	}

	/**
	 * Cases run in input order, so score is already set from entry 0 by the time entry 9 derives
	 * the rank. Input with fewer than ten entries leaves other and rank untouched.
	 */
	@Override
	String interpretResults(String[] input) {
		for (int i = 0; i < input.length; i++) {
			String[] data = input[i].split(Pattern.quote("\n"));
			switch (i) {
			case 0:// score
				score = convertToInt("SCORE", data);
				break;
			case 1:// cool
				notes[0] = convertToInt("COOL", data);
				break;
			case 2:// great
				notes[1] = convertToInt("GREAT", data);
				break;
			case 3:// good
				notes[2] = convertToInt("GOOD", data);
				break;
			case 4:// bad
				notes[3] = convertToInt("BAD", data);
				break;
			case 5:// COMBO
				maxcombo = convertToInt("COMBO", data);
				break;
			case 6:// difficulty
				difficulty = convertToInt(data);
				break;
			case 7:// Title
				title = convertToString(data);
				break;
			case 9:
				other = "{\"failed\":" + failed + "}";
				// A higher score gives a lower rank number: 96500 gives 1 and 49999 gives 7. A
				// failed play is raised to at least 3, so a failed 96500 becomes 3 while a failed
				// 40000 stays 7.
				if (score >= 98000)
					rank = 0;
				else if (score >= 95000)
					rank = 1;
				else if (score >= 90000)
					rank = 2;
				else if (score >= 82000)
					rank = 3;
				else if (score >= 72000)
					rank = 4;
				else if (score >= 62000)
					rank = 5;
				else if (score >= 50000)
					rank = 6;
				else
					rank = 7;
				if (failed) {
					rank = Math.max(rank, 3);
				}
				break;
			}
		}

		return this.toString();
	}
}
