/*
 * Stand-in for PayU's MerchantWebServicePostParams: builds the form post
 * "key=..&command=..&hash=..&var1=..&var2=.." when key, command and hash are given; code 0 then.
 */
package com.payu.india.PostParams;

import com.payu.india.Model.MerchantWebService;
import com.payu.india.Model.PostData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MerchantWebServicePostParams {

    private static final int MISSING_PARAMETER = 1;

    private final MerchantWebService webService;

    public MerchantWebServicePostParams(MerchantWebService webService) {
        this.webService = webService;
    }

    public PostData getMerchantWebServicePostParams() {
        PostData postData = new PostData();
        MerchantWebService ws = webService;
        String missing = ws == null ? "merchant web service" : isEmpty(ws.getKey()) ? "key"
                : isEmpty(ws.getCommand()) ? "command" : isEmpty(ws.getHash()) ? "hash" : null;
        if (missing != null) {
            postData.setCode(MISSING_PARAMETER);
            postData.setResult("Mandatory param " + missing + " is missing");
            return postData;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("key=").append(encode(ws.getKey()));
        sb.append("&command=").append(encode(ws.getCommand()));
        sb.append("&hash=").append(encode(ws.getHash()));
        if (ws.getVar1() != null) {
            sb.append("&var1=").append(encode(ws.getVar1()));
        }
        if (ws.getVar2() != null) {
            sb.append("&var2=").append(encode(ws.getVar2()));
        }
        postData.setCode(0);
        postData.setResult(sb.toString());
        return postData;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
