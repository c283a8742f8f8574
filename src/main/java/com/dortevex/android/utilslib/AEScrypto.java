/*
 * Turns strings into Base64 AES-CBC ciphertext and back, through two separate encrypt/decrypt
 * pairs whose outputs are not interchangeable. The two-argument pair uses the password's UTF-8
 * bytes directly as the key, a fixed IV of 16 zero bytes, and zero-fills the plaintext to a block
 * boundary. Its decrypt strips trailing zero bytes again. The three-argument pair derives the key
 * with PBKDF2 in getSecret, uses PKCS5 padding and a cipher-chosen IV, and stores that IV in front
 * of the ciphertext. Both pairs encode and decode with the same Base64 flags.
 */
package com.dortevex.android.utilslib;

import android.util.Base64;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AEScrypto {                                                                                                                                                                  
	/**
	 * With no padding the cipher accepts only whole 16-byte blocks, so encrypt must fill the data
	 * out itself.
	 */
	private static final String ALGO = "AES/CBC/NoPadding";                                                                                                                                    
    private static final String TransformationString = "AES/CBC/PKCS5Padding";
	/**
	 * Output has no line breaks and no trailing '=' characters, so decoding must pass these same
	 * flags.
	 */
	private static final int Base64Flags = Base64.NO_WRAP | Base64.NO_PADDING;                                                          
	                                                                                                                                                                                    
	public static String encrypt(String password, String Data) throws Exception{                                                                                                               
	    // AES accepts only 16-, 24- or 32-byte keys, so init throws for a password whose UTF-8
	    // bytes have any other length.
	    Key key = generateKey(password);                                                                                                                                            
	    Cipher c = Cipher.getInstance(ALGO);                                                                                                                                             
	    // Decrypt builds the same 16-zero-byte IV, so equal plaintexts under one password give
	    // equal output.
	    IvParameterSpec ivspec = new IvParameterSpec(new byte[16]);                                                                                                                                                                                                                        
	    c.init(Cipher.ENCRYPT_MODE, key, ivspec);                                                                                                                                               
        int blockSize = c.getBlockSize();
        // Uses the platform default charset, matching the new String call in decrypt.
        byte[] dataBytes = Data.getBytes();
        int plaintextLength = dataBytes.length;
        // NoPadding: zero-fill the data up to a whole number of blocks
        if (plaintextLength % blockSize != 0) {
            // Rounds up to the next multiple, e.g. 20 bytes: 20 % 16 = 4, add 12, giving 32. Empty
            // data stays 0 and encrypts to an empty string.
            plaintextLength += (blockSize - (plaintextLength % blockSize));
        }

        // A new array is all zeros, so the bytes past the data form the fill.
        byte[] plaintext = new byte[plaintextLength];
        System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
        
	    byte[] encvalue = c.doFinal(plaintext);                                                                                                                                        
	    String encryptedValue = Base64.encodeToString(encvalue,Base64Flags);                                                                                        
	    return encryptedValue;                                                                                                                                                          
	}                                                                                                                                                                                   

	public static String decrypt(String password, String encryptedData) throws Exception{                                                                                                       
		Key key = generateKey(password);                                                                                                                                            
	    Cipher c = Cipher.getInstance(ALGO);                                                                                                                                             
	    IvParameterSpec ivspec = new IvParameterSpec(new byte[16]);                                                                                                                                                                                                                        
	    c.init(Cipher.DECRYPT_MODE, key, ivspec);
	    
	    byte[] decordedValue = Base64.decode(encryptedData,Base64Flags);   
	    // Throws IllegalBlockSizeException unless the decoded length is a multiple of 16.
	    byte[] decValue = c.doFinal(decordedValue);
	    // NoPadding: drop the zero fill that encrypt added
	    int length = decValue.length;
	    // Zero bytes that ended the original data are stripped too, e.g. "ab\0" comes back as
	    // "ab".
	    while (length > 0 && decValue[length - 1] == 0) {
	        length--;
	    }
		String decryptedValue = new String(decValue, 0, length);                                                                                                                                    
		return decryptedValue;                                                                                                                                                          
	}
	private static Key generateKey(String password) throws Exception {
		// An ASCII password of 16 characters gives 16 bytes, an AES-128 key. Non-ASCII characters
		// take several bytes each.
		final byte[] keyValue= password.getBytes("UTF-8");
		Key key = new SecretKeySpec(keyValue, "AES");
		return key;
	}
	//Encrypt
	public static String encrypt(String password, String salt, String Data) throws Exception {
	    SecretKey secret = getSecret(password, salt);
	    Cipher cipher = Cipher.getInstance(TransformationString);
	    // No IV is passed, so the cipher generates one for encryption, read back on the next two
	    // lines.
	    cipher.init(Cipher.ENCRYPT_MODE, secret);
	    AlgorithmParameters params = cipher.getParameters();
	    IvParameterSpec ivSpec = params.getParameterSpec(IvParameterSpec.class);
	    byte[] iv = ivSpec.getIV();
	    // PKCS5 always adds 1 to 16 bytes, e.g. 20 bytes become 32 and 16 bytes become 32.
	    byte[] ciphertext = cipher.doFinal(Data.getBytes("UTF-8"));
	    // The message is the random IV followed by the ciphertext.
	    byte[] message = Arrays.copyOf(iv, iv.length + ciphertext.length);
	    // Layout is IV (16 bytes) then ciphertext, the split that decrypt relies on.
	    System.arraycopy(ciphertext, 0, message, iv.length, ciphertext.length);
	    return Base64.encodeToString(message, Base64Flags);
	}
	
	//Decrypt
	public static String decrypt(String password, String salt, String cipherStr) throws Exception {
	    byte[] ciphertext = Base64.decode(cipherStr, Base64Flags);
	    SecretKey secret = getSecret(password, salt);
	    Cipher cipher = Cipher.getInstance(TransformationString);
	    // The AES block size is 16, the same as the IV length that encrypt put first.
	    int ivLength = cipher.getBlockSize();
	    // Input shorter than 16 bytes fails here, before any decryption.
	    cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(ciphertext, 0, ivLength));
        // Decrypts only the bytes after the IV. A wrong password or salt usually surfaces as a
        // padding exception.
        String plaintext = new String(cipher.doFinal(ciphertext, ivLength, ciphertext.length - ivLength), "UTF-8");
        return plaintext;
	}
	
	/**
	 * The salt is expected in Base64 with the class flags. With a salt, 10000 iterations produce
	 * 128 bits, a 16-byte AES key.
	 */
	private static SecretKey getSecret(String password, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		char [] pwd = password.toCharArray();
		
		byte [] slt = null;
		
		// A null or empty salt leaves slt null and selects the spec without a salt.
		if(salt != null && salt.length() > 0)
		{
			slt = Base64.decode(salt, Base64Flags);
		}
		
		KeySpec spec;
		
		if(slt != null)
		{
			spec = new PBEKeySpec(pwd, slt, 10000, 128);
		}
		else
		{
			// This spec carries only the password, with no salt, iteration count or key length.
			spec = new PBEKeySpec(pwd);
		}
		
	    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	    
	    SecretKey derivedKey = factory.generateSecret(spec);
	    // Rewraps the derived bytes under the name "AES" so the AES cipher accepts them.
	    SecretKey secret = new SecretKeySpec(derivedKey.getEncoded(), "AES");

	    return secret;
	}

}
