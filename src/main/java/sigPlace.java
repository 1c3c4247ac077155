import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import readers.fonts.Font;

/**
 * The program's start, and the holder of the score database that ArcadeReader.submitToDatabase files plays in:
 * game (reader class name) -> song -> stored plays, best first, and the recent plays and records.
 */
public class sigPlace {
    public static HashMap<String, HashMap<String, List<String>>> SONG_DATABASE = new HashMap<>();
    public static List<String> RECENT_PLAYS = new ArrayList<>();
    public static List<String> RECENT_RECORDS = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: sigPlace SCREENSHOT... | sigPlace test | sigPlace train FONT DIGITS IMAGE");
        } else if (args[0].equals("test")) {
            ArcadeReader.runTests();
        } else if (args[0].equals("train")) {
            Font.TrainFont(args[1], args[2], ImageIO.read(new File(args[3])));
        } else {
            for (String screenshot : args) {
                ArcadeReader.submitToDatabase(Paths.get(screenshot));
            }
        }
    }
}
