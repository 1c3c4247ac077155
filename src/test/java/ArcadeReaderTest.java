import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import readers.LoveLiveReader;

class ArcadeReaderTest {

    /** Runs the program as its own process in dir, as the README says; returns its output, the exit code last. */
    static List<String> run(Path dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get("target", "classes").toAbsolutePath().toString(), "sigPlace"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        List<String> output = new ArrayList<>();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            lines.lines().forEach(output::add);
        }
        output.add(Integer.toString(process.waitFor()));
        return output;
    }

    @Test
    void builtInCheckPassesOnEverySampleScreenshot() throws Exception {
        List<String> output = run(Paths.get("."), "test");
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
        for (String shared : new String[] { "readers", "tests", "runocr.py" }) {
            Files.createSymbolicLink(dir.resolve(shared), Paths.get(shared).toAbsolutePath());
        }
        run(dir, "tests/ddr1.png", "tests/ddr6.png");
        run(dir, "tests/ddr11.png", "tests/itg1.png");
        // ddr1, ddr6 and ddr11 are all "Silver Dream"; ddr11 scores lowest, so it is no record
        assertEquals(List.of(995410, 994790, 201760), scores(dir.resolve("database/DDRReader/Silver Dream")));
        assertEquals(List.of(8020), scores(dir.resolve("database/ITGReader/Night Rider")));
        assertEquals(List.of(8020, 201760, 995410, 994790), scores(dir.resolve("database/recentplays")));
        assertEquals(List.of(8020, 995410, 994790), scores(dir.resolve("database/recentrecords")));
    }
}
