/*
 * Works out which arcade rhythm game a result screenshot comes from by checking its shape and a
 * few pixel colours, and returns a matching Reader. It then either checks that reader's parsed
 * result against fixed expected values, or merges it into shared score collections that are
 * written to disk. Both paths call interpretBoxes on the chosen reader before they compare it or
 * read its title, score or text. runTests feeds a list of test screenshots through test, and the
 * first mismatch ends the process. submitToDatabase keeps each song's plays ordered by score and
 * caps the recent plays and recent records lists at 20, then rewrites the database files on a
 * background thread.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import readers.ColorRange;
import readers.DDRReader;
import readers.ITGReader;
import readers.LoveLiveReader;
import readers.PopnReader;
import readers.Reader;
import readers.SoundVoltexReader;
import readers.TestReader;

public class ArcadeReader {
	/**
	 * Counts how many test calls have started; success reports testsSucceeded against it. They are
	 * always equal when printed, because any failure exits before anything more is printed.
	 */
	static int testCount = 0;
	static int testsSucceeded = 0;
	/**
	 * Grade codes for each game, numbered from 0 in the order declared. test passes them straight
	 * to TestReader as the expected grade, so a value must match the grade number that game's
	 * reader produces.
	 */
	static final int DDR_AAA = 0, DDR_AAPLUS = 1, DDR_AA = 2, DDR_AAMINUS = 3, DDR_APLUS = 4, DDR_A = 5, DDR_AMINUS = 6,
			DDR_BPLUS = 7, DDR_B = 8, DDR_BMINUS = 9, DDR_CPLUS = 10, DDR_C = 11, DDR_CMINUS = 12, DDR_DPLUS = 13,
			DDR_D = 14, DDR_E = 15;
	static final int ITG_QUAD = 0, ITG_TRI = 1, ITG_DOUB = 2, ITG_STAR = 3, ITG_SPLUS = 4, ITG_S = 5, ITG_SMINUS = 6,
			ITG_APLUS = 7, ITG_A = 8, ITG_AMINUS = 9, ITG_BPLUS = 10, ITG_B = 11, ITG_BMINUS = 12, ITG_CPLUS = 13,
			ITG_C = 14, ITG_CMINUS = 15, ITG_D = 16, ITG_F = 17;
	static final int LOVELIVE_SSS = 0, LOVELIVE_SS = 1, LOVELIVE_S = 2, LOVELIVE_A = 3, LOVELIVE_B = 4, LOVELIVE_C = 5,
			LOVELIVE_D = 6;
	static final int POPN_S = 0, POPN_AAA = 1, POPN_AA = 2, POPN_A = 3, POPN_B = 4, POPN_C = 5, POPN_D = 6, POPN_E = 7;
	static final int SDVX_S = 0, SDVX_AAAPLUS = 1, SDVX_AAA = 2, SDVX_AAPLUS = 3, SDVX_AA = 4, SDVX_APLUS = 5,
			SDVX_A = 6, SDVX_B = 7, SDVX_C = 8, SDVX_D = 9;

	/**
	 * Loads the file with ImageIO and delegates to the image overload. An IOException is printed
	 * and turned into a null result, the same result as for an unrecognised image.
	 */
	static Reader interpret(Path input) {
		try {
			return interpret(ImageIO.read(input.toFile()));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Picks a reader from the image's layout and colours, or returns null if nothing matches. Both
	 * sample pixels are read before any test is made, so every landscape image must be at least 32
	 * pixels wide and 1013 tall.
	 */
	static Reader interpret(BufferedImage img) {
		if (img == null) // ImageIO could not decode the file
			return null;
		// Portrait screenshots are Sound Voltex; the rest are told apart by sample pixel colours
		if (img.getHeight() > img.getWidth()) {
			return new SoundVoltexReader();
		}
		// The Color is built with alpha kept, so the BLACK and WHITE checks below match only fully
		// opaque pixels of exactly that colour.
		Color c = new Color(img.getRGB(31, 41), true);
		ColorRange popnYellow = new ColorRange(245, 255, 235, 240, 70, 80);
		Color loveLivePixel = new Color(img.getRGB(27, 1012), true);
		ColorRange loveLivePink = new ColorRange(245, 255, 160, 170, 195, 205);
		// The order of checks matters. The pop'n range is tried first, then exact black for DDR,
		// then exact white for ITG, and the Love Live pixel is used only if none of these match.
		if (popnYellow.colorInRange(c))
			return new PopnReader();
		if (c.equals(Color.BLACK))
			return new DDRReader();
		if (c.equals(Color.WHITE))
			return new ITGReader();
		if (loveLivePink.colorInRange(loveLivePixel))
			return new LoveLiveReader();
		return null;
	}

	/**
	 * Convenience overload for games whose reader has no extra JSON fields; it expects an empty
	 * other string.
	 */
	static void test(String file, Class<?> testClass, int score, int grade, int[] judgements, int difficulty, double pct,
			int maxCombo) {
		test(file, testClass, score, grade, judgements, difficulty, pct, maxCombo, "");
	}

	/**
	 * Runs one fixture from the tests directory. It classifies the image, parses it with the
	 * two-argument interpretBoxes, then compares the result with a TestReader built from the
	 * expected values, first by class and then by equals.
	 */
	static void test(String file, Class<?> testClass, int score, int grade, int[] judgements, int difficulty, double pct,
			int maxCombo, String other) {
		testCount++;
		Reader test = interpret(Paths.get("tests", file));
		test.interpretBoxes(Paths.get("tests", file), true);
		Reader expected = new TestReader(score, grade, judgements, difficulty, pct, maxCombo, other);
		// The class is checked before the values, so a screenshot sent to the wrong reader is
		// reported as a type mismatch rather than as a long field-by-field difference.
		if (!testClass.isInstance(test)) {
			err(new Exception("Test \"" + file + "\" Failed:\n" + "Expected class type: " + testClass + " \n"
					+ "Actual:" + test.getClass()));
			return;
		} else if (!expected.equals(test)) {
			err(new Exception("Test \"" + file + "\" Failed:\n" + "Expected:" + expected + "\n" + "Actual:" + test));
			return;
		}
		success();
	}

	/**
	 * Reports a failure and stops the whole JVM. No later test runs, and any other thread is cut
	 * off too.
	 */
	public static void err(Exception e) {
		// Prints only the top stack frame, which is the line inside test where the Exception was
		// created.
		System.out.println(e.getStackTrace()[0]);
		System.out.println(e.getMessage());
		System.exit(1);
	}

	/**
	 * Counts a pass and prints a running tally such as "3/3passed!".
	 */
	public static void success() {
		testsSucceeded++;
		System.out.println(testsSucceeded + "/" + testCount + "passed!");
	}

	/**
	 * Fixture list. Each call gives the file, the expected reader class, score, grade, seven
	 * judgement counts, difficulty, percentage, max combo and, where present, the reader's extra
	 * JSON. Because err exits the JVM, the order here decides which later fixtures are never
	 * reached after a failure.
	 */
	public static void runTests() {
		test("ddr1.png", DDRReader.class, 994790, DDR_AAA, new int[] { 322, 77, 3, 0, 96, 1, 0 }, 9, 0, 287,
                "{\"ex\":1411,\"fast\":18,\"slow\":62,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr2.png", DDRReader.class, 875800, DDR_APLUS, new int[] { 333, 196, 108, 18, 10, 26, 0 }, 11, 0, 230,
				"{\"ex\":1529,\"fast\":105,\"slow\":217,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr3.png", DDRReader.class, 991000, DDR_AAA, new int[] { 414, 100, 10, 1, 83, 0, 0 }, 9, 0, 526,
				"{\"ex\":1701,\"fast\":16,\"slow\":95,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr4.png", DDRReader.class, 959410, DDR_AAPLUS, new int[] { 518, 187, 53, 0, 49, 10, 0 }, 10, 0, 310,
				"{\"ex\":2128,\"fast\":158,\"slow\":82,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr5.png", DDRReader.class, 996070, DDR_AAA, new int[] { 289, 47, 3, 0, 11, 0, 0 }, 12, 0, 339,
				"{\"ex\":997,\"fast\":14,\"slow\":36,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr6.png", DDRReader.class, 995410, DDR_AAA, new int[] { 375, 72, 2, 0, 17, 1, 0 }, 13, 0, 779,
				"{\"ex\":1322,\"fast\":20,\"slow\":54,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr7.png", DDRReader.class, 940300, DDR_AA, new int[] { 334, 102, 28, 3, 8, 15, 0 }, 14, 0, 100,
				"{\"ex\":1258,\"fast\":51,\"slow\":82,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr8.png", DDRReader.class, 978970, DDR_AAPLUS, new int[] { 405, 133, 21, 1, 13, 2, 0 }, 15, 0, 320,
				"{\"ex\":1541,\"fast\":72,\"slow\":83,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr9.png", DDRReader.class, 891770, DDR_APLUS, new int[] { 386, 182, 90, 13, 7, 27, 0 }, 16, 0, 211,
				"{\"ex\":1633,\"fast\":186,\"slow\":99,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr10.png", DDRReader.class, 867270, DDR_APLUS, new int[] { 313, 165, 92, 19, 32, 32, 0 }, 17, 0, 80,
				"{\"ex\":1457,\"fast\":166,\"slow\":110,\"playstyle\":\"\",\"diff\":\"\"}");
		test("ddr11.png", DDRReader.class, 201760, DDR_E, new int[] { 74, 39, 23, 10, 2, 18, 0 }, 18, 0, 65,
				"{\"ex\":329,\"fast\":62,\"slow\":10,\"playstyle\":\"\",\"diff\":\"\"}");
		// The ITG fixtures use the eight-argument overload, so their expected extra string is
		// empty and their max combo is 0.
		test("itg1.png", ITGReader.class, 8020, ITG_APLUS, new int[] { 683, 258, 354, 116, 6, 18, 0 }, 12, 87.28, 0);
		test("itg2.png", ITGReader.class, 7563, ITG_AMINUS, new int[] { 591, 246, 405, 152, 1, 36, 0 }, 12, 80.40, 0);
		test("itg3.png", ITGReader.class, 8012, ITG_AMINUS, new int[] { 653, 244, 344, 59, 3, 42, 0 }, 12, 81.90, 0);
		test("itg4.png", ITGReader.class, 8228, ITG_A, new int[] { 1480, 551, 679, 92, 5, 72, 0 }, 12, 84.95, 0);
		test("itg5.png", ITGReader.class, 6241, ITG_F, new int[] { 482, 185, 206, 79, 10, 42, 0 }, 12, 60.95, 0);
		test("itg6.png", ITGReader.class, 8069, ITG_APLUS, new int[] { 252, 99, 141, 30, 2, 5, 0 }, 12, 88.03, 0);
		test("itg7.png", ITGReader.class, 9170, ITG_STAR, new int[] { 209, 58, 36, 1, 1, 0, 0 }, 10, 97.16, 0);
		test("itg8.png", ITGReader.class, 9008, ITG_SPLUS, new int[] { 319, 75, 65, 8, 3, 0, 0 }, 13, 95.79, 0);
		test("itg9.png", ITGReader.class, 9032, ITG_STAR, new int[] { 445, 100, 95, 11, 1, 0, 0 }, 14, 96.08, 0);
		test("itg10.png", ITGReader.class, 6921, ITG_B, new int[] { 247, 108, 172, 113, 27, 13, 0 }, 15, 74.72,
				0);
		// Same expected values as the fixture before it, so the two screenshots must parse to
		// identical results.
		test("itg11.png", ITGReader.class, 6921, ITG_B, new int[] { 247, 108, 172, 113, 27, 13, 0 }, 15, 74.72,
				0);
		test("itg12.png", ITGReader.class, 3829, ITG_F, new int[] { 151, 72, 80, 50, 6, 17, 0 }, 16, 37.37, 0);
		test("itg13.png", ITGReader.class, 0, ITG_F, new int[] { 0, 0, 0, 0, 0, 6, 0 }, 17, 0, 0);
		test("itg14.png", ITGReader.class, 0, ITG_F, new int[] { 0, 0, 0, 0, 0, 6, 0 }, 18, 0, 0);
		test("itg15.png", ITGReader.class, 9497, ITG_DOUB, new int[] { 215, 40, 17, 0, 1, 0, 0 }, 9, 98.49, 0);
		// Love Live fixtures expect difficulty 0, and their percentage field holds values above
		// 100.
		test("lovelive1.png", LoveLiveReader.class, 325415, LOVELIVE_SSS, new int[] { 539, 4, 0, 0, 0, 0, 0 }, 0,
				119.80, 543);
		test("lovelive2.png", LoveLiveReader.class, 331923, LOVELIVE_SS, new int[] { 514, 96, 0, 0, 0, 0, 0 }, 0,
				116.80, 610);
		test("lovelive3.png", LoveLiveReader.class, 282182, LOVELIVE_SS, new int[] { 573, 45, 4, 3, 8, 0, 0 }, 0,
				115.90, 334);
		test("lovelive4.png", LoveLiveReader.class, 282182, LOVELIVE_SS, new int[] { 573, 45, 4, 3, 8, 0, 0 }, 0,
				115.9, 334);
		test("lovelive5.png", LoveLiveReader.class, 19454, LOVELIVE_SS, new int[] { 117, 11, 1, 0, 0, 0, 0 }, 0, 117.5,
				74);
		test("lovelive6.png", LoveLiveReader.class, 290746, LOVELIVE_SS, new int[] { 525, 104, 0, 1, 1, 0, 0 }, 0,
				116.3, 427);
		test("lovelive7.png", LoveLiveReader.class, 0, LOVELIVE_D, new int[] { 0, 0, 0, 0, 0, 0, 0 }, 0, 0, 0);
		test("lovelive8.png", LoveLiveReader.class, 140879, LOVELIVE_A, new int[] { 445, 16, 0, 0, 1, 0, 0 }, 0, 119,
				237);
		test("lovelive9.png", LoveLiveReader.class, 183644, LOVELIVE_SSS, new int[] { 452, 10, 0, 0, 0, 0, 0 }, 0, 119.5,
				462);
		test("lovelive10.png", LoveLiveReader.class, 143468, LOVELIVE_S, new int[] { 410, 12, 0, 1, 37, 0, 0 }, 0,
				109.1, 334);
		test("lovelive11.png", LoveLiveReader.class, 100456, LOVELIVE_B, new int[] { 303, 17, 0, 0, 119, 0, 0 }, 0, 82.3,
				235);
		test("lovelive12.png", LoveLiveReader.class, 70288, LOVELIVE_C, new int[] { 197, 16, 0, 0, 206, 0, 0 }, 0, 54.6,
				213);
		test("popn1.png", PopnReader.class, 83520, POPN_A, new int[] { 495, 238, 54, 44, 0, 0, 0 }, 0, 0, 78,
				"{\"failed\":false}");
		test("popn2.png", PopnReader.class, 81259, POPN_B, new int[] { 482, 310, 91, 36, 0, 0, 0 }, 0, 0, 112,
				"{\"failed\":false}");
		test("popn3.png", PopnReader.class, 79269, POPN_B, new int[] { 481, 396, 112, 37, 0, 0, 0 }, 0, 0, 99,
				"{\"failed\":false}");
		test("popn4.png", PopnReader.class, 80911, POPN_B, new int[] { 485, 322, 89, 40, 0, 0, 0 }, 0, 0, 157,
				"{\"failed\":false}");
		test("popn5.png", PopnReader.class, 78495, POPN_B, new int[] { 425, 297, 127, 35, 0, 0, 0 }, 0, 0, 127,
				"{\"failed\":false}");
		test("popn6.png", PopnReader.class, 80173, POPN_B, new int[] { 438, 305, 101, 26, 0, 0, 0 }, 0, 0, 153,
				"{\"failed\":false}");
		test("popn7.png", PopnReader.class, 79907, POPN_B, new int[] { 474, 369, 107, 34, 0, 0, 0 }, 0, 0, 122,
				"{\"failed\":false}");
		test("popn8.png", PopnReader.class, 80814, POPN_B, new int[] { 496, 286, 96, 50, 0, 0, 0 }, 0, 0, 103,
				"{\"failed\":false}");
		test("popn9.png", PopnReader.class, 82848, POPN_A, new int[] { 528, 322, 80, 28, 0, 0, 0 }, 0, 0, 202,
				"{\"failed\":false}");
		test("popn10.png", PopnReader.class, 81631, POPN_B, new int[] { 532, 342, 98, 32, 0, 0, 0 }, 0, 0, 145,
				"{\"failed\":false}");
		test("popn11.png", PopnReader.class, 80875, POPN_B, new int[] { 500, 310, 102, 36, 0, 0, 0 }, 0, 0, 123,
				"{\"failed\":false}");
		test("popn12.png", PopnReader.class, 81600, POPN_B, new int[] { 524, 339, 98, 33, 0, 0, 0 }, 0, 0, 199,
				"{\"failed\":false}");
		test("popn13.png", PopnReader.class, 87204, POPN_A, new int[] { 665, 293, 55, 18, 0, 0, 0 }, 0, 0, 420,
				"{\"failed\":false}");
		test("popn14.png", PopnReader.class, 83279, POPN_A, new int[] { 493, 285, 78, 27, 0, 0, 0 }, 0, 0, 332,
				"{\"failed\":false}");
		test("popn15.png", PopnReader.class, 86786, POPN_A, new int[] { 439, 215, 32, 9, 0, 0, 0 }, 0, 0, 276,
				"{\"failed\":false}");
		// The Sound Voltex fixtures carry the most detailed extra JSON: per-note-type counts and a
		// failed flag.
		test("sdvx1.png", SoundVoltexReader.class, 3019559, SDVX_D,
				new int[] { 13, 59, 31, 495, 34, 56, 582 }, 0, 0, 233, 
                "{\"ex\":1696,\"chip_scritical\":72,\"chip_critical\":65,\"chip_near\":115,\"chip_error\":240,\"long_scritical\":79,\"long_error\":93,"
                        		+ "\"vol_scritical\":344,\"vol_error\":262,\"failed\":true}");
		test("sdvx2.png", SoundVoltexReader.class, 2060643, SDVX_D,
				new int[] { 0, 3, 2, 160, 3, 0, 109 }, 0, 0, 87,
				"{\"ex\":361,\"chip_scritical\":5,\"chip_critical\":5,\"chip_near\":3,\"chip_error\":26,\"long_scritical\":53,\"long_error\":79,"
						+ "\"vol_scritical\":102,\"vol_error\":4,\"failed\":true}");
		test("sdvx3.png", SoundVoltexReader.class, 8759328, SDVX_A,
				new int[] { 14, 88, 141, 1460, 155, 156, 130 }, 0, 0, 257, 
                "{\"ex\":5816,\"chip_scritical\":408,\"chip_critical\":296,\"chip_near\":244,\"chip_error\":67,\"long_scritical\":423,\"long_error\":11,"
                        		+ "\"vol_scritical\":629,\"vol_error\":66,\"failed\":true}");
		test("sdvx4.png", SoundVoltexReader.class, 9129755, SDVX_APLUS,
				new int[] { 7, 84, 94, 1474, 99, 86, 75 }, 0, 0, 234, 
                "{\"ex\":4882,\"chip_scritical\":274,\"chip_critical\":193,\"chip_near\":170,\"chip_error\":32,\"long_scritical\":308,\"long_error\":13,"
                        		+ "\"vol_scritical\":892,\"vol_error\":37,\"failed\":true}");
		test("sdvx5.png", SoundVoltexReader.class, 9653667, SDVX_AAPLUS,
				new int[] { 1, 53, 88, 1517, 21, 12, 26 }, 0, 0, 593, 
                "{\"ex\":4119,\"chip_scritical\":173,\"chip_critical\":109,\"chip_near\":65,\"chip_error\":4,\"long_scritical\":375,\"long_error\":1,"
                        		+ "\"vol_scritical\":969,\"vol_error\":22,\"failed\":false}");
		test("sdvx6.png", SoundVoltexReader.class, 9498351, SDVX_AA,
				new int[] { 2, 70, 142, 1782, 43, 29, 55 }, 0, 0, 372, 
                "{\"ex\":5525,\"chip_scritical\":341,\"chip_critical\":185,\"chip_near\":99,\"chip_error\":8,\"long_scritical\":345,\"long_error\":17,"
                        		+ "\"vol_scritical\":1096,\"vol_error\":32,\"failed\":false}");
		test("sdvx7.png", SoundVoltexReader.class, 9498351, SDVX_AA,
				new int[] { 2, 70, 142, 1782, 43, 29, 55 }, 0, 0, 372, 
                "{\"ex\":5525,\"chip_scritical\":341,\"chip_critical\":185,\"chip_near\":99,\"chip_error\":8,\"long_scritical\":345,\"long_error\":17,"
                        		+ "\"vol_scritical\":1096,\"vol_error\":32,\"failed\":false}");
		test("sdvx8.png", SoundVoltexReader.class, 725020, SDVX_D,
				new int[] { 8, 15, 4, 148, 11, 16, 706 }, 0, 0, 21, 
                "{\"ex\":457,\"chip_scritical\":13,\"chip_critical\":15,\"chip_near\":31,\"chip_error\":201,\"long_scritical\":44,\"long_error\":241,"
                        		+ "\"vol_scritical\":91,\"vol_error\":272,\"failed\":true}");
	}

	/**
	 * Reads an integer score out of a stored play line. For {"score":994790,"grade":0} it starts
	 * just after "score": and stops at the next comma, giving 994790. The value must be followed
	 * by a comma and have no spaces before it, or parsing fails.
	 */
	public static int getScore(String json) {
		String toFind = "\"score\":";
		int i = json.indexOf(toFind) + toFind.length();
		return Integer.parseInt(json.substring(i, json.indexOf(",", i)));
	}
	/**
	 * Removes 21 punctuation characters from a song title. The result is used both as the per-song
	 * key and as a file name under database, so titles that differ only in these characters share
	 * one entry.
	 */
	public static String convertTitle(String title) {
		// Pattern.quote makes each character literal; without it, characters such as *, ?, +, |, {
		// and $ would be read as regex syntax. The replacement is empty, so nothing in it needs
		// quoting.
		return title
				.replaceAll(Pattern.quote("#"),"")
				.replaceAll(Pattern.quote("%"),"")
				.replaceAll(Pattern.quote("&"),"")
				.replaceAll(Pattern.quote("{"),"")
				.replaceAll(Pattern.quote("}"),"")
				.replaceAll(Pattern.quote("\\"),"")
				.replaceAll(Pattern.quote("<"),"")
				.replaceAll(Pattern.quote(">"),"")
				.replaceAll(Pattern.quote("*"),"")
				.replaceAll(Pattern.quote("\""),"")
				.replaceAll(Pattern.quote("?"),"")
				.replaceAll(Pattern.quote("'"),"")
				.replaceAll(Pattern.quote("/"),"")
				.replaceAll(Pattern.quote("$"),"")
				.replaceAll(Pattern.quote("!"),"")
				.replaceAll(Pattern.quote(":"),"")
				.replaceAll(Pattern.quote("@"),"")
				.replaceAll(Pattern.quote("+"),"")
				.replaceAll(Pattern.quote("`"),"")
				.replaceAll(Pattern.quote("|"),"")
				.replaceAll(Pattern.quote("="),"")
				;
	}

	/**
	 * Parses one screenshot and files the play into the shared collections held by sigPlace, then
	 * saves them. Unknown images are reported on stderr and change nothing.
	 */
	public static void submitToDatabase(Path p) {
		try {
			Reader r = interpret(ImageIO.read(p.toFile()));
			if (r == null) {
				System.err.println(p + " is not a screenshot of a known game.");
				return;
			}
			// Uses the one-argument interpretBoxes, unlike test, which passes true as a second
			// argument.
			r.interpretBoxes(p);
			HashMap<String, HashMap<String, List<String>>> db = sigPlace.SONG_DATABASE;
			List<String> rp = sigPlace.RECENT_PLAYS;
			List<String> rr = sigPlace.RECENT_RECORDS;
			// The collections are keyed first by the reader's simple class name, such as
			// DDRReader, and then by the converted title. New maps and lists are created here when
			// missing and stored back further down.
			HashMap<String, List<String>> songDB = db.getOrDefault(r.getClass().getSimpleName(), new HashMap<>());
			List<String> pastScores = songDB.getOrDefault(convertTitle(r.getTitle()), new ArrayList<String>());
			boolean added = false;
			// Keeps pastScores sorted by falling score. The new play goes in just before the first
			// stored play with a lower score. For stored scores 900000 and 850000, a new 870000 is
			// placed at index 1; it is not a record, but it is added to recent plays.
			for (int i = 0; i < pastScores.size(); i++) {
				if (getScore(pastScores.get(i)) < r.getScore()) {
					added = true;
					// Landing at index 0 means the new play beats every stored play for this song,
					// so it also goes to the front of recent records.
					if (i == 0) {
						rr.add(0, r.toString());
					}
					rp.add(0, r.toString());
					// Recent plays is kept at no more than 20 by dropping the oldest entry from
					// the end after each insert at the front.
					if (rp.size() > 20) {
						rp.remove(rp.size() - 1);
					}
					pastScores.add(i, r.toString());
					break;
				}
			}
			// Nothing stored scored lower, so the play goes at the end. Ties land here too, after
			// the equal scores, so an equal score never counts as a new record.
			if (!added) {
				pastScores.add(r.toString());
				if (pastScores.size() == 1) // a record only when the song had no plays
					rr.add(0, r.toString());
				rp.add(0, r.toString());
				if (rp.size() > 20) {
					rp.remove(rp.size() - 1);
				}
			}
			// At most one record is added per call, so a single removal keeps the list at 20 or
			// fewer.
			if (rr.size() > 20) {
				rr.remove(rr.size() - 1);
			}
			// This put is needed for a newly created list or map; for existing ones it stores back
			// the same object.
			songDB.put(convertTitle(r.getTitle()), pastScores);
			db.put(r.getClass().getSimpleName(), songDB);
			// Saving runs on a new thread, so this method returns before the files are written.
			// The thread writes the collections as they stand when it runs.
			new Thread() {
				public void run() {
					// Rewrites every song file of every game, not only the one just changed. Each
					// file holds one stored play per line, in score order.
					for (String type : sigPlace.SONG_DATABASE.keySet()) {
						for (String song : sigPlace.SONG_DATABASE.get(type).keySet()) {
							List<String> lines = sigPlace.SONG_DATABASE.get(type).get(song);
							try {
								Files.createDirectories(Paths.get("database", type));
								// CREATE with TRUNCATE_EXISTING replaces the whole file. Each
								// write has its own catch, so one failed file does not stop the
								// rest.
								Files.write(Paths.get("database", type, song), lines, Charset.defaultCharset(),
										StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
										StandardOpenOption.WRITE);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					try {
						// The recent lists are written after the song files to separate files
						// directly under database, in the platform's default charset.
						Files.write(Paths.get("database", "recentplays"), sigPlace.RECENT_PLAYS, Charset.defaultCharset(),
								StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						Files.write(Paths.get("database", "recentrecords"), sigPlace.RECENT_RECORDS, Charset.defaultCharset(),
								StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
