// Stand-in of the host platform API (kd.bos): a tab container control; knows the key of its current tab.
package kd.bos.form.container;

public class Tab {
    private final String key;
    private volatile String currentTab;

    public Tab(String key, String currentTab) {
        this.key = key;
        this.currentTab = currentTab;
    }

    public String getKey() { return key; }
    public String getCurrentTab() { return currentTab; }
    public void activeTab(String tabKey) { this.currentTab = tabKey; }
}
