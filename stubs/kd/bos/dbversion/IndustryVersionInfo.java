// Stand-in of the host platform API (kd.bos): the installed version of a product (platform version, not a licence).
package kd.bos.dbversion;

public class IndustryVersionInfo {
    private final String version;

    public IndustryVersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
