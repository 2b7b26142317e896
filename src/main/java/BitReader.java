import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's static library: resource packs read from the class path ("/1" ... "/7") with a
 * sequential big-endian reader over one entry of the current pack, images and byte blocks from
 * entries, the text table, sound clips played on channels through MMAPI players, random numbers
 * and the fixed-point sine table.
 *
 * A pack is u16 N, then N + 1 u32 offsets relative to the data area, then the data area; entry i
 * is the bytes offset[i] .. offset[i + 1]. The text table is u16 count, then per text u16 length
 * and that many bytes.
 */
public final class BitReader
{
    /**
     * Per channel, the id of the clip last armed or started on it, -1 for none. Clips 7 and up are
     * short effects (stopped on hide), the ones below are music (paused on hide).
     */
    public static int[] soundState = { -1 };

    /**
     * cos(2 * PI * i / 2048) * 4096; callers index it with angle & 0x7ff and read [512 - a] as the
     * sine. A flat straight road must project with [0] = 4096 and [512] = 0 (computeTrackSlices).
     */
    public static final int[] sineTable = new int[2048];

    private static byte[] pack;
    private static int[] offsets;
    private static int dataStart;
    private static int position;

    private static byte[][] texts;
    private static String[] strings;

    /** The block last loaded by loadPackEntry or loadPackBlock. */
    private static byte[] block;

    private static byte[][] clips = new byte[0][];
    private static Player[] players = new Player[1];
    private static boolean[] paused = new boolean[1];
    private static int[] volumes = { 100 };

    private static final Random generator = new Random();

