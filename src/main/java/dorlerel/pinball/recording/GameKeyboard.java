/*
 * Abstract source of pinball key states. Subclasses report whether each key is held, and
 * checkPress turns that into one-shot press events. serialize writes the current states as a bit
 * mask through RecordedKeyboard.save.
 */
package dorlerel.pinball.recording;

import java.io.DataOutput;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

public abstract class GameKeyboard implements Recordable {
    public enum Key {
        LEFT_FLIPPER, RIGHT_FLIPPER, NUDGE, LAUNCH, SKIP
    }

    /**
     * Keys whose press has already been reported. The set is static, so every keyboard instance,
     * live or recorded, shares it.
     */
    private static Set<Key> keysPressed = EnumSet.noneOf(Key.class);

    public abstract boolean isKeyDown(Key k);

    /**
     * Returns true only on the first call that sees k down after it was up. For example, a key
     * held for three frames gives true, false, false. Releasing the key clears its entry.
     */
    public boolean checkPress(Key k) {
        boolean result = false;
        if (isKeyDown(k)) {
            if (!keysPressed.contains(k)) {
                result = true;
                keysPressed.add(k);
            }
        }
        else {
            if (keysPressed.contains(k))
                keysPressed.remove(k);
        }
        return result;
    }

    @Override
    public void serialize(DataOutput dos) throws IOException {
        RecordedKeyboard.save(this, dos);
    }
}
