package dorlerel.pinball.highscores;

import java.util.List;

/**
 * A named ranking, its entries sorted by position. Positions may have gaps.
 */
public class HighscoreTable {
    private final String name;
    private final List<HighscoreEntry> entries;

    public HighscoreTable(String name, List<HighscoreEntry> entries) {
        this.name = name;
        this.entries = entries;
    }

    public String getName() {
        return name;
    }

    public List<HighscoreEntry> getEntries() {
        return entries;
    }
}
