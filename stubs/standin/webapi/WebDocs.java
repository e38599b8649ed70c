// Stand-in of the outside web APIs (outside this code): the few local web pages (stubs/webapi/docs/*.txt) that the web
// search and URL reader stand-ins search and read, with a plain shared-words search.
package standin.webapi;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A page file: header lines {@code key: value} (title, url, site, date yyyy-MM-dd, category, vrid), a blank line, then
 * the page text.
 */
final class WebDocs {
    static final String DOCS_DIR = "stubs/webapi/docs";

    /** One local web page. */
    static final class Doc {
        final Map<String, String> meta;
        final String text;
        final Set<String> words;

        Doc(Map<String, String> meta, String text) {
            this.meta = meta;
            this.text = text;
            this.words = words(get("title") + "\n" + text);
        }

        String get(String key) {
            return meta.getOrDefault(key, "");
        }

        /** The text's sentences (split at sentence ends and line breaks). */
        List<String> sentences() {
            List<String> out = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != '\n' && c != '\r') {
                    cur.append(c);
                }
                boolean end = c == '\n' || c == '。' || c == '！' || c == '？' || c == '；'
                        || ((c == '.' || c == '!' || c == '?') && (i + 1 == text.length() || Character.isWhitespace(text.charAt(i + 1))));
                if (end || i + 1 == text.length()) {
                    String s = cur.toString().trim();
                    if (!s.isEmpty()) {
                        out.add(s);
                    }
                    cur.setLength(0);
                }
            }
            return out;
        }

        /** Up to max sentences that share the most words with the query, in page order (the first ones without a query). */
        String snippet(Set<String> query, int max) {
            List<String> sentences = sentences();
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < sentences.size(); i++) {
                order.add(i);
            }
            if (query != null && !query.isEmpty()) {
                order.sort((a, b) -> Integer.compare(shared(query, words(sentences.get(b))), shared(query, words(sentences.get(a)))));
            }
            List<Integer> pick = new ArrayList<>(order.subList(0, Math.min(max, order.size())));
            Collections.sort(pick);
            StringBuilder sb = new StringBuilder();
            for (int i : pick) {
                sb.append(sentences.get(i));
            }
            return sb.toString();
        }
    }

    /** A page with its score: the share of the query's words found on the page. */
    static final class Hit {
        final Doc doc;
        final double score;

        Hit(Doc doc, double score) {
            this.doc = doc;
            this.score = score;
        }
    }

    private final List<Doc> docs;

    private WebDocs(List<Doc> docs) {
        this.docs = docs;
    }

    static WebDocs load() {
        File dir = docsDir();
        List<Doc> docs = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null) {
            throw new IllegalStateException("no web pages for the web API stand-in in " + dir);
        }
        Arrays.sort(files);
        for (File f : files) {
            try {
                docs.add(parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + f + ": " + e, e);
            }
        }
        return new WebDocs(docs);
    }

    private static File docsDir() {
        URL url = WebDocs.class.getClassLoader().getResource("webapi/docs");
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                // the project-relative folder below
            }
        }
        return new File(DOCS_DIR);
    }

    static Doc parse(String content) {
        Map<String, String> meta = new LinkedHashMap<>();
        String[] lines = content.replace("\r", "").split("\n", -1);
        int i = 0;
        for (; i < lines.length && !lines[i].trim().isEmpty(); i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                meta.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        StringBuilder text = new StringBuilder();
        for (i++; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        return new Doc(meta, text.toString().trim());
    }

    /** Pages sharing words with the query, best first (ties: page order). */
    List<Hit> search(String query) {
        Set<String> q = words(query);
        List<Hit> hits = new ArrayList<>();
        for (Doc d : docs) {
            int n = shared(q, d.words);
            if (n > 0) {
                hits.add(new Hit(d, (double) n / q.size()));
            }
        }
        hits.sort((a, b) -> Double.compare(b.score, a.score));
        return hits;
    }

    /** The page of this address (scheme, "www." and a trailing slash ignored), or null. */
    Doc byUrl(String url) {
        String key = urlKey(url);
        for (Doc d : docs) {
            if (urlKey(d.get("url")).equals(key)) {
                return d;
            }
        }
        return null;
    }

    /** Days since the page's date (a large number when it has none). */
    static long ageDays(Doc d) {
        try {
            return LocalDate.parse(d.get("date")).until(LocalDate.now(), java.time.temporal.ChronoUnit.DAYS);
        } catch (RuntimeException e) {
            return Long.MAX_VALUE;
        }
    }

    private static String urlKey(String url) {
        String u = url.trim().toLowerCase(Locale.ROOT).replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        int hash = u.indexOf('#');
        u = hash >= 0 ? u.substring(0, hash) : u;
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    static int shared(Set<String> a, Set<String> b) {
        int n = 0;
        for (String w : a) {
            if (b.contains(w)) {
                n++;
            }
        }
        return n;
    }

    /** Words of a text: lower-case Latin letters and digits as words, and each pair of neighbouring CJK characters. */
    static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        StringBuilder latin = new StringBuilder();
        StringBuilder cjk = new StringBuilder();
        String s = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
                latin.append(c);
            } else if (latin.length() > 0) {
                addLatin(out, latin.toString());
                latin.setLength(0);
            }
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                cjk.append(c);
            } else if (cjk.length() > 0) {
                addCjk(out, cjk.toString());
                cjk.setLength(0);
            }
        }
        return out;
    }

    private static final Set<String> STOP = new LinkedHashSet<>(Arrays.asList("the", "a", "an", "of", "to", "in", "is",
            "and", "or", "for", "on", "what", "how", "with", "are", "be", "by", "it", "as", "at"));

    private static void addLatin(Set<String> out, String w) {
        if (!STOP.contains(w)) {
            out.add(w);
        }
    }

    private static void addCjk(Set<String> out, String run) {
        if (run.length() == 1) {
            out.add(run);
        }
        for (int i = 0; i + 1 < run.length(); i++) {
            out.add(run.substring(i, i + 2));
        }
    }
}
