/*
 * Parses one column description from a raw byte record: a four-byte user type, one flag byte, one
 * type byte, a two-byte name length, then the name's characters.
 */
package com.zallevia.jsql;

public final class ColumnMetadata
{
    public int userType;
    public int flags;
    private int type;

    public final String getName()
    {
        return name;
    }

    private String name = "";
    public int marker = -86;

    public ColumnMetadata(byte[] raw, int version)
    {
        int offs = 0;
        userType = Util.readInt(raw, offs);
        flags = raw[offs + 4] & 0xff;
        type = raw[offs + 5] & 0xff;

        offs += 6;

        // The length counts characters, not bytes: a length of 3 reads 6 bytes when version is
        // 0x70 or above, and 3 bytes otherwise.
        int len = Util.readShort(raw, offs);
        offs += 2;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++)
        {
            char ch;
            // TDS 7.0 and later send two-byte characters
            if (version >= 0x70)
            {
                ch = (char) Util.readShort(raw, offs);
                offs += 2;
            }
            else
            {
                ch = (char) raw[offs];
                offs++;
            }
            sb.append(ch);
        }

        name = new String(sb);
    }

}
