/*
 * Connects a Unity game to an in-app purchase library. Purchase results go back to the Unity
 * object named in Init, through UnitySendMessage on method "CallFromAuMarketHelper". BuyItem binds
 * the service and asks confirmReceipt. A confirm result of 0 with a valid signature goes straight
 * to invalidateItem, and -24 first issues a receipt, whose success also leads to invalidateItem.
 * The invalidate result is what reports the purchase to Unity. Item id, index, receipt and
 * signature are fields shared across these asynchronous callbacks. Init must run before BuyItem,
 * because mAlmlMng is only set there.
 */
package com.evnodor.aumarkethelper;

import android.app.Activity;
import android.app.ProgressDialog;

import com.kddi.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AuMarketHelper {

	/**
	 * Set on the UI thread inside Init, so it stays null until that posted Runnable has run.
	 */
	protected ALMLManager mAlmlMng;
	protected ALMLClient mALMLClient;
    private String mGameObject;
    /**
     * Static, so one dialog is shared by all instances; each ending path dismisses it and sets it
     * back to null.
     */
    protected static ProgressDialog mProgressDlg = null;
    /**
     * Package name passed as the first argument to every library call in this class.
     */
    final String package_name = "com.evnodor.dragonfangsp";
    /**
     * Purchase state kept between callbacks; BuyItem sets the id and index, and
     * setInvalidateItemResult reads the index, receipt and signature.
     */
    String mBuyItemId;
    int mBuyItemIndex;
    String mBuyReceipt;
    String mBuySignature;
    /**
     * Records which path led to invalidateItem: true after the confirm path, false after the issue
     * path.
     */
    boolean invalidBeforeBuy;
    
	/**
	 * One callback object is passed to confirmReceipt, issueReceipt and invalidateItem, and each
	 * result is forwarded to the matching set*Result method.
	 */
	private ALMLClient.IItemReceiptCallback mItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {
		
		@Override
		public void onUpdateReceiptResult(int retCode, String receipt, String signature, Map<String, Object> hash) {
			//ここでは呼ばれない
		}

		@Override
		public void onInvalidateItemResult(int retCode, Map<String, Object> hash) {
	        setInvalidateItemResult(retCode, hash);
		}

		@Override
		public void onIssueReceiptResult(int retCode, String receipt, String signature, Map<String, Object> hash) {
			// Stored before forwarding so that the later invalidate result can send this receipt
			// and signature to Unity.
			mBuyReceipt = receipt;
			mBuySignature = signature;
			setIssueReceiptResult(retCode, receipt, signature, hash);
		}

		@Override
		public void onConfirmReceiptResult(int retCode, String receipt, String signature, Map<String, Object> hash) {
			mBuyReceipt = receipt;
			mBuySignature = signature;
			setConfirmReceiptResult(retCode, receipt, signature, hash);
		}

	};

	/*
	 *****************************************************************************************************
	 * AuMarketHelper作成
	 * Init
	 * Destroy
	 *****************************************************************************************************
	 */
	public AuMarketHelper() {
    }
	

	/**
	 * Clears the stored receipt and signature, then creates the manager asynchronously on the UI
	 * thread, so it is not ready the moment this method returns.
	 */
	public void Init(String gameObject) {
        mGameObject = gameObject;
		mBuyReceipt = "";
		mBuySignature = "";
		
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		mAlmlMng = ALMLManager.getInstance();
	    		mAlmlMng.setContext(activity);
	    		mALMLClient = mAlmlMng.getALMLClient();
	        }
		});		
	}

	
	/**
	 * Unbinds the service and closes any open dialog, on the UI thread.
	 */
	public void Destroy() {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		if (mAlmlMng != null) {
	    			mAlmlMng.unbind();
	    		}
	    		if (mProgressDlg != null) {
	    			mProgressDlg.dismiss();
	    			mProgressDlg = null;
	    		}
	        }
		});		
	}
	


	/*
	 *****************************************************************************************************
	 * 購入
	 * confirmReceipt
	 * 購入確定後の二重購入チェック処理
	 * invalidateItem
	 * 購入確定
	 * issueReceipt
	 *****************************************************************************************************
	 */
	public void BuyItem(final int itemIdx) {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {

				mBuyItemIndex = itemIdx;
				// Maps the index to the library's item id, e.g. BuyItem(2) stores index 2 and
				// getItemID(2).
				mBuyItemId = mAlmlMng.getItemID(mBuyItemIndex);

	    		// If binding fails, the flow ends here after the dialog is closed.
	    		if (mAlmlMng.bind() != true) {
					if (mProgressDlg != null) {
						mProgressDlg.dismiss();
						mProgressDlg = null;
					}
	    		} else {
	    			String payinfoId = "";
	    			String commodityId = "";
	    			int validityFlg = 1;	// 確認処理の場合、デフォルトの「1」を選択してください。
	    			mALMLClient.confirmReceipt(package_name, mItemReceiptCallback, mBuyItemId, payinfoId, commodityId, validityFlg);				
	    		}

	        }
		});		
	}


	/**
	 * Chooses the next step from the confirm code: 0 means an earlier purchase is found, -24
	 * starts a new purchase, and any other code reports ERROR1.
	 */
	private void setConfirmReceiptResult(final int retCode, String receipt, String signature, Map<String, Object> hash) {
		mBuyReceipt = receipt;
		mBuySignature = signature;
		
		Activity activity = UnityPlayer.currentActivity;
		switch (retCode) {
		case 0: //接続＆ライセンス認証OK経路
			// A receipt whose signature fails the check ends the flow quietly with unbind and
			// dialog close.
			if (mAlmlMng.checkSignatureReceipt(receipt, signature) != true) {
				activity.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			    		if (mAlmlMng != null) {
			    			mAlmlMng.unbind();
			    		}
			    		if (mProgressDlg != null) {
			    			mProgressDlg.dismiss();
			    			mProgressDlg = null;
			    		}
			        }
				});
			} else {
				activity.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
						// The dialog is created on the UI thread because it needs the activity's
						// window.
						mProgressDlg = new ProgressDialog(activity);
						mProgressDlg.setCanceledOnTouchOutside(false);
						mProgressDlg.setMessage("購入再開処理中・・・\nしばらく、お待ち下さい");
						mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDlg.show();
						
						invalidBeforeBuy = true;
		    			// Its result arrives in setInvalidateItemResult, which sends the receipt
		    			// stored above.
		    			mALMLClient.invalidateItem(package_name, mItemReceiptCallback, mBuyItemId, "", "");
			        }
				});
			}
			break;
		case -24: //購入再開経路
			try {
				// Waits 500 ms on the callback thread before issuing the receipt; an interruption
				// is ignored and the flow goes on.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
					mALMLClient.issueReceipt(package_name, mItemReceiptCallback, mBuyItemId, "", "");
		        }
			});
			break;
		default: //エラー経路
	        // The error is sent to Unity first, and teardown follows on the UI thread.
	        UnityPlayer.UnitySendMessage(mGameObject, "CallFromAuMarketHelper", "ERROR1");
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		    		if (mAlmlMng != null) {
		    			mAlmlMng.unbind();
		    		}
		    		if (mProgressDlg != null) {
		    			mProgressDlg.dismiss();
		    			mProgressDlg = null;
		    		}
		        }
			});		
			break;
		}		
	}

	
	
	private void setInvalidateItemResult(int retCode, Map<String, Object> hash) {
		if (retCode == 0) {
	        // Message on success is index, receipt and signature joined by newlines, e.g. index 3
	        // gives "3\n<receipt>\n<signature>".
	        UnityPlayer.UnitySendMessage(mGameObject, "CallFromAuMarketHelper", mBuyItemIndex + "\n" + mBuyReceipt + "\n" + mBuySignature);
		} else {
	        UnityPlayer.UnitySendMessage(mGameObject, "CallFromAuMarketHelper", "ERROR2");
		}
        
		// Teardown runs after both success and failure, so this is the last step of every purchase
		// that reaches invalidation.
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
				if (mAlmlMng != null) {
					mAlmlMng.unbind();
				}
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
	        }
		});		
	}

	
	/**
	 * A code of 0 with a valid signature goes on to invalidateItem; 0 with a bad signature sends
	 * ERROR3; any other code sends CANCEL.
	 */
	private void setIssueReceiptResult(final int retCode, String receipt, String signature, Map<String, Object> hash) {
		Activity activity = UnityPlayer.currentActivity;

		if (retCode == 0) {
			if (mAlmlMng.checkSignatureReceipt(receipt, signature) != true) {
		        UnityPlayer.UnitySendMessage(mGameObject, "CallFromAuMarketHelper", "ERROR3");
				activity.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			    		if (mAlmlMng != null) {
			    			mAlmlMng.unbind();
			    		}
			    		if (mProgressDlg != null) {
			    			mProgressDlg.dismiss();
			    			mProgressDlg = null;
			    		}
			        }
				});		
			} else {
				
				activity.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
						mProgressDlg = new ProgressDialog(activity);
						mProgressDlg.setCanceledOnTouchOutside(false);
						mProgressDlg.setMessage("購入確定処理中・・・\nしばらく、お待ち下さい");
						mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDlg.show();
						
						invalidBeforeBuy = false;
		    			mALMLClient.invalidateItem(package_name, mItemReceiptCallback, mBuyItemId, "", "");
			        }
				});
			}
		} else {
	        UnityPlayer.UnitySendMessage(mGameObject, "CallFromAuMarketHelper", "CANCEL");
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		    		if (mAlmlMng != null) {
		    			mAlmlMng.unbind();
		    		}
		    		if (mProgressDlg != null) {
		    			mProgressDlg.dismiss();
		    			mProgressDlg = null;
		    		}
		        }
			});		
		}		
	}

}
