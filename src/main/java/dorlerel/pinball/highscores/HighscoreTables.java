package dorlerel.pinball.highscores;

import java.util.List;

/**
 * All tables the server sent; never empty, since the GUI divides by the count.
 */
public class HighscoreTables {
    private final List<HighscoreTable> tables;

    public HighscoreTables(List<HighscoreTable> tables) {
        this.tables = tables;
    }

    public int getTableCount() {
        return tables.size();
    }

    public List<HighscoreTable> getTables() {
        return tables;
    }
}
