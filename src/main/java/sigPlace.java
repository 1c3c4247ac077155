/*
 * Loads the score database from the database directory into public static fields when the class is
 * first used, then acts on the command-line arguments. No arguments prints usage, "test" runs the
 * reader's tests, "train" builds a font from an image, and anything else is taken as screenshot
 * paths.
 */
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import readers.fonts.Font;

/**
 * The program's start, and the holder of the score database that ArcadeReader.submitToDatabase files plays in:
 * game (reader class name) -> song -> stored plays, best first, as ArcadeReader's writer thread keeps them in
 * database/&lt;game&gt;/&lt;song&gt;, database/recentplays and database/recentrecords.
 */
public class sigPlace {
    /**
     * Outer key is a game's directory name, inner key a file name inside it; each file's lines
     * become one list.
     */
    public static HashMap<String, HashMap<String, List<String>>> SONG_DATABASE = new HashMap<>();
    public static List<String> RECENT_PLAYS;
    public static List<String> RECENT_RECORDS;

    static {
        try {
            RECENT_PLAYS = load(Paths.get("database", "recentplays"));
            RECENT_RECORDS = load(Paths.get("database", "recentrecords"));
            // listFiles returns null when the directory is missing or unreadable, so the next line
            // substitutes an empty array and the database starts empty.
            File[] games = new File("database").listFiles(File::isDirectory);
            for (File game : games == null ? new File[0] : games) {
                HashMap<String, List<String>> songs = new HashMap<>();
                for (File song : game.listFiles()) {
                    songs.put(song.getName(), load(song.toPath()));
                }
                SONG_DATABASE.put(game.getName(), songs);
            }
        } catch (IOException e) {
            // Any read failure aborts class initialization, so the program cannot start.
            throw new UncheckedIOException(e);
        }
    }

    static List<String> load(Path file) throws IOException {
        // A missing file yields an empty list that can still be appended to; lines are decoded
        // with the platform default charset.
        return Files.exists(file) ? new ArrayList<>(Files.readAllLines(file, Charset.defaultCharset())) : new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: sigPlace SCREENSHOT... | sigPlace test | sigPlace train FONT DIGITS IMAGE");
        } else if (args[0].equals("test")) {
            ArcadeReader.runTests();
        } else if (args[0].equals("train")) {
            // Needs at least four arguments: the font name, the digits and a readable image path.
            Font.TrainFont(args[1], args[2], ImageIO.read(new File(args[3])));
        } else {
            // Each argument, in the given order, is one screenshot.
            for (String screenshot : args) {
                ArcadeReader.submitToDatabase(Paths.get(screenshot));
            }
        }
    }
}
