// Stands in for: the handheld's scanner SDK (a device, not in the project): one read as the scanner
// hands it to a listener. Only what lib.Scanner calls.
package com.keyence.autoid.sdk.scan;

public class DecodeResult {

    public enum Result {
        SUCCESS
    }

    private final Result result;
    private final String data;
    private final String codeType;

    public DecodeResult(Result result, String data, String codeType) {
        this.result = result;
        this.data = data;
        this.codeType = codeType;
    }

    public Result getResult() {
        return result;
    }

    public String getData() {
        return data;
    }

    public String getCodeType() {
        return codeType;
    }
}
