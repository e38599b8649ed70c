// Stand-in of the com.aspose.words library API: one warning (type and description) handed to an IWarningCallback.
package com.aspose.words;

public class WarningInfo {
    private final int warningType;
    private final String description;

    public WarningInfo(int warningType, String description) {
        this.warningType = warningType;
        this.description = description;
    }

    public int getWarningType() {
        return warningType;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
