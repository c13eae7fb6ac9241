// Build step, run after aapt: Debian's aapt (v1) always makes "attr" type 1, while the hand-written R.java
// starts at type 1 with color. res/values/public.xml asks aapt for R.java's ids one type higher; this drops
// the empty attr type from resources.arsc and moves every type id down one, in the table and in the
// references inside the compiled XML files, so each resource gets exactly R.java's id.
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class TypeIds {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) data = table(data);
                else if (e.getName().endsWith(".xml")) xml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zip.putNextEntry(n);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.write(apk, out.toByteArray());
    }

    /** resources.arsc: drop type 1 (attr) and its name, renumber the other types. */
    static byte[] table(byte[] src) {
        ByteBuffer b = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int tableHeader = b.getShort(2);
        out.write(src, 0, tableHeader);
        for (int pos = tableHeader; pos < src.length; pos += b.getInt(pos + 4)) {
            int size = b.getInt(pos + 4);
            if (b.getShort(pos) != 0x0200) { out.write(src, pos, size); continue; }
            int header = b.getShort(pos + 2);
            int typeStrings = b.getInt(pos + 268);
            int keyStrings = b.getInt(pos + 276);
            ByteBuffer pkg = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            pkg.put(src, pos, header);
            // type string pool without its first offset: the strings stay where they are
            int sp = pos + typeStrings;
            int count = b.getInt(sp + 8), styles = b.getInt(sp + 12), stringsStart = b.getInt(sp + 20);
            int stylesStart = b.getInt(sp + 24), poolHeader = b.getShort(sp + 2), poolSize = b.getInt(sp + 4);
            int poolStart = pkg.position();
            pkg.put(src, sp, poolHeader);
            pkg.putInt(poolStart + 4, poolSize - 4).putInt(poolStart + 8, count - 1);
            pkg.putInt(poolStart + 20, stringsStart - 4).putInt(poolStart + 24, stylesStart == 0 ? 0 : stylesStart - 4);
            pkg.put(src, sp + poolHeader + 4, poolSize - poolHeader - 4);
            pkg.putInt(276, keyStrings - 4);
            int last = b.getInt(pos + 272);
            if (last > 0) pkg.putInt(272, last - 1);
            for (int c = pos + keyStrings; c < pos + size; c += b.getInt(c + 4)) {
                int type = b.getShort(c), csize = b.getInt(c + 4);
                if ((type == 0x0201 || type == 0x0202) && src[c + 8] == 1) continue;
                int at = pkg.position();
                pkg.put(src, c, csize);
                if (type == 0x0201 || type == 0x0202) pkg.put(at + 8, (byte) (src[c + 8] - 1));
            }
            int newSize = pkg.position();
            pkg.putInt(4, newSize);
            out.write(pkg.array(), 0, newSize);
        }
        byte[] res = out.toByteArray();
        ByteBuffer.wrap(res).order(ByteOrder.LITTLE_ENDIAN).putInt(4, res.length);
        return res;
    }

    /** Compiled XML: every attribute that references a 0x7f resource gets its type id one lower. */
    static void xml(ByteBuffer b) {
        for (int pos = b.getShort(2); pos < b.limit(); pos += b.getInt(pos + 4)) {
            if (b.getShort(pos) != 0x0102) continue;
            int ext = pos + b.getShort(pos + 2);
            int start = b.getShort(ext + 8), step = b.getShort(ext + 10), count = b.getShort(ext + 12);
            for (int i = 0; i < count; i++) {
                int value = ext + start + i * step + 12;
                int data = b.getInt(value + 4);
                if (b.get(value + 3) == 0x01 && (data >>> 24) == 0x7f) b.putInt(value + 4, data - 0x10000);
            }
        }
    }
}
