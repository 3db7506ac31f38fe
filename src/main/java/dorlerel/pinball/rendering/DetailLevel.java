/*
 * Detail levels arranged as a tree by parent: NORMAL is the root and has a null parent, and
 * TOPVIEW's parent is LOW, whose parent is NORMAL.
 */
package dorlerel.pinball.rendering;

public enum DetailLevel {
    NORMAL, HIGH(NORMAL), LOW(NORMAL), TOPVIEW(LOW), PHYSICS(NORMAL), TOPSHOT(NORMAL);

    public static DetailLevel DEFAULT = NORMAL;

    private DetailLevel parent;

    private DetailLevel(DetailLevel parent) {
        this.parent = parent;
    }

    private DetailLevel() {
        this(null);
    }

    public DetailLevel getParent() {
        return parent;
    }
}
