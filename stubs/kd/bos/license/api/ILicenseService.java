// Stand-in of the host platform API (kd.bos): the licence service (only the product edition is asked).
package kd.bos.license.api;

public interface ILicenseService {
    /** The organisation management mode of the product edition (not a licence). */
    int getModeType();
}
