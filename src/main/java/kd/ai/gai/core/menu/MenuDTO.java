/*
 * Carries one menu entry together with the id and name of its app and a description. It has a
 * no-arg constructor with setters and an all-fields constructor. No field is checked, so any of
 * them may be null.
 */
package kd.ai.gai.core.menu;

/**
 * A menu of a business app.
 */
public class MenuDTO {
    private String appId;
    private String appName;
    private String menuId;
    private String menuName;
    private String description;

    public MenuDTO() {
    }

    /**
     * All five arguments are Strings in the order appId, appName, menuId, menuName, description,
     * so swapping two of them still compiles.
     */
    public MenuDTO(String appId, String appName, String menuId, String menuName, String description) {
        this.appId = appId;
        this.appName = appName;
        this.menuId = menuId;
        this.menuName = menuName;
        this.description = description;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
