/*
 * Enum with no constants, so it has no usable values.
 */
package kd.ai.gai.core.enuz.license;

public enum LicenseBillCode {
    ;
}
