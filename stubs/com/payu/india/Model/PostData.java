/* Stand-in for PayU's PostData: a result code (0 means no error) and a result text. */
package com.payu.india.Model;

public class PostData {

    private int code;
    private String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