    static
    {
        for (int i = 0; i < 2048; i++)
        {
            sineTable[i] = (int) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    private BitReader()
    {
    }

    /** Reads pack name from the class path and makes it the current pack. */
    public static void openPack(String name) throws IOException
    {
        InputStream in = BitReader.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try
        {
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        pack = out.toByteArray();
        position = 0;
        int count = readUnsignedShort();
        offsets = new int[count + 1];
        for (int i = 0; i <= count; i++)
        {
            offsets[i] = readUnsignedShort() << 16 | readUnsignedShort();
        }
        dataStart = position;
    }

    public static void closePack()
    {
        pack = null;
        offsets = null;
    }

    /** Positions the reader at the first byte of entry of the current pack. */
    public static void openEntry(int entry)
    {
        position = dataStart + offsets[entry];
    }

    /** The next byte, unsigned (0..255). */
    public static int readByte()
    {
        return pack[position++] & 0xff;
    }

    /** The next two bytes as a signed big-endian 16-bit value. */
    public static int readShort()
    {
        return (short) readUnsignedShort();
    }

    private static int readUnsignedShort()
    {
        int high = pack[position++] & 0xff;
        return high << 8 | pack[position++] & 0xff;
    }

    /** value as a fixed-point number with bits fraction bits; reads nothing. */
    public static int readBits(int value, int bits)
    {
        return value << bits;
    }

    public static void readBytes(byte[] dst, int off, int len)
    {
        System.arraycopy(pack, position, dst, off, len);
        position += len;
    }

    public static void skip(int n)
    {
        position += n;
    }

    /** A copy of the whole entry of the current pack; the read position is left as it was. */
    public static byte[] readEntry(int entry)
    {
        int start = dataStart + offsets[entry];
        byte[] data = new byte[offsets[entry + 1] - offsets[entry]];
        System.arraycopy(pack, start, data, 0, data.length);
        return data;
    }

    public static Image loadImage(int entry)
    {
        byte[] data = readEntry(entry);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Loads texts first .. last (-1: from the first / to the last) from the text table in entry of
     * the current pack; getString, getLongText and getTextBytes read them by id.
     */
    public static void loadText(int entry, int first, int last)
    {
        openEntry(entry);
        int count = readUnsignedShort();
        if (first < 0)
        {
            first = 0;
        }
        if (last < 0)
        {
            last = count - 1;
        }
        texts = new byte[count][];
        strings = new String[count];
        for (int id = 0; id < count; id++)
        {
            int length = readUnsignedShort();
            if (id < first || id > last)
            {
                skip(length);
                continue;
            }
            byte[] text = new byte[length];
            readBytes(text, 0, length);
            char[] chars = new char[length];
            for (int i = 0; i < length; i++)
            {
                chars[i] = (char) (text[i] & 0xff);
            }
            texts[id] = text;
            strings[id] = new String(chars);
        }
    }

    /** Loads entry of the current pack as the held block (the boot step in pack "/3"). */
    public static void loadPackEntry(int entry)
    {
        block = readEntry(entry);
    }

    /**
     * Loads block entry of the current pack for language (the menu and race steps in pack "/3");
     * there is one language, so the block is entry itself.
     */
    public static void loadPackBlock(int entry, int language)
    {
        block = readEntry(entry);
    }

    /** Sets up the sound: room for clipCount clips, every channel at volume. */
    public static void preload(int clipCount, int volume)
    {
        clips = new byte[clipCount][];
        for (int channel = 0; channel < volumes.length; channel++)
        {
            volumes[channel] = volume;
        }
    }

    public static String getString(int textId)
    {
        return strings[textId];
    }

    /** The paragraph texts; they live in the same table as the others. */
    public static String getLongText(int textId)
    {
        return strings[textId];
    }

    /** The text's bytes, one per character, the codes the bitmap fonts draw. */
    public static byte[] getTextBytes(int textId)
    {
        return texts[textId];
    }

    /** Loads clip soundId from entry soundId of the current pack ("/6"). */
    public static void loadSound(int soundId)
    {
        clips[soundId] = readEntry(soundId);
    }

    public static void freeSound(int soundId)
    {
        clips[soundId] = null;
    }

    /** Closes every channel's player and drops every clip. */
    public static void freeAllSounds()
    {
        initSound();
        for (int i = 0; i < clips.length; i++)
        {
            clips[i] = null;
        }
    }

    /** Closes every channel's player and clears the channels; loaded clips stay. */
    public static void initSound()
    {
        for (int channel = 0; channel < players.length; channel++)
        {
            resetChannel(channel);
        }
    }

    /**
     * Arms clip soundId on channel: creates and prefetches its player unless the channel already
     * holds it. A player that cannot be created leaves the channel silent.
     */
    public static void prepareSound(int soundId, int channel)
    {
        if (players[channel] != null && soundState[channel] == soundId)
        {
            return;
        }
        resetChannel(channel);
        soundState[channel] = soundId;
        if (clips[soundId] == null)
        {
            return;
        }
        Player player = null;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(clips[soundId]), "audio/x-wav");
            player.realize();
            player.prefetch();
            players[channel] = player;
            applyVolume(channel);
        }
        catch (Exception e)
        {
            if (player != null)
            {
                player.close();
            }
            players[channel] = null;
        }
    }

    /**
     * Plays clip soundId on channel from its start, loops times (0: for ever). False when the clip
     * is not loaded; a clip the device cannot play counts as played, silently.
     */
    public static boolean playSound(int soundId, int channel, int loops)
    {
        if (clips[soundId] == null)
        {
            return false;
        }
        prepareSound(soundId, channel);
        paused[channel] = false;
        Player player = players[channel];
        if (player == null)
        {
            return true;
        }
        try
        {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        }
        catch (Exception e)
        {
            resetChannel(channel);
            soundState[channel] = soundId;
        }
        return true;
    }

    public static boolean isPlaying(int channel)
    {
        return players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    public static void stopSound(int channel)
    {
        paused[channel] = false;
        if (players[channel] != null)
        {
            try
            {
                players[channel].stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    /** Stops the channel where it is; resumeSound goes on from there. */
    public static void pauseSound(int channel)
    {
        if (isPlaying(channel))
        {
            stopSound(channel);
            paused[channel] = true;
        }
    }

    public static void resumeSound(int channel)
    {
        if (paused[channel])
        {
            paused[channel] = false;
            try
            {
                players[channel].start();
            }
            catch (Exception e)
            {
            }
        }
    }

    /** Stops and closes the channel's player; the channel then holds no clip. */
    public static void resetChannel(int channel)
    {
        stopSound(channel);
        if (players[channel] != null)
        {
            players[channel].close();
            players[channel] = null;
        }
        soundState[channel] = -1;
    }

    /** Gives back the device held by a player that has played to its end. */
    public static void updateChannel(int channel)
    {
        Player player = players[channel];
        if (player != null && !paused[channel] && player.getState() == Player.PREFETCHED)
        {
            player.deallocate();
        }
    }

    /** Volume 0..100 of channel, now and for the players it gets later. */
    public static void setVolume(int channel, int volume)
    {
        volumes[channel] = volume;
        applyVolume(channel);
    }

    private static void applyVolume(int channel)
    {
        if (players[channel] != null)
        {
            VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
            if (control != null)
            {
                control.setLevel(volumes[channel]);
            }
        }
    }

    /** A random int from min (inclusive) to max (exclusive). */
    public static int random(int min, int max)
    {
        return min + generator.nextInt(max - min);
    }
}
