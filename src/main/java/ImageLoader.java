/*
 * Reads a packed resource made of a count byte, a table of int offsets and a run of data entries.
 * The constructor opens the resource and reads the header. With a positive start index, the
 * entries before it are buffered in memory and served by index through an optional
 * least-recently-used image cache. Later entries are read in order from the stream with nextImage
 * and nextStream, and entry tracks where the stream stands.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private DataInputStream stream;
    private char resource;
    private int[] offsets;
    private int entryCount = 0;
    private int loadIndex = 0;
    private int entry;
    private byte[] rawData;
    private short cacheSize = 0;
    private Image[] cacheImages;
    private short[] cacheKeys;
    private short[] cacheOrder;
    public Image image;

    public ImageLoader(char filename, int index, int cacheCount) throws IOException {
        resource = filename;
        loadIndex = index;
        cacheSize = (short) cacheCount;
        stream = new DataInputStream(("").getClass().getResourceAsStream("/" + filename));
        readHeader();
        new StringBuffer().append("Bin Files ").append(filename).append(" OK").toString();
    }

    /**
     * Offsets count from the first byte after the header, so buffering offsets[loadIndex] bytes
     * captures entries 0 to loadIndex-1 and leaves the stream at entry loadIndex.
     */
    private void readHeader() throws IOException {
        entry = 0;
        entryCount = stream.readUnsignedByte();
        offsets = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            offsets[i] = stream.readInt();
        }
        if (loadIndex > 0) {
            rawData = new byte[offsets[loadIndex]];
            stream.readFully(rawData);
            if (cacheSize > 0) {
                cacheImages = new Image[cacheSize];
                cacheKeys = new short[cacheSize];
                cacheOrder = new short[cacheSize];
                clearCache();
            }
            entry = loadIndex;
        }
    }

    public final DataInputStream openStream(int index) throws IOException {
        close();
        stream = new DataInputStream(("").getClass().getResourceAsStream("/" + resource));
        // The header is one count byte plus four bytes per offset; with 20 entries the skip is 81
        // plus offsets[12].
        stream.skip((entryCount << 2) + 1 + offsets[12]);
        entry = 12;
        return stream;
    }

    public final void close() {
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }

    /**
     * entry advances without reading, so the caller must consume exactly that entry's bytes for
     * later reads to line up.
     */
    public final DataInputStream nextStream() {
        entry++;
        return stream;
    }

    public final Image nextImage() {
        try {
            byte[] buf;
            Image img;
            // An entry's size is the gap to the next offset, so the last offset only marks an end
            // and cannot be read as an entry.
            buf = new byte[offsets[entry + 1] - offsets[entry]];
            stream.readFully(buf);
            img = Image.createImage(buf, 0, buf.length);
            entry++;
            return img;
        } catch (Throwable t) {
            throw ImageLoader.<RuntimeException>rethrow(t);
        }
    }

    public final void clearCache() {
        image = null;
        for (short i = 0; i < cacheSize; i++) {
            cacheKeys[i] = -1;
            cacheOrder[i] = i;
            cacheImages[i] = null;
        }
    }

    /**
     * cacheOrder holds ranks 0 to cacheSize-1, with rank 0 the least recently used. A miss refills
     * the rank-0 slot. The chosen slot then gets rank cacheSize, and every rank above its old rank
     * drops by one, so ranks stay a permutation. For example, ranks {0,1,2} become {2,0,1} after
     * selecting slot 0.
     */
    public final Image select(int index) {
        image = null;
        if (cacheSize > 0) {
            short idx = -1;
            for (int j = 0; j < cacheSize; j++) {
                if (cacheKeys[j] == index) {
                    idx = (short) j;
                    break;
                }
            }
            if (idx < 0) {
                idx = 0;
                for (int j = 0; j < cacheSize; j++) {
                    if (cacheOrder[j] == 0) {
                        idx = (short) j;
                        break;
                    }
                }
                cacheImages[idx] = createRawImage(index);
                cacheKeys[idx] = (short) index;
            }
            int old = cacheOrder[idx];
            cacheOrder[idx] = cacheSize;
            for (int j = 0; j < cacheSize; j++) {
                if (cacheOrder[j] > old) {
                    cacheOrder[j]--;
                }
            }
            image = cacheImages[idx];
        } else {
            image = createRawImage(index);
        }
        return image;
    }

    public final Image createRawImage(int index) {
        Image img = null;
        try {
            // rawData holds only the entries before loadIndex, so index must stay below it.
            int start = offsets[index];
            int len = offsets[index + 1] - start;
            // A zero-length entry or a failed decode gives null, which select stores under the key
            // like any image.
            if (len == 0) {
                return null;
            }
            img = Image.createImage(rawData, start, len);
        } catch (Exception e) {
            new StringBuffer().append("createRawTemp @ ").append(index).toString();
        }
        return img;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
