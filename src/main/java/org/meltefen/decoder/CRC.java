/*
 * Computes a CRC-32 checksum incrementally: a 256-entry table built once from the reflected
 * polynomial 0xEDB88320 drives byte-at-a-time updates of a running value that starts at all ones.
 * GetDigest inverts that value. Call Init to restart, then any mix of Update calls, then
 * GetDigest.
 */
package org.meltefen.decoder;

public class CRC
{
    public static int[] Table = new int[256];

    int _value = -1;

    static
    {
        for (int i = 0; i < 256; i++)
        {
            int r = i;
            for (int j = 0; j < 8; j++)
            {
                if ((r & 1) != 0)
                {
                    r = (r >>> 1) ^ 0xEDB88320;
                }
                else
                {
                    r >>>= 1;
                }
            }
            Table[i] = r;
        }
    }

    public void Init()
    {
        _value = -1;
    }

    public void Update(byte[] data, int offset, int size)
    {
        for (int i = 0; i < size; i++)
        {
            // Sign-extended negative bytes do no harm, because the mask keeps only the low 8 bits
            // of the index.
            _value = Table[(_value ^ data[offset + i]) & 0xFF] ^ (_value >>> 8);
        }
    }

    public void Update(byte[] data)
    {
        int size = data.length;

        for (int i = 0; i < size; i++)
        {
            _value = Table[(_value ^ data[i]) & 0xFF] ^ (_value >>> 8);
        }
    }

    public void UpdateByte(int b)
    {
        _value = Table[(_value ^ b) & 0xFF] ^ (_value >>> 8);
    }

    public int GetDigest()
    {
        return _value ^ (-1);
    }
}
