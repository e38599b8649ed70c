// Stand-in of outside document services (outside this code): the text of a file the document parsing and OCR stand-ins
// are given — a PDF's text per page (the served package pdfbox), or a UTF-8 text file as one page.
package standin.webapi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public final class DocText {
    /** pdfbox reports its font fallbacks through java.util.logging: kept quiet (a strong reference keeps the level) */
    private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
    }

    private DocText() {
    }

    /** True for a PDF file (by its leading bytes). */
    public static boolean isPdf(byte[] data) {
        return data != null && data.length > 4 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F';
    }

    /**
     * The text of each page: a PDF's pages, or a text file as one page. Fails with IllegalArgumentException for an empty
     * file or one that is neither a PDF nor UTF-8 text (an image, say: the stand-ins read no pictures).
     */
    public static List<String> pages(byte[] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("the file is empty");
        }
        List<String> pages = new ArrayList<>();
        if (isPdf(data)) {
            try (PDDocument doc = PDDocument.load(data)) {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    pages.add(stripper.getText(doc).replace("\r", "").trim());
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("the PDF cannot be read: " + e.getMessage(), e);
            }
            return pages;
        }
        for (byte b : data) {
            if (b == 0) {
                throw new IllegalArgumentException("the file format is not supported (neither PDF nor text)");
            }
        }
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
            pages.add(text.startsWith("\uFEFF") ? text.substring(1).replace("\r", "").trim() : text.replace("\r", "").trim());
            return pages;
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("the file format is not supported (neither PDF nor UTF-8 text)");
        }
    }

    /** The words of a text for a plain shared-words search (Latin words; pairs of neighbouring CJK characters). */
    public static java.util.Set<String> words(String text) {
        return WebDocs.words(text);
    }

    /** The blocks of a page: paragraphs split at blank lines; a run of lines holding '|' is one table block. */
    public static List<Block> blocks(String page) {
        List<Block> blocks = new ArrayList<>();
        StringBuilder para = new StringBuilder();
        StringBuilder table = new StringBuilder();
        for (String raw : (page + "\n").split("\n", -1)) {
            String line = raw.trim();
            boolean tableLine = line.startsWith("|") || (line.contains("|") && line.split("\\|").length > 2);
            if (tableLine) {
                flush(blocks, para, false);
                table.append(line).append('\n');
                continue;
            }
            flush(blocks, table, true);
            if (line.isEmpty()) {
                flush(blocks, para, false);
            } else {
                para.append(para.length() > 0 ? "\n" : "").append(line);
            }
        }
        flush(blocks, para, false);
        flush(blocks, table, true);
        return blocks;
    }

    /** A page's first line is its title when it is a heading ("#"), or short with no closing punctuation and no colon. */
    private static void flush(List<Block> blocks, StringBuilder sb, boolean table) {
        String text = sb.toString().trim();
        sb.setLength(0);
        if (text.isEmpty()) {
            return;
        }
        if (table) {
            blocks.add(new Block("table", text));
            return;
        }
        int nl = text.indexOf('\n');
        String first = nl < 0 ? text : text.substring(0, nl);
        if (first.startsWith("#") || (blocks.isEmpty() && first.length() <= 40
                && !first.matches(".*[.。!！?？;；,，]$") && !first.matches(".*[:：].*"))) {
            blocks.add(new Block("title", first));
            text = nl < 0 ? "" : text.substring(nl + 1).trim();
        }
        if (!text.isEmpty()) {
            blocks.add(new Block("paragraph", text));
        }
    }

    /** Markdown of pages: titles as headings, paragraphs and tables as they are, pages separated by a blank line. */
    public static String markdown(List<String> pages) {
        StringBuilder md = new StringBuilder();
        for (String page : pages) {
            for (Block b : blocks(page)) {
                md.append(md.length() > 0 ? "\n\n" : "").append(b.markdown());
            }
        }
        return md.toString();
    }

    /** The cells of a table block, row by row (a markdown separator row such as |---|---| left out). */
    public static List<List<String>> tableRows(String table) {
        List<List<String>> rows = new ArrayList<>();
        for (String line : table.split("\n")) {
            String l = line.trim();
            if (l.startsWith("|")) {
                l = l.substring(1);
            }
            if (l.endsWith("|")) {
                l = l.substring(0, l.length() - 1);
            }
            List<String> cells = new ArrayList<>();
            boolean separator = true;
            for (String c : l.split("\\|", -1)) {
                cells.add(c.trim());
                separator &= c.trim().matches(":?-{3,}:?");
            }
            if (!separator) {
                rows.add(cells);
            }
        }
        return rows;
    }

    /** One block of a page: type title, paragraph or table, with its text. */
    public static final class Block {
        public final String type;
        public final String text;

        Block(String type, String text) {
            this.type = type;
            this.text = text;
        }

        public String markdown() {
            if ("title".equals(type)) {
                return text.startsWith("#") ? text : "# " + text;
            }
            if ("table".equals(type)) {
                List<List<String>> rows = tableRows(text);
                StringBuilder sb = new StringBuilder();
                for (int r = 0; r < rows.size(); r++) {
                    sb.append(r > 0 ? "\n" : "").append("| ").append(String.join(" | ", rows.get(r))).append(" |");
                    if (r == 0) {
                        sb.append("\n|");
                        for (int c = 0; c < rows.get(0).size(); c++) {
                            sb.append(" --- |");
                        }
                    }
                }
                return sb.toString();
            }
            return text;
        }

        /** The table as HTML (other blocks: their text). */
        public String html() {
            if (!"table".equals(type)) {
                return text;
            }
            StringBuilder sb = new StringBuilder("<table>");
            for (List<String> row : tableRows(text)) {
                sb.append("<tr>");
                for (String c : row) {
                    sb.append("<td>").append(c.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
                }
                sb.append("</tr>");
            }
            return sb.append("</table>").toString();
        }
    }
}
