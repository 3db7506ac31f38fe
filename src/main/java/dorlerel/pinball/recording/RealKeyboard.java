/*
 * Live keyboard that samples the LWJGL keyboard into a map with one entry per key. update must run
 * before isKeyDown, because the map starts empty. It can be serialized through GameKeyboard but
 * not deserialized.
 */
package dorlerel.pinball.recording;

import java.io.DataInput;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.lwjgl.input.Keyboard;

public class RealKeyboard extends GameKeyboard {
    private final Map<Key, Boolean> keys;

    public RealKeyboard() {
        keys = new EnumMap<Key, Boolean>(Key.class);
    }

    public void update() {
        keys.put(Key.LEFT_FLIPPER, Keyboard.isKeyDown(Keyboard.KEY_LCONTROL));
        keys.put(Key.RIGHT_FLIPPER, Keyboard.isKeyDown(Keyboard.KEY_RCONTROL));
        // LAUNCH is down for either the Down arrow or Return. Return also sets SKIP below, so one
        // press of Return reports both keys.
        keys.put(Key.LAUNCH, Keyboard.isKeyDown(Keyboard.KEY_DOWN) || Keyboard.isKeyDown(Keyboard.KEY_RETURN));
        keys.put(Key.NUDGE, Keyboard.isKeyDown(Keyboard.KEY_SPACE));
        keys.put(Key.SKIP, Keyboard.isKeyDown(Keyboard.KEY_RETURN));
    }

    @Override
    public boolean isKeyDown(Key k) {
        return keys.get(k);
    }

    @Override
    public void deserialize(DataInput dis) throws IOException {
        throw new UnsupportedOperationException();
    }
}
