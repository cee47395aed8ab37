package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for au Market's ALML client, a billing service that is not rebuilt here. It binds at
 * once and answers each call through the callback it is given, as for an unpaid user: nothing
 * registered (-24) on confirmReceipt, purchase cancelled (-20) on issueReceipt, and no receipt.
 * Only a test's own call to answer() sets anything else.
 */
public class ALMLClient {

    public interface IItemReceiptCallback {
        void onUpdateReceiptResult(int retCode, String receipt, String signature, Map<String, Object> hash);

        void onInvalidateItemResult(int retCode, Map<String, Object> hash);

        void onIssueReceiptResult(int retCode, String receipt, String signature, Map<String, Object> hash);

        void onConfirmReceiptResult(int retCode, String receipt, String signature, Map<String, Object> hash);
    }

    private int mBindResult = 0;
    private int mConfirmResult = -24;
    private int mIssueResult = -20;
    private String mReceipt;
    private String mSignature;

    public ALMLClient() {
    }

    /** For tests alone: the results and the receipt that later calls answer with. */
    public void answer(int bindResult, int confirmResult, int issueResult, String receipt, String signature) {
        mBindResult = bindResult;
        mConfirmResult = confirmResult;
        mIssueResult = issueResult;
        mReceipt = receipt;
        mSignature = signature;
    }

    public int bind(Context context) {
        return mBindResult;
    }

    public void unbind() {
    }

    public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String payinfoId,
            String commodityId, int validityFlg) {
        callback.onConfirmReceiptResult(mConfirmResult, mReceipt, mSignature, new HashMap<String, Object>());
    }

    public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String payinfoId,
            String commodityId) {
        callback.onIssueReceiptResult(mIssueResult, mReceipt, mSignature, new HashMap<String, Object>());
    }

    public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemId, String payinfoId,
            String commodityId) {
        callback.onInvalidateItemResult(0, new HashMap<String, Object>());
    }
}
