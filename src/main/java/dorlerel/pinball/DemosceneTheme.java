/*
 * Theme whose texts are Demoscene Pinball, Demoscene and Oldskool; it reports itself as final and
 * returns null for any other text.
 */
package dorlerel.pinball;

public class DemosceneTheme implements Theme {

	@Override
	public String getText(Text text) {
		switch (text) {
		case FULL_NAME:
			return "Demoscene Pinball";
		case SIMPLE_NAME:
			return "Demoscene";
		case UPPER_AREA_NAME:
			return "Oldskool";
		}
		return null;
	}

	@Override
	public boolean isFinal() {
		return true;
	}

}
