// A stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer) written for this project because
// its native PDF engine (pdfium) does not exist for the JVM.
package com.github.barteksc.pdfviewer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * What a PDF file holds, read from its bytes without a PDF engine: the number of pages (page
 * objects, also inside compressed object streams) and the text its content streams show (plain
 * or Flate-compressed), one line per text baseline.
 */
final class PdfContent {

    private static final Pattern STREAM = Pattern.compile("stream\r?\n");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");

    final int pageCount;
    final String text;

    private PdfContent(int pageCount, String text) {
        this.pageCount = pageCount;
        this.text = text;
    }

    static PdfContent parse(byte[] bytes) {
        String raw = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!raw.startsWith("%PDF-")) {
            return new PdfContent(0, "");
        }
        List<String> streams = streams(raw);

        StringBuilder objects = new StringBuilder(raw);
        for (String stream : streams) {
            objects.append('\n').append(stream);
        }
        int pages = 0;
        Matcher page = PAGE.matcher(objects);
        while (page.find()) {
            pages++;
        }
        if (pages == 0) {
            Matcher count = PAGES_COUNT.matcher(objects);
            while (count.find()) {
                String value = count.group(1) != null ? count.group(1) : count.group(2);
                pages = Math.max(pages, Integer.parseInt(value));
            }
        }

