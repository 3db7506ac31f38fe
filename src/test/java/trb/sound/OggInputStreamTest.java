package trb.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Decodes test.ogg the way Music streams it. The file was encoded with oggenc from 0.5 s of
 * 44100 Hz stereo: a 440 Hz sine of amplitude 16000 on the left, 660 Hz of amplitude 8000 on the
 * right.
 */
public class OggInputStreamTest {

    @Test
    public void decodesTheTestFile() throws IOException {
        OggInputStream ogg = new OggInputStream(OggInputStreamTest.class.getResourceAsStream("test.ogg"));
        assertEquals(2, ogg.getFormat());
        assertEquals(44100, ogg.getRate());

        // Music's buffer: direct, 32 KiB, read from 0 with its capacity, rewound after each chunk
        ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 32);
        long frames = 0;
        double sumLeft = 0;
        double sumRight = 0;
        int count;
        while ((count = ogg.read(buffer, 0, buffer.capacity())) >= 0) {
            buffer.rewind();
            // the written bytes are exactly what Music hands to alBufferData
            assertEquals(count, buffer.remaining());
            assertEquals(0, count % 4);
            for (int i = 0; i < count; i += 4) {
                short left = (short) ((buffer.get(i) & 0xFF) | (buffer.get(i + 1) << 8));
                short right = (short) ((buffer.get(i + 2) & 0xFF) | (buffer.get(i + 3) << 8));
                sumLeft += left * left;
                sumRight += right * right;
            }
            frames += count / 4;
        }
        ogg.close();

        assertEquals(22050, frames);
        // RMS of a sine is amplitude / sqrt(2); lossy coding keeps it within a few percent
        assertEquals(16000 / Math.sqrt(2), Math.sqrt(sumLeft / frames), 500);
        assertEquals(8000 / Math.sqrt(2), Math.sqrt(sumRight / frames), 250);
    }

    @Test
    public void rejectsOtherData() {
        InputStream notOgg = new ByteArrayInputStream(new byte[10000]);
        assertThrows(UncheckedIOException.class, () -> new OggInputStream(notOgg));
    }
}
