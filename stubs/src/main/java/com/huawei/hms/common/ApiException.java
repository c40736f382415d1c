// Stand-in for com.huawei.hms.common.ApiException of Huawei HMS: a failed HMS call.
package com.huawei.hms.common;

public class ApiException extends Exception {
    /**
     * No getStatusCode, unlike HMS.
     */
    public ApiException(String message) {
        super(message);
    }
}
