// Stand-in of the host platform API (kd.bos): string values kept for one page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
