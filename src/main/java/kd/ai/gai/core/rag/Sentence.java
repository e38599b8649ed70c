/*
 * An immutable value holding a page number, a text piece and a completeness flag, all set once in
 * the constructor and never changed.
 */
package kd.ai.gai.core.rag;

/**
 * One piece of a page's text, as a splitter cuts it: the page it came from, its text, and whether
 * it ends with a sentence mark (complete) or runs on into the next piece.
 */
public class Sentence {
    /**
     * The page number is stored as given; the constructor checks neither its range nor whether
     * content is null.
     */
    private final int page;
    private final String content;
    private final boolean complete;

    public Sentence(int page, String content, boolean complete) {
        this.page = page;
        this.content = content;
        this.complete = complete;
    }

    public int getPage() {
        return page;
    }

    public String getContent() {
        return content;
    }

    public boolean isComplete() {
        return complete;
    }
}
