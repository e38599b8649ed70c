// Stand-in of the host platform API (kd.bos): the bill status values (A saved, B submitted, C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C, D
}
