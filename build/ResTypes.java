/*
 * Rewrites an apk so that package 0x7f in its resources.arsc has type ids 0x01 and 0x04 exchanged.
 * main copies every entry into a sibling file ending in .tmp, patching resources.arsc in memory on
 * the way, and moves the copy over the original only once both zip streams are closed. swap walks
 * the table's top-level chunks and hands each matching package to swapPackage, which edits bytes
 * in place and never changes a length.
 */
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt1 insists that type 0x01 of a package is attr, while R.java numbers the anims
 * 0x7f01.... public.xml therefore pins the anims at 0x7f04...; this swaps type ids 0x01 and 0x04
 * of package 0x7f in the resources.arsc of the given apk, so the ids match R.java.
 */
public class ResTypes {
    private static final int A = 0x01, B = 0x04;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        Path out = Path.of(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out.toFile()))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                ZipEntry copy = new ZipEntry(e.getName());
                if (e.getName().equals("resources.arsc")) {
                    swap(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                // For STORED entries ZipOutputStream needs size, compressed size and CRC before
                // putNextEntry or it throws; the CRC is taken after the patch, over the bytes
                // actually written.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.move(out, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static void swap(ByteBuffer b) {
        // The table header's size sits at offset 2, so skipping it lands on the first child chunk.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            // 0x0200 marks a package chunk, whose 32-bit package id follows the 8-byte chunk
            // header.
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) {
                swapPackage(b, pos, size);
            }
            pos += size;
        }
    }

    private static void swapPackage(ByteBuffer b, int pkg, int pkgSize) {
        // type names: offsets of the strings at index A-1 and B-1 trade places
        int names = pkg + b.getInt(pkg + 268);
        int offsets = names + (b.getShort(names + 2) & 0xffff);
        // Type ids start at 1, so id A is string index A-1 in the offset array that begins right
        // after the pool header.
        int first = b.getInt(offsets + 4 * (A - 1));
        b.putInt(offsets + 4 * (A - 1), b.getInt(offsets + 4 * (B - 1)));
        b.putInt(offsets + 4 * (B - 1), first);

        int pos = pkg + (b.getShort(pkg + 2) & 0xffff);
        while (pos < pkg + pkgSize) {
            int type = b.getShort(pos) & 0xffff;
            // 0x0201 and 0x0202 are type and type-spec chunks, and both hold their type id in the
            // byte at offset 8.
            if (type == 0x0201 || type == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                if (id == A || id == B) {
                    b.put(pos + 8, (byte) (id == A ? B : A));
                }
            }
            pos += b.getInt(pos + 4);
        }
    }
}
