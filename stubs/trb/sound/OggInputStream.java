/*
 * Stand-in for the OggInputStream class of the outside trb sound library, which cannot be had
 * here. Written for this project with only the members the game calls; the Ogg Vorbis decoding
 * is handed on to JOrbis (com.jcraft.jogg and com.jcraft.jorbis).
 */
package trb.sound;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes an Ogg Vorbis stream into 16-bit signed little-endian interleaved PCM. Only the first
 * logical stream of the file is decoded.
 */
public class OggInputStream
{
	/**
	 * Bytes handed to the Ogg sync layer per read from the input.
	 */
	private static final int CHUNK_SIZE = 4096;

	private final InputStream in;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final Comment comment = new Comment();
	private final DspState dsp = new DspState();
	private final Block block;
	private final float[][][] pcm = new float[1][][];
	private final int[] pcmIndex;
	private boolean streamStarted;
	/**
	 * Sample frames handed out so far, and the stream's length in frames once the last packet is
	 * read (-1 before); the last page's granule position gives the exact end.
	 */
	private long position;
	private long endPosition = -1;

	/**
	 * Reads the three Vorbis header packets, so the format and rate are known afterwards.
	 *
	 * @throws UncheckedIOException if the input cannot be read or is not Ogg Vorbis
	 */
	public OggInputStream(InputStream in)
	{
		this.in = in;
		sync.init();
		info.init();
		comment.init();
		try
		{
			for (int i = 0; i < 3; i++)
			{
				if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0)
					throw new IOException("Not an Ogg Vorbis stream");
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		dsp.synthesis_init(info);
		block = new Block(dsp);
		pcmIndex = new int[info.channels];
	}

	/**
	 * @return the channel count (1 for mono, 2 for stereo)
	 */
	public int getFormat()
	{
		return info.channels;
	}

	/**
	 * @return the sample rate in Hz
	 */
	public int getRate()
	{
		return info.rate;
	}

	/**
	 * Decodes up to len bytes (whole sample frames only) into buf from index off, filling as much
	 * as the stream still holds. Afterwards the buffer's position is off and its limit is the end
	 * of the written bytes, so a rewound buffer holds exactly the decoded data.
	 *
	 * @return the number of bytes written, or -1 at the end of the stream
	 */
	public int read(ByteBuffer buf, int off, int len) throws IOException
	{
		int channels = info.channels;
		int frameSize = 2 * channels;
		int written = 0;
		buf.limit(off + len);
		while (len - written >= frameSize)
		{
			int available = dsp.synthesis_pcmout(pcm, pcmIndex);
			if (endPosition >= 0)
				available = (int) Math.min(available, endPosition - position);
			if (available > 0)
			{
				int frames = Math.min(available, (len - written) / frameSize);
				for (int i = 0; i < frames; i++)
				{
					for (int c = 0; c < channels; c++)
					{
						int value = (int) (pcm[0][c][pcmIndex[c] + i] * 32767.0f);
						value = Math.max(-32768, Math.min(32767, value));
						buf.put(off + written++, (byte) value);
						buf.put(off + written++, (byte) (value >> 8));
					}
				}
				dsp.synthesis_read(frames);
				position += frames;
			}
			else if (position == endPosition || !nextPacket())
			{
				break;
			}
			else
			{
				// the last block is longer than the stream: trim what lies past the end
				if (packet.e_o_s != 0 && packet.granulepos >= 0)
					endPosition = packet.granulepos;
				if (block.synthesis(packet) == 0)
					dsp.synthesis_blockin(block);
			}
		}
		buf.limit(off + written);
		buf.position(off);
		return written > 0 ? written : -1;
	}

	public void close() throws IOException
	{
		in.close();
	}

	/**
	 * Fetches the next packet of the stream into packet, reading pages as needed.
	 *
	 * @return false at the end of the input
	 */
	private boolean nextPacket() throws IOException
	{
		while (true)
		{
			int result = stream.packetout(packet);
			if (result == 1)
				return true;
			// 0: the stream needs another page; -1: a gap in the data, skipped
			if (result == 0 && !nextPage())
				return false;
		}
	}

	/**
	 * Feeds the next page of the input to the stream state.
	 *
	 * @return false at the end of the input
	 */
	private boolean nextPage() throws IOException
	{
		while (true)
		{
			int result = sync.pageout(page);
			if (result == 1)
			{
				if (!streamStarted)
				{
					stream.init(page.serialno());
					streamStarted = true;
				}
				// pages of other logical streams are refused by pagein
				stream.pagein(page);
				return true;
			}
			if (result == 0)
			{
				int index = sync.buffer(CHUNK_SIZE);
				int count = in.read(sync.data, index, CHUNK_SIZE);
				if (count <= 0)
					return false;
				sync.wrote(count);
			}
			// -1: bytes skipped to find the next page; try again
		}
	}
}