        StringBuilder text = new StringBuilder();
        for (String stream : streams) {
            if (stream.contains("BT")) {
                appendText(stream, text);
            }
        }
        return new PdfContent(pages, text.toString().trim());
    }

    /** Every stream's data, inflated when it is Flate-compressed; image and other binary streams are left out. */
    private static List<String> streams(String raw) {
        List<String> streams = new ArrayList<>();
        Matcher start = STREAM.matcher(raw);
        int from = 0;
        while (start.find(from)) {
            int dataStart = start.end();
            int dataEnd = raw.indexOf("endstream", dataStart);
            if (dataEnd < 0) {
                break;
            }
            from = dataEnd + "endstream".length();
            int dictionaryStart = raw.lastIndexOf("obj", start.start());
            String dictionary = raw.substring(Math.max(0, dictionaryStart), start.start());
            if (dictionary.matches("(?s).*/Subtype\\s*/Image.*")) {
                continue;
            }
            String data = raw.substring(dataStart, dataEnd);
            if (dictionary.contains("/FlateDecode")) {
                String inflated = inflate(data.getBytes(StandardCharsets.ISO_8859_1));
                if (inflated != null) {
                    streams.add(inflated);
                }
            } else if (!dictionary.contains("/Filter")) {
                streams.add(data);
            }
        }
        return streams;
    }

    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // region Content stream text

    /**
     * Follows the text operators of one content stream: strings shown by Tj, TJ, ' and " are
     * written out; text placed on another baseline (Td, TD, Tm, T*, ', ") starts a new line, and
     * separately placed text on the same baseline is separated by a space.
     */
    @SuppressWarnings("fallthrough")
    private static void appendText(String content, StringBuilder out) {
        List<Object> operands = new ArrayList<>();
        double y = 0;
        Double shownY = null;
        boolean newLine = false;
        int i = 0;
        int length = content.length();
        while (i < length) {
            char c = content.charAt(i);
            if (isWhitespace(c)) {
                i++;
            } else if (c == '%') {
                while (i < length && content.charAt(i) != '\n' && content.charAt(i) != '\r') {
                    i++;
                }
            } else if (c == '(') {
                StringBuilder string = new StringBuilder();
                i = readLiteral(content, i, string);
                operands.add(string.toString());
            } else if (c == '<' && i + 1 < length && content.charAt(i + 1) == '<') {
                i += 2;
            } else if (c == '>' && i + 1 < length && content.charAt(i + 1) == '>') {
                i += 2;
            } else if (c == '<') {
                StringBuilder string = new StringBuilder();
                i = readHex(content, i, string);
                operands.add(string.toString());
            } else if (c == '[') {
                StringBuilder string = new StringBuilder();
                i = readArray(content, i, string);
                operands.add(string.toString());
            } else if (c == ']' || c == '{' || c == '}' || c == ')' || c == '>') {
                i++;
            } else {
                int end = i + 1;
                while (end < length && !isWhitespace(content.charAt(end)) && "()<>[]{}/%".indexOf(content.charAt(end)) < 0) {
                    end++;
                }
                String token = content.substring(i, end);
                i = end;
                Double number = toNumber(token);
                if (number != null) {
                    operands.add(number);
                    continue;
                }
                if (token.startsWith("/")) {
                    continue;
                }
                switch (token) {
                    case "BT":
                        y = 0;
                        break;
                    case "Td":
                    case "TD":
                        y += number(operands, operands.size() - 1);
                        break;
                    case "Tm":
                        y = number(operands, operands.size() - 1);
                        break;
                    case "T*":
                        newLine = true;
                        break;
                    case "'":
                    case "\"":
                        newLine = true;
                        // fall through: these show a string too
                    case "Tj":
                    case "TJ":
                        String shown = lastString(operands);
                        if (shown != null && !shown.isEmpty()) {
                            boolean sameLine = !newLine && shownY != null && Math.abs(shownY - y) < 0.5;
                            if (out.length() > 0) {
                                out.append(sameLine ? " " : "\n");
                            }
                            out.append(shown);
                            shownY = y;
                            newLine = false;
                        }
                        break;
                    default:
                        break;
                }
                operands.clear();
            }
        }
    }

    private static int readLiteral(String s, int i, StringBuilder out) {
        int depth = 0;
        i++;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case '\r':
                        if (i < s.length() && s.charAt(i) == '\n') {
                            i++;
                        }
                        break;
                    case '\n': break;
                    default:
                        if (e >= '0' && e <= '7') {
                            int value = e - '0';
                            for (int n = 0; n < 2 && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '7'; n++) {
                                value = value * 8 + (s.charAt(i++) - '0');
                            }
                            out.append((char) (value & 0xFF));
                        } else {
                            out.append(e);
                        }
                }
            } else if (c == '(') {
                depth++;
                out.append(c);
            } else if (c == ')') {
                if (depth == 0) {
                    break;
                }
                depth--;
                out.append(c);
            } else {
                out.append(c);
            }
        }
        return i;
    }

    /** A hex string; kept only when it decodes to printable single-byte text. */
    private static int readHex(String s, int i, StringBuilder out) {
        int end = s.indexOf('>', i);
        if (end < 0) {
            end = s.length();
        }
        String digits = s.substring(i + 1, end).replaceAll("\\s", "");
        if (digits.length() % 2 == 1) {
            digits += "0";
        }
        StringBuilder decoded = new StringBuilder();
        boolean printable = true;
        for (int n = 0; n + 1 < digits.length(); n += 2) {
            int value;
            try {
                value = Integer.parseInt(digits.substring(n, n + 2), 16);
            } catch (NumberFormatException e) {
                printable = false;
                break;
            }
            printable &= value >= 0x20 || value == '\t';
            decoded.append((char) value);
        }
        if (printable) {
            out.append(decoded);
        }
        return end + 1;
    }

    /** A TJ array: its strings joined, a large negative adjustment read as a word gap. */
    private static int readArray(String s, int i, StringBuilder out) {
        i++;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ']') {
                return i + 1;
            } else if (c == '(') {
                i = readLiteral(s, i, out);
            } else if (c == '<') {
                i = readHex(s, i, out);
            } else if (isWhitespace(c)) {
                i++;
            } else {
                int end = i + 1;
                while (end < s.length() && !isWhitespace(s.charAt(end)) && "()<>[]".indexOf(s.charAt(end)) < 0) {
                    end++;
                }
                Double adjustment = toNumber(s.substring(i, end));
                if (adjustment != null && adjustment < -200 && out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
                i = end;
            }
        }
        return i;
    }

    private static String lastString(List<Object> operands) {
        for (int n = operands.size() - 1; n >= 0; n--) {
            if (operands.get(n) instanceof String) {
                return (String) operands.get(n);
            }
        }
        return null;
    }

    private static double number(List<Object> operands, int index) {
        if (index >= 0 && index < operands.size() && operands.get(index) instanceof Double) {
            return (Double) operands.get(index);
        }
        return 0;
    }

    private static Double toNumber(String token) {
        if (token.isEmpty() || "+-.0123456789".indexOf(token.charAt(0)) < 0) {
            return null;
        }
        try {
            return Double.valueOf(token);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    // endregion
}
