/* Stand-in for PayU's CustomBrowserConfig: the settings of one custom-browser payment. */
package com.payu.custombrowser.bean;

public class CustomBrowserConfig {

    private final String merchantKey;
    private final String transactionId;
    private boolean viewPortWideEnable;
    private boolean autoApprove;
    private boolean autoSelectOTP;
    private boolean disableBackButtonDialog;
    private int storeOneClickHash;
    private boolean merchantSMSPermission;
    private boolean magicRetry;
    private String sdkVersionName;
    private String postURL;
    private String payuPostData;

    public CustomBrowserConfig(String merchantKey, String transactionId) {
        this.merchantKey = merchantKey;
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setViewPortWideEnable(boolean viewPortWideEnable) {
        this.viewPortWideEnable = viewPortWideEnable;
    }

    public void setAutoApprove(boolean autoApprove) {
        this.autoApprove = autoApprove;
    }

    public void setAutoSelectOTP(boolean autoSelectOTP) {
        this.autoSelectOTP = autoSelectOTP;
    }

    public void setDisableBackButtonDialog(boolean disableBackButtonDialog) {
        this.disableBackButtonDialog = disableBackButtonDialog;
    }

    public void setStoreOneClickHash(int storeOneClickHash) {
        this.storeOneClickHash = storeOneClickHash;
    }

    public void setMerchantSMSPermission(boolean merchantSMSPermission) {
        this.merchantSMSPermission = merchantSMSPermission;
    }

    public void setmagicRetry(boolean magicRetry) {
        this.magicRetry = magicRetry;
    }

    public void setSdkVersionName(String sdkVersionName) {
        this.sdkVersionName = sdkVersionName;
    }

    public void setPostURL(String postURL) {
        this.postURL = postURL;
    }

    public String getPayuPostData() {
        return payuPostData;
    }

    public void setPayuPostData(String payuPostData) {
        this.payuPostData = payuPostData;
    }
}
