/*
 * Wraps an in-app billing client as a lazily guarded singleton. It maps item slots 0 to 13 to item
 * IDs, binds and unbinds the client, and turns numeric result codes into readable labels. It also
 * checks purchase receipts against an RSA public key that the constructor parses once from an
 * embedded Base64 X.509 string. Callers must call setContext before bind, because bind hands
 * mContext straight to the client.
 */
package com.evnodor.aumarkethelper;

import android.content.Context;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ALMLManager 
{
	/**
	 * Created when the class loads, so getInstance normally returns this object without entering
	 * the locked branch.
	 */
	private static ALMLManager ins = new ALMLManager();
	private ALMLClient mALMLClient;
	/**
	 * Tracks whether the last bind succeeded; bind and unbind use it so the client is never
	 * unbound twice or left bound when rebinding.
	 */
	private boolean mIsBinded;
	private Context	mContext;
	
	final String ITEMID1 = "com.evnodor.dragonfang.emerald01";
	final String ITEMID2 = "com.evnodor.dragonfang.emerald06";
	final String ITEMID3 = "com.evnodor.dragonfang.emerald12";
	final String ITEMID4 = "com.evnodor.dragonfang.emerald30";
	final String ITEMID5 = "com.evnodor.dragonfang.emerald60";
	final String ITEMID6 = "com.evnodor.dragonfang.emerald85";
	final String ITEMID7 = "com.evnodor.dragonfang.pack01";
	final String ITEMID8 = "com.evnodor.dragonfang.pack02";
	final String ITEMID9 = "com.evnodor.dragonfang.pack03";
	final String ITEMID10 = "com.evnodor.dragonfang.pack_sp01";
	final String ITEMID11 = "com.evnodor.dragonfang.pack_sp02";
	final String ITEMID12 = "com.evnodor.dragonfang.pack_sp03";
	final String ITEMID13 = "com.evnodor.dragonfang.pack_sp04";
	final String ITEMID14 = "com.evnodor.dragonfang.pack_sp05";
	
	final String DEF_ITEMID1 = "I458560000019";
	final String DEF_ITEMID2 = "I458560000020";
	final String DEF_ITEMID3 = "I458560000021";
	final String DEF_ITEMID4 = "I458560000004";
	final String DEF_ITEMID5 = "I458560000005";
	final String DEF_ITEMID6 = "I458560000006";
	final String DEF_ITEMID7 = "I458560000016";
	final String DEF_ITEMID8 = "I458560000017";
	final String DEF_ITEMID9 = "I458560000018";
	final String DEF_ITEMID10 = "I458560000022";
	final String DEF_ITEMID11 = "I458560000023";
	final String DEF_ITEMID12 = "I458560000024";
	final String DEF_ITEMID13 = "I458560000025";
	final String DEF_ITEMID14 = "I458560000026";
		
	final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq/"
			+ "6ux/Nx46RCKxW7kt9iLAiwUulBhUBZAhv2zG4yfxjlvrGkMglYbqNNHNE6g"
			+ "xTBcF5Gf4FumTQv5qn1Rf2pUBMAnwDWe2aULdrbr3ikqwWuSP+QcMKIXgop"
			+ "2MZgu8LmkfO4gI1ziMcOCvhs986I+I00TLvKYZYxMMo8P5Own3relu/qw9a"
			+ "asfWPBLYPAp2ciodaQs4kLNnGzlqlilX9ynIgkhBuucgtpjpbotEI80hCUc"
			+ "f6Q9RuchcQWwYINYhXd5VDmV3QS19ujMCgC8BKTrsKK5hC/UCUoPVkkNkTJ"
			+ "JoTpznZg/P5S7GidvCzuvk3N4VCYLCPKRHLm/AyVlJbZwIDAQAB";
	/**
	 * Stays null if the embedded key cannot be parsed; checkSignatureReceipt decrypts with
	 * whatever this holds.
	 */
	private PublicKey mPublicKey;
	
	/**
	 * Slot fields read by getItemID, each starting from the matching DEF_ITEMID constant.
	 */
	private String	mItemID1 = DEF_ITEMID1;
	private String	mItemID2 = DEF_ITEMID2;
	private String	mItemID3 = DEF_ITEMID3;
	private String	mItemID4 = DEF_ITEMID4;
	private String	mItemID5 = DEF_ITEMID5;
	private String	mItemID6 = DEF_ITEMID6;
	private String	mItemID7 = DEF_ITEMID7;
	private String	mItemID8 = DEF_ITEMID8;
	private String	mItemID9 = DEF_ITEMID9;
	private String	mItemID10 = DEF_ITEMID10;
	private String	mItemID11 = DEF_ITEMID11;
	private String	mItemID12 = DEF_ITEMID12;
	private String	mItemID13 = DEF_ITEMID13;
	private String	mItemID14 = DEF_ITEMID14;
	
	
	public static ALMLManager getInstance() 
	{
		// Double-checked null test: the outer check skips the lock in the common case, and the
		// inner one stops two threads from both building an instance.
		if (ins == null) 
		{
			synchronized (ALMLManager.class) 
			{
				if (ins == null) 
				{
					ins = new ALMLManager();
				}
			}
		}
		return ins;
	}
	
	private ALMLManager()
	{
		// Parsed before the client is created, so mPublicKey is set (or null) by the time any
		// receipt is checked.
		createPublicKey(PUBLIC_KEY);
		mALMLClient = new ALMLClient();
		mIsBinded = false;
	}
	
	public ALMLClient getALMLClient()
	{
		return mALMLClient;
	}
	
	public void setContext(Context ctx)
	{
		mContext = ctx;
	}
	
	public String getItemID(int num)
	{
		// Stays empty for any num outside 0 to 13, so a bad index yields "" rather than an
		// exception.
		String itemID = "";
		
		switch(num)
		{
		case 0:	itemID = mItemID1;	break;
		case 1:	itemID = mItemID2;	break;
		case 2:	itemID = mItemID3;	break;
		case 3:	itemID = mItemID4;	break;
		case 4:	itemID = mItemID5;	break;
		case 5:	itemID = mItemID6;	break;
		case 6:	itemID = mItemID7;	break;
		case 7:	itemID = mItemID8;	break;
		case 8:	itemID = mItemID9;	break;
		case 9:	itemID = mItemID10;	break;
		case 10:	itemID = mItemID11;	break;
		case 11:	itemID = mItemID12;	break;
		case 12:	itemID = mItemID13;	break;
		case 13:	itemID = mItemID14;	break;
		}
		
		return itemID;
	}
	
	public boolean bind()
	{
		// Rebinding while already bound first releases the old binding, so only one binding is
		// held at a time.
		if(mIsBinded)
		{
			unbind();
		}
		
		String alertMsg = "";
		// Uses whatever context was last passed to setContext.
		int result = mALMLClient.bind(mContext);
		
		switch(result)
		{
		case -99:
			alertMsg = "ALML_APPLICATION_ERROR(" + result + ")";
			
			break;
		case -2:
			alertMsg = "ALML_PERMISSION_ERROR(" + result + ")";
			
			break;
		case -1:
			alertMsg = "ALML_MARKET_APP_NOTHING(" + result + ")";
			
			break;
		// Only a result of 0 sets the bound flag; every other code leaves it false.
		case 0:
			mIsBinded = true;
			
			break;
		default:
			alertMsg = "unknown result(" + result + ")";
			
			break;
		}
		
		// A result of -2, for example, logs "ALML_PERMISSION_ERROR(-2)" under an empty tag and
		// bind returns false.
		if(alertMsg.length() > 0)
			Log.v("", alertMsg);
		
		
		return mIsBinded;
	}
	
	public void unbind()
	{
		// Does nothing when not bound, so it is harmless to call repeatedly.
		if(mIsBinded)
		{
			mALMLClient.unbind();
			mIsBinded = false;
		}
	}
	
	
	
	public void createPublicKey(String publicKey) 
	{
		// The X.509 SubjectPublicKeyInfo bytes are decoded and handed to an RSA KeyFactory to
		// build the key.
		byte[] keyDecodeBytes = Base64.decode(publicKey, 2);

		KeyFactory keyFactory;
		
		try 
		{
			keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec keySpec = new X509EncodedKeySpec(keyDecodeBytes);
			mPublicKey = keyFactory.generatePublic(keySpec);
		} 
		catch (NoSuchAlgorithmException e) 
		{
			mPublicKey = null;
		}
		catch (InvalidKeySpecException e) 
		{
			mPublicKey = null;
		}
	}
	
	/**
	 * Covers operation results, not bind results: -1 and -2 carry different labels here than in
	 * bind. Codes such as -7 or -10 fall to the default label, e.g. -7 gives "unknown result(-7)".
	 */
	public String getResultMsg(int result)
	{
		String alertMsg = "";
		
		switch(result)
		{		
		case -99:
			alertMsg = "ALML_APPLICATION_ERROR(" + result + ")";
			
			break;
		case -1:
			alertMsg = "ALML_CONNECT_ERROR(" + result + ")";
			
			break;
		case -2:
			alertMsg = "ALML_SERVER_ERROR(" + result + ")";
			
			break;
		case -3:
			alertMsg = "ALML_SERVER_MAINTENANCE(" + result + ")";
			
			break;
		case -4:
			alertMsg = "ALML_AUTH_ERROR(" + result + ")";
			
			break;
		case -5:
			alertMsg = "ALML_UPDATING(" + result + ")";
			
			break;
		case -6:
			alertMsg = "ALML_NEED_VERSION_UP(" + result + ")";
			
			break;
		case -8:
			alertMsg = "ALML_INPUT_ERROR(" + result + ")";
			
			break;
		case -20:
			alertMsg = "ALML_ITEM_BUY_CANCEL(" + result + ")";
			
			break;
		case -21:
			alertMsg = "ALML_ALREADY_BOUGHT(" + result + ")";
			
			break;
		case -22:
			alertMsg = "ALML_ITEM_USE_CANCEL(" + result + ")";
			
			break;
		case -23:
			alertMsg = "ALML_ITEM_NOT_UPDATE(" + result + ")";
			
			break;
		case -24:
			alertMsg = "ALML_ITEM_NOT_REGISTERED(" + result + ")";
			
			break;
		case -25:
			alertMsg = "ALML_ITEM_STATUS_INVALID(" + result + ")";
			
			break;
		case -26:
			alertMsg = "ALML_ITEM_UPDATE_EXCLUDED(" + result + ")";
			
			break;
		case -27:
			alertMsg = "ALML_ITEM_SETTING_EXCLUDED(" + result + ")";
			
			break;
		case -28:
			alertMsg = "ALML_ITEM_MISMATCH_COUNT(" + result + ")";
			
			break;
		case -98:
			alertMsg = "ALML_MARKET_APP_DISCONNECT(" + result + ")";
			
			break;
		default:
			alertMsg = "unknown result(" + result + ")";
			
			break;
		}
		
		
		
		return alertMsg;
	}
	
	// The signature decrypts to the hex MD5 of the receipt
	public boolean checkSignatureReceipt(String receipt, String base64Sig)
	{
		boolean isSame = false;
		
		// Any failure from here on, including bad padding when the signature was not made with the
		// matching key, is printed and rethrown as a RuntimeException rather than returned as
		// false.
		byte[] signature = Base64.decode(base64Sig, 2);

		Cipher cipher = null;
		
		try 
		{
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			System.err.println(e);
			throw new RuntimeException(e);
		}
		catch (NoSuchPaddingException e) 
		{
			System.err.println(e);
			throw new RuntimeException(e);
		}

		try 
		{
			cipher.init(Cipher.DECRYPT_MODE, mPublicKey);
		} 
		catch (InvalidKeyException e) 
		{
			System.err.println(e);
			throw new RuntimeException(e);
		}
		
		byte[] raw = null;
		
		try 
		{
			// PKCS#1 decryption with the public key recovers the signed payload bytes.
			raw = cipher.doFinal(signature);
		} 
		catch (IllegalBlockSizeException e) 
		{
			System.err.println(e);
			throw new RuntimeException(e);
		}
		catch (BadPaddingException e) 
		{
			System.err.println(e);
			throw new RuntimeException(e);
		}
		
		// Decoded with the platform default charset; the comparison below only matches when these
		// bytes spell the exact lowercase hex digest.
		String hash = new String(raw);
		
		MessageDigest messageDigest = null;
		
		try 
		{
			messageDigest = MessageDigest.getInstance("MD5");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			System.err.println(e);
			throw new RuntimeException(e);
		}
		
        // The receipt is also encoded with the default charset, so both sides must agree on the
        // receipt's exact bytes.
        messageDigest.update(receipt.getBytes());

        byte[] hashedReceipt = messageDigest.digest();

        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < hashedReceipt.length; i++) 
        {
            // Masking with 0xff turns a signed byte into 0 to 255, and values below 0x10 get a
            // leading zero so every byte becomes exactly two characters. For example, byte 0x0a
            // gives "0a" and byte -1 gives "ff", so a 16-byte digest yields 32 characters.
            if (((int) hashedReceipt[i] & 0xff) < 0x10) 
            {
                buf.append("0" + Integer.toHexString((int) hashedReceipt[i] & 0xff));
            } 
            else 
            {
                buf.append(Integer.toHexString((int) hashedReceipt[i] & 0xff));
            }
            
        }       
        
        String hashReceiptStr = buf.toString();
        
        
		// Integer.toHexString emits lowercase, and equals is case-sensitive, so an uppercase hex
		// payload would not match.
		isSame = hashReceiptStr.equals(hash);
		
		
       return isSame;
		
	}
		
}
