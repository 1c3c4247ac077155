import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import readers.ITGReader;
import readers.LoveLiveReader;

class ArcadeReaderTest {

    /** Runs the program as its own process in dir, as the README says; returns its output, the exit code last
     *  ("hung" if it has not ended within two minutes). */
    static List<String> run(Path dir, String... args) throws IOException, InterruptedException {
        // The child runs on this test's own JVM. Its class path is absolute because the child
        // starts in dir, not in the project root.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get("target", "classes").toAbsolutePath().toString(), "sigPlace"));
        command.addAll(List.of(args));
        File log = File.createTempFile("run", ".log");
        // Output goes to a file rather than a pipe, so a child that writes a lot never blocks
        // waiting for a reader. Stderr is merged into the same file.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = process.waitFor(2, TimeUnit.MINUTES);
        // Kills a child that is still running so it cannot outlive the test. This does no harm to
        // one that has already ended.
        process.destroyForcibly();
        List<String> output = new ArrayList<>(Files.readAllLines(log.toPath(), Charset.defaultCharset()));
        log.delete();
        // exitValue is read only when the child has ended, since it throws for a process still
        // running.
        output.add(ended ? Integer.toString(process.exitValue()) : "hung");
        return output;
    }

    /** Links the project's files that the program reads into dir, so that it runs there with a database of its own. */
    static void link(Path dir, String... names) throws IOException {
        for (String name : names) {
            // Targets are absolute because a relative target would resolve against dir. The file
            // system must allow symbolic links.
            Files.createSymbolicLink(dir.resolve(name), Paths.get(name).toAbsolutePath());
        }
    }

    @Test
    void builtInCheckPassesOnEverySampleScreenshot() throws Exception {
        List<String> output = run(Paths.get("."), "test");
        // Only the last two lines are checked: the summary, then the exit code.
        assertEquals(List.of("61/61passed!", "0"), output.subList(output.size() - 2, output.size()));
    }

    @Test
    void screenshotOfNoKnownGameIsNotRead() {
        BufferedImage grey = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = grey.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 1920, 1080);
        g.dispose();
        assertNull(ArcadeReader.interpret(grey));
    }

    @Test
    void ocrReadsTheTitleAndGlyphsStillReadTheNumbers() {
        LoveLiveReader reader = new LoveLiveReader();
        reader.interpretBoxes(Paths.get("tests", "lovelive1.png"));
        assertEquals("Night Rider", reader.getTitle());
        assertEquals(325415, reader.getScore());
    }

    static List<Integer> scores(Path file) throws IOException {
        List<Integer> scores = new ArrayList<>();
        for (String play : Files.readAllLines(file)) {
            scores.add(ArcadeReader.getScore(play));
        }
        return scores;
    }

    @Test
    void submittedPlaysAreKeptRankedAcrossRuns(@TempDir Path dir) throws Exception {
        link(dir, "readers", "tests", "runocr.py");
        // a picture of no known game and a file that is no picture are skipped, and the plays after them still filed
        ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("blank.png").toFile());
        Files.writeString(dir.resolve("notes.png"), "not a picture");
        // There are two runs, so the second must build on the database the first left in dir.
        run(dir, "tests/ddr1.png", "tests/ddr6.png");
        run(dir, "tests/ddr11.png", "blank.png", "notes.png", "tests/itg1.png");
        // ddr1, ddr6 and ddr11 are all "Silver Dream"; ddr11 scores lowest, so it is no record
        assertEquals(List.of(995410, 994790, 201760), scores(dir.resolve("database/DDRReader/Silver Dream")));
        assertEquals(List.of(8020), scores(dir.resolve("database/ITGReader/Night Rider")));
        // The second run's plays come ahead of the first run's.
        assertEquals(List.of(8020, 201760, 995410, 994790), scores(dir.resolve("database/recentplays")));
        // ddr11's 201760 is filed as a play but not as a record.
        assertEquals(List.of(8020, 995410, 994790), scores(dir.resolve("database/recentrecords")));
    }

    @Test
    void ocrOutputLargerThanAPipeHoldsIsReadWhole(@TempDir Path dir) throws Exception {
        link(dir, "readers", "tests");
        // stands in for the OCR of a picture full of text: 2,000 words, some 90 KB
        Files.writeString(dir.resolve("runocr.py"), "print([([[0, 0], [9, 0], [9, 9], [0, 9]], 'x', 0.5)] * 2000)\n");
        List<String> output = run(dir, "tests/itg1.png");
        // "0" rather than "hung" shows the program took in the whole output and finished.
        assertEquals("0", output.get(output.size() - 1));
        assertEquals(List.of(8020), scores(dir.resolve("database/recentplays")));
    }

    @Test
    void itgReadsBlankNumbersAsZeroAndFillsLargeAreas(@TempDir Path dir) throws Exception {
        BufferedImage shot = ImageIO.read(new File("tests/itg1.png"));
        Graphics2D g = shot.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(277, 174, 324, 171); // the whole title region one white area for its colour filter to fill
        g.setColor(Color.BLACK);
        g.fillRect(279, 443, 341, 170); // no digits in the percent and EX score regions
        g.dispose();
        ImageIO.write(shot, "png", dir.resolve("itg.png").toFile());
        ITGReader reader = new ITGReader();
        reader.interpretBoxes(dir.resolve("itg.png"), true);
        assertEquals(0, reader.getScore());
        assertEquals(0, reader.getPct());
        // The note count, which lies outside both painted areas, still reads.
        assertEquals(683, reader.getNotes()[0]);
    }
}
