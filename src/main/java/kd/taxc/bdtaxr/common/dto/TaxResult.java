/*
 * Immutable holder pairing a success flag with a payload. The helpers shown here build it with
 * success set to true.
 */
package kd.taxc.bdtaxr.common.dto;

/**
 * 服务调用结果
 */
public class TaxResult<T> {
    private final boolean success;
    private final T data;

    public TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
