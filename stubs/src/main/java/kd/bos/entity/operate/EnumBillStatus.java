// Stand-in for the host platform: bill status (C = audited).
package kd.bos.entity.operate;

public enum EnumBillStatus {
    C
}
