package readers;

import java.nio.file.Path;

/**
 * Reader filled directly from constructor values. It reads no image.
 */
public class TestReader extends Reader {
    /**
     * Manual setup for the reader
     * @param score See Reader
     * @param rank See Reader
     * @param notes See Reader
     * @param difficulty See Reader
     * @param pct See Reader
     * @param maxcombo See Reader
     */
    public TestReader(int score, int rank, int[] notes, int difficulty, double pct, int maxcombo){
        // other defaults to empty.
        this(score, rank, notes, difficulty, pct, maxcombo, "");
    }

    /**
     * See Reader
     */
    public TestReader(int score, int rank, int[] notes, int difficulty, double pct, int maxcombo, String other){
        this.score 	= score;
        this.rank 	= rank;
        // Keeps the caller's array, so later changes to it show through.
        this.notes 	= notes;
        this.difficulty = difficulty;
        this.pct 	= pct;
        this.maxcombo = maxcombo;
        this.other = other;
    }


    /**
     * Not used
     * @param filePath
     */
    @Override
    public void interpretBoxes(Path filePath, boolean glyphsOnly) {

    }

    /**
     * Not used
     * @param res
     * @return
     */
    @Override
    String interpretResults(String[] res) {
        // Returns null, so callers get no result text from this reader.
        return null;
    }
}
