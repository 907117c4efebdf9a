// A stand-in for the canteen's backend server, written for this project because the real one can't be had: a hand-written one-page PDF 1.4 of text lines, for the invoices it serves.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Five objects (catalog, pages, page, content stream, the standard Helvetica / Courier fonts),
 * an xref table with the byte offset of each, and the trailer. Text is Latin-1; other characters
 * print as '?'. The first line is set larger in Helvetica-Bold, the others in Courier so the
 * columns line up.
 */
final class InvoicePdf {
    private InvoicePdf() { }

    static byte[] write(List<String> lines) {
        StringBuilder content = new StringBuilder();
        content.append("BT\n/F1 16 Tf\n50 790 Td\n(").append(escape(lines.isEmpty() ? "" : lines.get(0))).append(") Tj\n");
        content.append("/F2 9.5 Tf\n12 TL\n0 -10 Td\n");
        for (int i = 1; i < lines.size() && i < 62; i++) content.append("T* (").append(escape(lines.get(i))).append(") Tj\n");
        content.append("ET\n");
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);

        List<byte[]> objects = new ArrayList<>();
        objects.add(latin("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(latin("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
        objects.add(latin("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> >>"));
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.writeBytes(latin("<< /Length " + stream.length + " >>\nstream\n"));
        s.writeBytes(stream);
        s.writeBytes(latin("\nendstream"));
        objects.add(s.toByteArray());
        objects.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
        objects.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(latin("%PDF-1.4\n"));
        out.writeBytes(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            out.writeBytes(latin((i + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(i));
            out.writeBytes(latin("\nendobj\n"));
        }
        long xref = out.size();
        StringBuilder x = new StringBuilder();
        x.append("xref\n0 ").append(objects.size() + 1).append("\n");
        x.append("0000000000 65535 f \n");                                  // each entry is 20 bytes
        for (long off : offsets) x.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n");
        x.append("startxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(latin(x.toString()));
        return out.toByteArray();
    }

    private static byte[] latin(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') b.append('\\').append(c);
            else if (c < 32 || c > 255) b.append('?');
            else b.append(c);
        }
        return b.toString();
    }
}
