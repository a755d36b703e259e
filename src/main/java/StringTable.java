/*
 * Reads packed binary entries and localized strings from jar resources. Entries come from "r",
 * whose leading table of 46 int offsets locates each one; the open stream is kept so that
 * ascending reads only skip forward. Strings come from "l", which holds a language count, a locale
 * list and a table of 130 string offsets per language. loadBlock fills the cache for one language,
 * formatString rereads cleared slots by the same forward skipping, and init must run before any of
 * them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class StringTable {

    private static StringTable instance = null;
    /**
     * A negative entry marks a resource stored as its own file: its size is kept negated, and the
     * offset scans skip it.
     */
    private static int[] offsets = null;
    private static int[] stringOffsets = null;
    /**
     * Entry at which dataStream stands, or -2 when no packed stream is open; stringIndex plays the
     * same role for stringStream.
     */
    private static int offsetIndex = -2;
    private static DataInputStream dataStream;
    private static String currentFile;
    private static int stringIndex = -2;
    private static DataInputStream stringStream;
    private static Image[] images = null;
    private static String[] cache;
    public static short stringCount;

    private StringTable() {
    }


    public static void init() {
        if (instance == null) {
            instance = new StringTable();
        }
        try {
            currentFile = "r";
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(currentFile));
            offsets = new int[46];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dataStream.readInt();
            }
            // The forward-skip path in readBytes counts from this point as where entry 0 begins.
            offsetIndex = 0;
            stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
            stringCount = stringStream.readShort();
            stringStream.close();
            stringStream = null;
            stringIndex = -2;
            cache = new String[130];
            stringOffsets = new int[130];
            // Setting 14 holds the chosen language, and loadBlock writes it back.
            loadBlock(GameProgress.getSetting(14));
        } catch (Exception ex) {
        }
    }


    /**
     * Returns null for index -1 or on any read failure, and a high-bit index reads the numbered
     * separate file. A packed entry at or after offsetIndex in the same file is reached by
     * skipping on the open stream, which is then kept with offsetIndex one past the entry. For
     * example, after entry 3, reading entry 6 skips offsets[6] - offsets[4] bytes when offsets[4]
     * is not negative.
     */
    public static byte[] readBytes(int index, String name) {
        byte[] bytes = null;
        if (index != -1) {
            DataInputStream stream;
            try {
                if (offsetIndex != -2 && index >= offsetIndex && currentFile.equals(name) && (index & 0x80000000) == 0) {
                    int k;
                    // Separate-file entries take no bytes here, so the stream stands at the first
                    // non-negative offset.
                    for (k = offsetIndex; offsets[k] < 0; k++) {
                    }
                    dataStream.skipBytes(offsets[index] - offsets[k]);
                    stream = dataStream;
                } else {
                    stream = openStream(index, name);
                    if ((index & 0x80000000) == 0 && dataStream != null) {
                        dataStream.close();
                        dataStream = null;
                    }
                }
                bytes = new byte[getSize(index, name)];
                stream.readFully(bytes);
                if ((index & 0x80000000) == 0) {
                    offsetIndex = index + 1;
                    dataStream = stream;
                } else {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
        return bytes;
    }


    public static DataInputStream openStream(int index, String name) {
        DataInputStream stream = null;
        if (index != -1) {
            try {
                String fileName;
                // High bit set: the index names a separate resource file instead of an entry in the packed file
                if ((index & 0x80000000) != 0) {
                    fileName = "" + (index & 0x7fffffff);
                } else {
                    fileName = name;
                }
                stream = new DataInputStream(instance.getClass().getResourceAsStream(fileName));
                if ((index & 0x80000000) == 0) {
                    stream.skipBytes(offsets[index]);
                }
            } catch (Exception ex) {
            }
        }
        return stream;
    }

    /**
     * Any failure, including a null array from readBytes, leaves the result null.
     */
    public static Image createImage(int index, String name) {
        Image image = null;
        if (index != -1) {
            byte[] bytes = readBytes(index, name);
            try {
                image = Image.createImage(bytes, 0, bytes.length);
            } catch (Exception ex) {
            }
        }
        return image;
    }

    /**
     * A packed entry's size is the gap to the next non-negative offset. For a separate file such
     * as index 0x80000005, the size is the negated value in offsets[5].
     */
    public static int getSize(int index, String name) {
        int size = 0;
        if (index != -1) {
            if ((index & 0x80000000) == 0) {
                int k;
                for (k = index + 1; offsets[k] < 0; k++) {
                }
                return offsets[k] - offsets[index];
            } else {
                size = -offsets[index & 0x7fffffff];
            }
        }
        return size;
    }

    /**
     * Clears the cache but keeps stringOffsets, so later getString calls reload strings lazily
     * from "l".
     */
    public static void close() {
        try {
            if (dataStream != null) {
                offsetIndex = -2;
                dataStream.close();
                dataStream = null;
            }
            if (stringStream != null) {
                stringIndex = -2;
                stringStream.close();
                stringStream = null;
            }
            for (int i = 0; i < cache.length; i++) {
                cache[i] = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Skips the count, every language's offset table and the locale list, then a block whose
     * length is the int read here, to reach one display name per language.
     */
    public static String[] readLanguages() {
        String[] languages = new String[stringCount];
        try {
            stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
            stringStream.skipBytes(stringCount * 130 * 4 + stringCount * 7 + 2);
            stringStream.skipBytes(stringStream.readInt());
            for (int i = 0; i < stringCount; i++) {
                languages[i] = stringStream.readUTF();
            }
            stringStream.close();
            stringStream = null;
            stringIndex = -2;
        } catch (IOException ex) {
        }
        return languages;
    }

    /**
     * Returns the index of the language whose code equals microedition.locale, the last one if
     * several match, or -1 when none match.
     */
    public static int findLocale() {
        int found = -1;
        try {
            stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
            stringStream.skipBytes(2);
            for (int i = 0; i < stringCount; i++) {
                if (stringStream.readUTF().equals(System.getProperty("microedition.locale"))) {
                    found = i;
                }
            }
            stringStream.close();
            stringStream = null;
            stringIndex = -2;
        } catch (IOException ex) {
        }
        return found;
    }


    /**
     * Skips the 2-byte count, stringCount locale entries taken as 7 bytes each and i tables of 520
     * bytes. The offsets are absolute, so the second skip subtracts the position reached: with
     * stringCount 3 and i 1, the first skip is 543, reading the table ends at 1063, and the skip
     * is stringOffsets[0] - 1063.
     */
    public static void loadBlock(int i) {
        try {
            GameProgress.saveSetting(14, i);
            stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
            stringStream.skipBytes(4 * i * 130 + stringCount * 7 + 2);
            for (int j = 0; j < stringOffsets.length; j++) {
                stringOffsets[j] = stringStream.readInt();
            }
            stringStream.skipBytes(stringOffsets[0] - (520 + 4 * i * 130 + stringCount * 7 + 2));
            for (int j = 0; j < cache.length; j++) {
                cache[j] = stringStream.readUTF();
            }
            stringStream.close();
            stringStream = null;
            stringIndex = -2;
        } catch (Exception ex) {
        }
    }

    private static String replace(String source, String target, String replacement) {
        int indexOf = source.indexOf(target);
        // Only the first occurrence is replaced.
        return (indexOf >= 0) ? (source.substring(0, indexOf) + replacement + source.substring(indexOf + target.length())) : source;
    }


    /**
     * Static synchronized locks the class, so getString and formatString never run at once on the
     * shared stringStream.
     */
    public static synchronized String getString(int i) {
        return formatString(i, null);
    }

    /**
     * On an empty cache slot the string is read from "l": a later index skips forward from
     * stringIndex, and an earlier one reopens the file. A single parameter replaces "%U", while
     * several replace "%0U", "%1U" and so on, each once. Returns null for -1.
     */
    public static synchronized String formatString(int i, String[] parameters) {
        String format = null;
        if (i != -1) {
            try {
                format = cache[i];
                if (format == null) {
                    if (stringIndex == -2 || i < stringIndex) {
                        if (stringStream != null) {
                            stringStream.close();
                            stringStream = null;
                        }
                        stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
                        stringStream.skipBytes(stringOffsets[i]);
                    } else {
                        stringStream.skipBytes(stringOffsets[i] - stringOffsets[stringIndex]);
                    }
                    format = stringStream.readUTF();
                    // After the last string there is no next one to continue from, so the stream
                    // position is marked unknown.
                    if (i < stringOffsets.length - 1) {
                        stringIndex = i + 1;
                    } else {
                        stringIndex = -2;
                    }
                    cache[i] = format;
                }
                if (parameters != null) {
                    if (parameters.length != 1) {
                        for (int k = 0; k < parameters.length; k++) {
                            format = replace(format, "%" + k + "U", parameters[k]);
                        }
                        return format;
                    } else {
                        format = replace(format, "%U", parameters[0]);
                    }
                }
            } catch (IOException ex) {
            }
        }
        return format;
    }
}
