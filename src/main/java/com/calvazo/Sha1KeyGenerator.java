/*
 * Derives 32 bytes from a seed with a SHA-1 based counter generator. update packs the seed bytes
 * big-endian into a 16-word block. finish then adds a 64-bit counter, a pad bit and the bit
 * length, compresses the block with transform and emits the 20-byte state, repeating with the
 * counter raised until the output is full. All working state sits in one int array: words 0..15
 * are the block, 16..79 the message schedule, 81 the byte count modulo 64 and 82..86 the hash
 * state, while scratch holds a saved state and an overflow block.
 */
package com.calvazo;

public final class Sha1KeyGenerator {

    private transient int[] buffer;
    private transient long totalBytes;
    private transient int[] scratch;
    private transient byte[] outBuffer;
    private transient int outOffset;
    private transient int phase;
    private transient long counter;

    // Derives 32 bytes from the seed with a SHA-1 based generator
    public static byte[] generate(byte[] seed) {
        Sha1KeyGenerator instance = new Sha1KeyGenerator();
        // An empty seed skips update, so only the counter and length feed the hash.
        if (seed == null) {
            throw new NullPointerException("seed == null");
        }
        if (instance.phase == 2) {
            System.arraycopy(instance.scratch, 0, instance.buffer, 82, 5);
        }
        instance.phase = 1;
        if (seed.length != 0) {
            // update takes the index of the last byte, hence seed.length - 1.
            update(instance.buffer, seed, seed.length - 1);
            // totalBytes supplies the bit-length field that finish writes.
            instance.totalBytes += (long) seed.length;
        }
        byte[] result = new byte[32];
        // A 32-byte result takes two passes of finish's loop: 20 bytes, then 12 of the second
        // output.
        instance.finish(result);
        return result;
    }
    private static final int PAD_BITS[] = {Integer.MIN_VALUE, 8388608, 32768, 128};
    private static final int SHIFT_RIGHT_BITS[] = {0, 40, 48, 56};
    private static final int BYTE_SHIFTS_RIGHT[] = {0, 8, 16, 24};
    private static final int BYTE_SHIFTS_LEFT[] = {0, 24, 16, 8};
    private static final int MASKS[] = {-1, 16777215, 65535, 255};


    private Sha1KeyGenerator() {
        buffer = new int[87];
        // These five words are the SHA-1 initial hash values.
        buffer[82] = 1732584193;
        buffer[83] = -271733879;
        buffer[84] = -1732584194;
        buffer[85] = 271733878;
        buffer[86] = -1009589776;
        totalBytes = 0L;
        scratch = new int[37];
        outBuffer = new byte[20];
        // An offset of 20 means outBuffer holds no unread bytes.
        outOffset = 20;
        counter = 0L;
        phase = 0;
    }

    private synchronized void finish(byte[] tmpBuffer)
    {
        // i is a word index derived from the byte count; the counter and pad are written into
        // buffer[i..i+2]. It is 0 when the block holds no seed bytes.
        int i = buffer[81] != 0 ? (7 + buffer[81]) >> 2 : 0;
        if(phase == 0)
            throw new IllegalStateException("No seed supplied!");
        if(phase == 1)
        {
            // Saves the hash state reached after seeding into scratch[0..4].
            System.arraycopy(buffer, 82, scratch, 0, 5);
            for(int j = i + 3; j < 18; j++)
                buffer[j] = 0;

            // The bit length covers the seed plus the 8 counter bytes, e.g. a 15-byte seed gives
            // 15×8+64 = 184.
            long l = (totalBytes << 3) + 64L;
            // Below 48 bytes the length fits words 14 and 15 of this block; otherwise it goes to
            // scratch[19..20], the tail of the second block.
            if(buffer[81] < 48)
            {
                buffer[14] = (int)(l >>> 32);
                buffer[15] = (int)l;
            } else
            {
                scratch[19] = (int)(l >>> 32);
                scratch[20] = (int)l;
            }
            outOffset = 20;
        }
        phase = 2;
        int k = 0;
        int i1;
        // Leftover output bytes are handed out first; a fresh run has none, since outOffset is 20.
        if(20 - outOffset < tmpBuffer.length)
            i1 = 20 - outOffset;
        else
            i1 = tmpBuffer.length;
        if(i1 > 0)
        {
            System.arraycopy(outBuffer, outOffset, tmpBuffer, 0, i1);
            outOffset += i1;
            k += i1;
        }
        if(k >= tmpBuffer.length)
            return;
        // j1 is the number of bytes already filled in the last partial word, choosing between
        // whole-word writes and shifted OR writes.
        int j1 = buffer[81] & 3;
        do
        {
            if(j1 == 0)
            {
                buffer[i] = (int)(counter >>> 32);
                buffer[i + 1] = (int)counter;
                buffer[i + 2] = PAD_BITS[0];
            } else
            {
                buffer[i] |= (int)(MASKS[j1] & counter >>> SHIFT_RIGHT_BITS[j1]);
                buffer[i + 1] = (int)(counter >>> BYTE_SHIFTS_RIGHT[j1]);
                buffer[i + 2] = (int)(counter << BYTE_SHIFTS_LEFT[j1] | (long)PAD_BITS[j1]);
            }
            // Above 48 bytes, the counter and pad spill into words 16 and 17; they are moved to
            // scratch before transform overwrites those words with the schedule.
            if(buffer[81] > 48)
            {
                scratch[5] = buffer[16];
                scratch[6] = buffer[17];
            }
            transform(buffer);
            if(buffer[81] > 48)
            {
                // The first block is saved, the second block is compressed, and then the first is
                // restored, so the next pass only rewrites its counter words.
                System.arraycopy(buffer, 0, scratch, 21, 16);
                System.arraycopy(scratch, 5, buffer, 0, 16);
                transform(buffer);
                System.arraycopy(scratch, 21, buffer, 0, 16);
            }
            // Raising the counter makes each pass hash a different block.
            counter++;
            int l1 = 0;
            // Writes the five state words big-endian: 5 × 4 = 20 bytes.
            for(int k1 = 0; k1 < 5; k1++)
            {
                int i2 = buffer[k1 + 82];
                outBuffer[l1++] = (byte)(i2 >>> 24);
                outBuffer[l1++] = (byte)(i2 >>> 16);
                outBuffer[l1++] = (byte)(i2 >>> 8);
                outBuffer[l1++] = (byte)i2;
            }

            outOffset = 0;
            // Each pass takes at most 20 bytes, e.g. 32 needed gives 20 and then 12.
            i1 = tmpBuffer.length - k;
            if(20 < i1)
                i1 = 20;
            if(i1 > 0)
            {
                System.arraycopy(outBuffer, 0, tmpBuffer, k, i1);
                k += i1;
                outOffset += i1;
            }
        } while(k < tmpBuffer.length);
    }

