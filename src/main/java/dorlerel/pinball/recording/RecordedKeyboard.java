/*
 * Keyboard whose key states come from a recording, one byte per snapshot, with bit i set when the
 * i-th Key is down.
 */
package dorlerel.pinball.recording;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

public class RecordedKeyboard extends GameKeyboard implements Recordable {
    private final Set<Key> keys;

    public RecordedKeyboard() {
        keys = EnumSet.noneOf(Key.class);
    }

    @Override
    public boolean isKeyDown(Key k) {
        return keys.contains(k);
    }

    /**
     * Packs keys by ordinal: LEFT_FLIPPER is bit 0, RIGHT_FLIPPER bit 1, NUDGE bit 2. For example,
     * both flippers down gives 1 | 2 = 3.
     */
    public static void save(GameKeyboard keyboard, DataOutput dos) throws IOException
    {
        int val = 0;
        for (int i = 0; i < Key.values().length; i++)
            val |= keyboard.isKeyDown(Key.values()[i]) ? (1 << i) : 0;
        assert(Key.values().length <= 8);
        dos.writeByte(val);
    }

    @Override
    public void deserialize(DataInput dis) throws IOException {
        // The read is masked to 0..255 so the byte isn't sign-extended. Each key is then set or
        // cleared, fully replacing the previous state.
        int val = dis.readByte() & 0xff;
        for (int i = 0; i < Key.values().length; i++) {
            Key key = Key.values()[i];
            if ((val & (1 << i)) != 0)
                keys.add(key);
            else
                keys.remove(key);
        }
    }
}
