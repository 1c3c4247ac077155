/*
 * Reads values from a results screenshot: fixed boxes are cut from the image, most boxes are
 * recolored by a per-box filter so that only marked strokes stay as opaque magenta on a
 * transparent background, and the boxes are stacked into one image for OCR. The constructor fixes
 * the boxes, and their position in that list is the index that ColorFilter, interpretImage and
 * interpretResults switch on. interpretBoxes drives a run: it filters each box, picks the rank
 * from the raw colors of the rank box, turns some boxes into text with bitmap fonts, writes
 * result.png, and passes OCR text and glyph text to interpretOutput.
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

public class LoveLiveReader extends Reader {

	List<Box> extraRegions = new ArrayList<Box>();

	static int lastJump = 0;

	/**
	 * Indices follow call order: 0 score, 1 rank, 2 to 6 note counts, 7 and 8 diff and title, 9
	 * percentage, 10 max combo, 11 difficulty. Inserting or moving a call shifts every switch that
	 * uses these indices.
	 */
	public LoveLiveReader() {
		super();
		addRegion(new Box(713, 401, 232, 50), true);//SCORE
		addRegion(new Box(867, 710, 286, 156));//RANK

		extraRegions.add(new Box(65, 604, 250, 53));//PERF
		extraRegions.add(new Box(65, 680, 250, 53));//GREAT
		extraRegions.add(new Box(65, 760, 250, 53));//GOOD
		extraRegions.add(new Box(65, 840, 250, 53));//BAD
		extraRegions.add(new Box(65, 920, 250, 53));//MISS

		addRegion(new Box(509, 606, 190, 54), true);//PERF
		addRegion(new Box(509, 680, 190, 54), true);//GREAT
		addRegion(new Box(509, 760, 190, 54), true);//GOOD
		addRegion(new Box(509, 840, 190, 54), true);//BAD
		addRegion(new Box(509, 920, 190, 54), true);//MISS

		addRegion(new Box(26, 374, 265, 36));//Diff
		addRegion(new Box(277, 165, 572, 40));//TITLE
		addRegion(new Box(716, 502, 226, 45), true);//PERCENTAGE
		addRegion(new Box(782, 452, 158, 50), true);//MAX COMBO
		addRegion(new Box(100, 470, 84, 42));//DIFFICULTY
		init();
	}

	/**
	 * mode is the region index from interpretBoxes, so indices with no case (1 for rank and 7)
	 * come back unchanged, and the rank detection relies on that. Each case seeds seek from pixels
	 * in a narrow key range, passing a wider fill range and a marker color, then clears what is
	 * not marked.
	 */
	void ColorFilter(int[] pixels, int mode, int width) {
		switch (mode) {
		case 0: {
			ColorRange keyRange = new ColorRange(240, 255, 130, 150, 0, 10);// number
																			// key
																			// color
			ColorRange fillRange = new ColorRange(140, 255, 120, 255, 0, 180);// fill
			Color c = Color.MAGENTA;
			for (int p = 0; p < pixels.length; p++) {
				if (keyRange.colorInRange(new Color(pixels[p], true)))
					seek(pixels, p, fillRange, c, width);
			}
			// Color.equals compares the full ARGB value, so a pixel survives only as fully opaque
			// magenta. Everything else becomes TRANSPARENT, including any key pixel that seek did
			// not repaint.
			for (int p = 0; p < pixels.length; p++) {
				if (!new Color(pixels[p], true).equals(Color.MAGENTA)) {
					pixels[p] = TRANSPARENT;
				}
			}
			break;
		}
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 11: {
			ColorRange keyRange = new ColorRange(255, 255, 255, 255, 255, 255);// white
																				// fill
			ColorRange fillRange = new ColorRange(240, 255, 240, 255, 240, 255);
			Color c = Color.MAGENTA;
			for (int p = 0; p < pixels.length; p++) {
				if (keyRange.colorInRange(new Color(pixels[p], true)))
					seek(pixels, p, fillRange, c, width);
			}
			for (int p = 0; p < pixels.length; p++) {
				if (!new Color(pixels[p], true).equals(Color.MAGENTA))
				{
					pixels[p] = TRANSPARENT;
				}
			}
			break;
		}
		// Marks with red rather than magenta so that a second seek pass along row 30 can tell
		// painted pixels apart. The last loop turns the remaining red into magenta so the output
		// matches the other regions.
		case 9: {
			ColorRange keyRange = new ColorRange(0, 80, 135, 190, 75, 145);
			ColorRange fillRange = new ColorRange(0, 200, 135, 240, 75, 240);
			Color c = Color.RED;
			for (int p = 0; p < pixels.length; p++) {
				if (keyRange.colorInRange(new Color(pixels[p], true)))
					seek(pixels, p, fillRange, c, width);
			}
			ColorRange jumpRange = new ColorRange(255, 255, 0, 0, 0, 0);
			Color transparent = new Color(TRANSPARENT, true);
			// look for jumps along row 30
			for (int p = 0; p < width; p++) {
				// Row 30 starts at offset 30 * width, so the box must be more than 30 rows tall
				// (the percentage box has 45). This seek overload gets exact red as its range and
				// transparent as its color, and it returns a column; the loop resumes one past
				// that column, so the run it handled is not scanned again.
				if (pixels[30 * width + p] == Color.RED.getRGB()) {
					System.out.println("Start Jump: " + p);
					p = seek(pixels, 30 * width + p, jumpRange, transparent, width, p);
					System.out.println("End Jump: " + p);
				}
			}
			// Pixels that the row-30 pass repainted transparent are dropped here along with the
			// rest.
			for (int p = 0; p < pixels.length; p++) {
				if (!new Color(pixels[p], true).equals(Color.RED)) {
					pixels[p] = TRANSPARENT;
				} else
					pixels[p] = Color.MAGENTA.getRGB();
			}
			break;
		}
		case 10: {
			ColorRange keyRange = new ColorRange(240, 255, 30, 50, 0, 5);
			ColorRange fillRange = new ColorRange(180, 255, 10, 220, 0, 180);
			Color c = Color.MAGENTA;
			for (int p = 0; p < pixels.length; p++) {
				if (keyRange.colorInRange(new Color(pixels[p], true)))
					seek(pixels, p, fillRange, c, width);
			}
			for (int p = 0; p < pixels.length; p++) {
				if (!new Color(pixels[p], true).equals(Color.MAGENTA)) {
					pixels[p] = TRANSPARENT;
				}
			}
			break;
		}
		case 400:
		case 401:
		case 403:
		case 404: {
			ColorRange keyRange = new ColorRange(255, 255, 255, 255, 255, 255);// white
																				// fill
			ColorRange fillRange = new ColorRange(220, 255, 220, 255, 220, 255);
			Color c = Color.RED;
			for (int p = 0; p < pixels.length; p++) {
				if (keyRange.colorInRange(new Color(pixels[p], true)))
					seek(pixels, p, fillRange, c, width);
			}
			ColorRange jumpRange = new ColorRange(255, 255, 0, 0, 0, 0);
			Color transparent = new Color(TRANSPARENT, true);
			// look for jumps along row 30
			for (int p = 0; p < width; p++) {
				if (pixels[30 * width + p] == Color.RED.getRGB()) {
					System.out.println("Start Jump: " + p);
					p = seek(pixels, 30 * width + p, jumpRange, transparent, width, p);
					System.out.println("End Jump: " + p);
				}
			}
			for (int p = 0; p < pixels.length; p++) {
				if (!new Color(pixels[p], true).equals(Color.RED)) {
					pixels[p] = TRANSPARENT;
				} else
					pixels[p] = Color.MAGENTA.getRGB();
			}
			break;
		}
		case 402: {
			ColorRange keyRange = new ColorRange(80, 120, 100, 130, 100, 140);// grey
																				// fill
			ColorRange fillRange = new ColorRange(220, 255, 220, 255, 220, 255);
			Color c = Color.MAGENTA;
			// Seeds one row above each grey key pixel (p - width) rather than on the pixel itself.
			for (int p = 0; p < pixels.length; p++) {
				if (keyRange.colorInRange(new Color(pixels[p], true)))
					seek(pixels, p - width, fillRange, c, width);
			}
			for (int p = 0; p < pixels.length; p++) {
				if (!new Color(pixels[p], true).equals(Color.MAGENTA)) {
					pixels[p] = TRANSPARENT;
				}
			}
			break;
		}
		}
	}

	/**
	 * The default threshold is 64 * 64 = 4096 pixels, about 9% of the 44616 pixels in the 286 by
	 * 156 rank box.
	 */
	boolean checkRank(ColorRange range, int[] pixels) {
		return checkRank(range, pixels, 64 * 64);
	}

	/**
	 * Counts matching pixels over the whole array and returns true only when the count is strictly
	 * greater than threshold, so exactly 4096 matches counts as no match.
	 */
	boolean checkRank(ColorRange range, int[] pixels, int threshold) {
		int count = 0;
		for (int p = 0; p < pixels.length; p++) {
			if (range.colorInRange(new Color(pixels[p], true)))
				count++;
		}
		System.out.println("Found " + count + " pixels.");
		return count > threshold;
	}

	@Override
	public void interpretBoxes(Path path, boolean glyphsOnly) {
		// The composite stacks every box at x 0 with REGION_PADDING below each one, so its height
		// is the sum of h + REGION_PADDING and its width is the widest box, 572 from the title
		// box.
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
				// Copies the screen pixels of the box into sub. BufferedImage.getRGB may throw
				// ArrayIndexOutOfBoundsException when a box reaches past the screenshot, and
				// nothing here catches it.
				sub.setRGB(0, 0, readRegions.get(k).w, readRegions.get(k).h,
						img.getRGB(readRegions.get(k).x, readRegions.get(k).y, readRegions.get(k).w, readRegions.get(k).h,
								null, 0, readRegions.get(k).w),
						0, readRegions.get(k).w);
				int[] subpixels = sub.getRGB(0, 0, readRegions.get(k).w, readRegions.get(k).h, null, 0,
						readRegions.get(k).w);
				// k doubles as the filter mode, so each box's filter is tied to its position in
				// readRegions.
				ColorFilter(subpixels, k, readRegions.get(k).w);

				sub.setRGB(0, 0, readRegions.get(k).w, readRegions.get(k).h, subpixels, 0, readRegions.get(k).w);
				// sub.png is rewritten on every pass, so after the loop it holds only the last
				// box.
				ImageIO.write(sub, "png", new File("sub.png"));

				// m is the running top edge of this box inside the composite.
				complete.setRGB(0, m, readRegions.get(k).w, readRegions.get(k).h, subpixels, 0, readRegions.get(k).w);
				// FIND RANK
				if (k == 1) {
					// subpixels still hold raw colors here, because ColorFilter has no case for
					// index 1.
					ColorRange rank6Range = new ColorRange(130, 160, 130, 190, 200, 250);// Rank6
					ColorRange rank5Range = new ColorRange(50, 200, 180, 230, 10, 115);// Rank5
					ColorRange rank4Range = new ColorRange(240, 252, 0, 140, 150, 200);// Rank4
					ColorRange rank3Range = new ColorRange(180, 230, 40, 200, 230, 250);// Rank3
					ColorRange rank2Range = new ColorRange(245, 255, 150, 255, 0, 100);// Rank2
					// Rank0 and Rank1 are told apart by single sampled pixels
					Color rank0Pixel = new Color(sub.getRGB(269, 19), true);
					System.out.println(rank0Pixel);
					ColorRange rank0Range = new ColorRange(245, 255, 60, 190, 0, 150);// Rank0
					Color rank1Pixel = new Color(sub.getRGB(228, 19), true);
					ColorRange rank1Range = new ColorRange(245, 255, 60, 190, 0, 150);// Rank1
					System.out.println(rank1Pixel);
					// The first match wins: ranks 6, 5, 4 and 3 are tried by pixel count, then 0
					// and 1 by their sampled pixels, and 2 last by count. When nothing matches,
					// rank keeps its earlier value.
					if (checkRank(rank6Range, subpixels)) {
						rank = 6;
					} else if (checkRank(rank5Range, subpixels)) {
						rank = 5;
					} else if (checkRank(rank4Range, subpixels)) {
						rank = 4;
					} else if (checkRank(rank3Range, subpixels)) {
						rank = 3;
					} else if (rank0Range.colorInRange(rank0Pixel)) {
						rank = 0;
					} else if (rank1Range.colorInRange(rank1Pixel)) {
						rank = 1;
					} else if (checkRank(rank2Range, subpixels)) {
						rank = 2;
					}
				}

				// index always equals k, so glyphData lines up with region indices, and regions
				// without a font get an empty string.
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
				// With glyphsOnly set, the OCR arrays are empty and only the bitmap font text is
				// passed on.
				interpretOutput(new String[0], new String[0], glyphData);
			}
			g.dispose();
		} catch (IOException e) {
			// After an IOException the trace is printed and interpretOutput is not called, so the
			// result fields keep whatever they held before.
			e.printStackTrace();
		}

	}

	/**
	 * Each input entry is one region's text at its box index, split into lines for the converters.
	 * Indices 1 and 7 have no case, because rank is set in interpretBoxes. The result is this
	 * reader's toString.
	 */
	@Override
	String interpretResults(String[] input) {
		for (int i = 0; i < input.length; i++) {
			String[] data = input[i].split(Pattern.quote("\n"));
			switch (i) {
			case 0:// SCORE
				score = convertToInt(data);
				break;
			case 2:// PERF
				notes[0] = convertToInt("PERFECT", data);
				break;
			case 3:// GREAT
				notes[1] = convertToInt("GREAT", data);
				break;
			case 4:// GOOD
				notes[2] = convertToInt("GOOD", data);
				break;
			case 5:// BAD
				notes[3] = convertToInt("BAD", data);
				break;
			case 6:// MISS
				notes[4] = convertToInt("MISS", data);
				break;
			case 8:// TITLE
				title = convertToString(data);
				break;
			case 9:// PERCENTAGE
				pct = convertToDouble(data);
				break;
			case 10:// MAX COMBO
				maxcombo = convertToInt(data);
				break;
			case 11:// difficulty
				difficulty = convertToInt(data);
				break;
			}
		}
		return this.toString();
	}

	/**
	 * Only regions 0, 2 to 6, 9 and 10 are read with bitmap fonts; any other index gives an empty
	 * string.
	 */
	private String interpretImage(BufferedImage sub, int region) {
		switch (region) {
		case 0: // score
		case 10:// max combo
			return Font.FONT_LOVELIVE_SCORE.convertGlyphs(Glyph.split(sub));
		case 2:// PERF
		case 3:// GREAT
		case 4:// GOOD
		case 5:// BAD
		case 6:// MISS
			return Font.FONT_LOVELIVE_NOTECOUNT.convertGlyphs(Glyph.split(sub));
		case 9:
			Font font = Font.FONT_LOVELIVE_PCT;
			List<Glyph> data = Glyph.split(sub);
			// Needs at least three glyphs, or remove throws. With six glyphs, index 3 is removed
			// first and then the new last one (originally index 5), leaving four. If those convert
			// to 9853 the result is 985.3, since the point goes before the final character. The
			// substring arithmetic assumes one output character per remaining glyph.
			data.remove(data.size() - 3);
			data.remove(data.size() - 1);
			String out = font.convertGlyphs(data);
			out = out.substring(0, data.size() - 1) + "." + out.substring(data.size() - 1, data.size());
			return out;
		default:
			return "";
		}
	}

	/**
	 * Returns the index of the first name contained in s, checked from easy to challenge, or -1
	 * when none matches. Only the names are lowercased, so s must already be lowercase to match,
	 * and a null s throws.
	 */
	int getDifficulty(String s) {
		String[] diffmap = new String[] { "easy", "normal", "hard", "master", "challenge" };
		for (int i = 0; i < diffmap.length; i++) {
			if (s.contains(diffmap[i].toLowerCase()))
				return i;
		}
		return -1;
	}
}
