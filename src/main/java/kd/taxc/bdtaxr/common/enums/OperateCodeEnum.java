/*
 * Maps operation constants to their operation code strings, such as SAVE to "save".
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 操作编码
 */
public enum OperateCodeEnum {
    SAVE("save");

    private final String operateCode;

    OperateCodeEnum(String operateCode) {
        this.operateCode = operateCode;
    }

    public String getOperateCode() {
        return operateCode;
    }
}
