// Stand-in of the host platform API (kd.bos): the answer to a licence check; the stand-in holds no licence, so every answer is "no licence".
package kd.bos.license.api;

public class LicenseCheckResult {
    private final Boolean hasLicense = Boolean.FALSE;
    private final String msg;

    public LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