    // SHA-1 compression of the block in buffer[0..15]; the state lives in buffer[82..86]
    private static void transform(int[] buffer)
    {
        int i = buffer[82];
        int j = buffer[83];
        int k = buffer[84];
        int l = buffer[85];
        int i1 = buffer[86];
        // Expands the 16 block words to 80: each new word is the XOR of four earlier words,
        // rotated left one bit.
        for(int j1 = 16; j1 < 80; j1++)
        {
            int k1 = buffer[j1 - 3] ^ buffer[j1 - 8] ^ buffer[j1 - 14] ^ buffer[j1 - 16];
            buffer[j1] = k1 << 1 | k1 >>> 31;
        }

        int l1;
        int i2;
        // Four groups of 20 rounds, each with its own boolean function and constant. In every
        // round a is rotated by 5 and b by 30, and the five registers shift along.
        for(l1 = 0; l1 < 20; l1++)
        {
            i2 = (i << 5 | i >>> 27) + (j & k | ~j & l) + i1 + buffer[l1] + 0x5a827999;
            i1 = l;
            l = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }

        for(; l1 < 40; l1++)
        {
            i2 = (i << 5 | i >>> 27) + (j ^ k ^ l) + i1 + buffer[l1] + 0x6ed9eba1;
            i1 = l;
            l = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }

        for(; l1 < 60; l1++)
        {
            i2 = (i << 5 | i >>> 27) + (j & k | j & l | k & l) + i1 + buffer[l1] + 0x8f1bbcdc;
            i1 = l;
            l = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }

        for(; l1 < 80; l1++)
        {
            i2 = (i << 5 | i >>> 27) + (j ^ k ^ l) + i1 + buffer[l1] + 0xca62c1d6;
            i1 = l;
            l = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }

        // The round result is added to the running state, not assigned.
        buffer[82] += i;
        buffer[83] += j;
        buffer[84] += k;
        buffer[85] += l;
        buffer[86] += i1;
    }

    private static void update(int[] buf, byte[] in, int length)
    {
        // Gets the current word index and the byte position within that word from the byte count.
        int i = buf[81] >> 2;
        int j = buf[81] & 3;
        // The count wraps at 64 bytes per block; it adds length+1 because length is the last
        // index.
        buf[81] = buf[81] + length + 1 & 63;
        int k = 0;
        int l;
        // A partly filled word is completed first, byte by byte with the high byte first, and the
        // block is compressed once it reaches 16 words.
        if(j != 0)
        {
            for(; k <= length && j < 4; j++, k++)
                buf[i] |= (in[k] & 255) << ((3 - j << 3));

            if(j == 4 && ++i == 16)
            {
                transform(buf);
                i = 0;
            }
            if(k > length)
                return;
        }
        // Whole words follow. E.g. a 7-byte seed into an empty block puts bytes 0..3 in word 0 and
        // the other 3 in word 1 at shifts 24, 16 and 8, and the count becomes 7.
        l = (length - k + 1) >> 2;
        for(j = 0; j < l; j++)
        {
            buf[i] = (in[k] & 255) << 24 | (in[k + 1] & 255) << 16 | (in[k + 2] & 255) << 8 | in[k + 3] & 255;
            k += 4;
            if(++i >= 16)
            {
                transform(buf);
                i = 0;
            }
        }

        // The 1..3 leftover bytes are placed high-aligned with zero low bytes, so later ORs can
        // fill the rest of the word.
        if((l = length - k + 1) != 0)
        {
            j = (in[k] & 255) << 24;
            if(l != 1)
            {
                j |= (in[k + 1] & 255) << 16;
                if(l != 2)
                    j |= (in[k + 2] & 255) << 8;
            }
            buf[i] = j;
        }
    }

}
