// Stand-in for the host platform: bill status (C = audited).
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
