package dorlerel.pinball.world.table;

/**
 * Demo effects used while playing.
 */
public enum DemoEffect {
	/**
	 * The constant name and the display name are separate; getName() returns the display string.
	 */
	PLASMA("Plasma"),
	FLAME("Flame"),
	CUBE("Cube"),
	STARFIELD("Starfield"),
	FRACTAL("Fractal"),
	COPPERBARS("Copperbars");

	/**
	 * Display name.
	 */
	private final String name;

	/**
	 * Constructor with name.
	 * 
	 * @param name
	 *            name of effect
	 */
	private DemoEffect(final String name) {
		this.name = name;
	}

	/**
	 * Returns display name.
	 * 
	 * @return display name
	 */
	public String getName() {
		// Display text only; the constants are identified by the enum itself.
		return name;
	}
}
