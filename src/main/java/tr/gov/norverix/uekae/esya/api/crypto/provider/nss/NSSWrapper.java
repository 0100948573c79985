package tr.gov.norverix.uekae.esya.api.crypto.provider.nss;

import java.lang.reflect.Method;
import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.crypto.Wrapper;
import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.AlgorithmParams;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplateFactory;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

/**
 * 
 * Wrapper implementation for mozilla NSS
 *
 */
public class NSSWrapper implements Wrapper
{

    private WrapAlg            alg;
    private boolean            wrapMode;
    private SmartCard          card;
    private long               sessionId;
    private KeyTemplate        keyTemplate;
    private AlgorithmParams    params;
    private CK_MECHANISM       mechanism;

    public NSSWrapper( WrapAlg aWrapAlg, boolean aWrapMode,
                               SmartCard aCard, long aSessionId ) throws CryptoException {
        alg = aWrapAlg;
        wrapMode = aWrapMode;
        card = aCard;
        sessionId = aSessionId;
    }

    @Override
    public void init( Key aKey ) throws CryptoException {
        init(aKey, null);
    }

    @Override
    public void init( Key aKey, AlgorithmParams aParams ) throws CryptoException {

        if ( aKey instanceof RSAPublicKey) {
            String nickname = decode(30329, 13847) + System.currentTimeMillis();
            keyTemplate = new RSAPublicKeyTemplate( nickname,(RSAPublicKey) aKey);
            try {
                // import public key
                card.importKeyPair(sessionId, new RSAKeyPairTemplate((RSAPublicKeyTemplate) keyTemplate, null));
            } catch ( PKCS11Exception e ) {
                throw new CryptoException(decode(30331, -10164) + e.getMessage(), e);
            }catch ( SmartCardException e ) {
                throw new CryptoException(decode(30326, -1792) + e.getMessage(), e);
            }

        } else if (aKey instanceof KeyTemplate) {
            keyTemplate = (KeyTemplate) aKey;
        } else if ( aKey instanceof PrivateKey || aKey instanceof SecretKey ) {
            keyTemplate =  templateFor(aKey);

        } else {
            throw new CryptoException(decode(30330, 6119));
        }

        params = aParams;
    }


    @Override
    public byte[] wrap( Key aKeyToBeWrapped ) throws CryptoException {

        KeyTemplate keyToBeWrapped;
        if (aKeyToBeWrapped instanceof KeyTemplate) {
            keyToBeWrapped = (KeyTemplate) aKeyToBeWrapped;
        } else {
            keyToBeWrapped = templateFor(aKeyToBeWrapped);
        }

        setMechanism( keyToBeWrapped instanceof AsymmKeyTemplate );

        try {
            return card.wrapKey( sessionId, mechanism, keyTemplate, keyToBeWrapped );
        } catch ( Exception e ) {
            throw new CryptoException(decode(30335, -30501) + e.getMessage(), e);
        }
    }

    private KeyTemplate templateFor(Key aKey) throws CryptoException {

        try {
            Class keyClass = Class.forName(decode(30327, -13857));

            if ( !keyClass.isAssignableFrom(aKey.getClass()  ) ) {
                throw new CryptoException(decode(30324, -9118));
            }

            // read the native key handle from the provider's key object
            Method keyIdMethod = keyClass.getDeclaredMethod(decode(30320, 12131));
            keyIdMethod.setAccessible(true);
            long keyId = (Long) keyIdMethod.invoke(aKey);

            CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};

            card.getAttributeValue(sessionId, keyId, attrs);
            String label = decode(30328, -3531) + System.currentTimeMillis();
            if ( attrs[0].pValue != null )
                label = String.valueOf(attrs[0].pValue);

            KeyTemplate rc  = KeyTemplateFactory.getKeyTemplate( label, aKey );
            rc.setKeyId( keyId );

            return rc;
        } catch ( Exception e) {
            throw new CryptoException(decode(30334, 24154) + e.getMessage(), e );
        }

    }


    private void setMechanism( boolean aWrappedKeyIsAsymmetric ) throws CryptoException {

        if (alg.equals(WrapAlg.RSA_PKCS1) || alg.equals(WrapAlg.RSA_ECB_PKCS1)) {
            mechanism = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS);
        } else if ( alg.equals( WrapAlg.AES128 ) || alg.equals( WrapAlg.AES192 ) || alg.equals( WrapAlg.AES256 )) {
            if ( params instanceof ParamsWithIV )
                mechanism =  new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC, ((ParamsWithIV) params).getIV());
            else
                mechanism =  new CK_MECHANISM(PKCS11Constants.CKM_AES_ECB);
        } else if ( alg.equals(WrapAlg.AES128_CBC) || alg.equals(WrapAlg.AES192_CBC ) || alg.equals(WrapAlg.AES256_CBC )) {
            if ( ! (params instanceof ParamsWithIV) )
                return;
            if ( aWrappedKeyIsAsymmetric ) {
                mechanism = new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC_PAD, ((ParamsWithIV) params).getIV() );
            } else {
                mechanism = new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC, ((ParamsWithIV) params).getIV() );
            }
        } else {
            throw new CryptoException(decode(30325, -2834) + alg.getName());
        }
    }

    @Override
    public Key unwrap( byte[] wrappedKey ) throws CryptoException {
        throw new CryptoException(decode(30332, 30402));
    }

    @Override
    public Key unwrap( byte[] wrappedKey, Object keyTemplate ) throws CryptoException {
        KeyTemplate templete;
        if ( keyTemplate instanceof KeyTemplate)  {
            templete = (KeyTemplate) keyTemplate;
        } else {
            throw new CryptoException(decode(30333, -17419) + keyTemplate);
        }

        setMechanism( templete instanceof AsymmKeyTemplate );
        try {
            card.unwrapKey(sessionId,mechanism,this.keyTemplate, wrappedKey, templete);
        } catch (Exception e) {
            throw new CryptoException(decode(30321, 3707), e);
        }

        return templete;
    }

    @Override
    public boolean isWrapper() {
        return wrapMode;
    }

	private static final String[] encoded;
	private static final String[] decoded;

	static {
		String[] pieces = new String[14];
		int count = 0;
		// each segment is a run of length-prefixed pieces; the first piece's length is given separately
		String[] segments = { "\u0085?`\u00b9\u00fcC-\u00cd`-._*i\u0018\u0082%K\u00fa\u00af\u00b2\u001b6\u0083\u00c5\u0016\u0092\u00bb\u001a{k\"w,\u0013\u00dcz\u00d4\u0085R\u008b]\u0015 r#\u00e6#\u00c1\rj\u00ae\u001a.\u00fc\u00e8\u00ff\u00c2\u00b7\u00f2\u00c4\u007fe\u0019M2\u0085\u0018#I\u00a8\u0017=\u00fe\u00a9\u00a1\u001f\u0084\u00d7#\u00de\u0098\u00d1\u0084H\u00cd\u001f\u00c1\"\u0008\u00ed_kl\u0082EiB\u0004ML]\u00da,\\\u00a6\u0010\u00cc\u00dcZ\u00eb\u00c37p\u00aa\u008d|#\u00d4\u008fu\"=\u000ek\u00edA\u00f5\u00beMgi8\u00bd\u00e3\u0019\u00df\u001e\u00d6\u00a9\u0084\u00ccq\u00f0Hu\u00ad\u00db\u0016j\u00c6\u009d\u0086C\u00b8\u00c78\u00cf+\u0005`7\u00a0\u00ab\u0010U\u00a4tW\u00f2h\u001cJ%N\u00c5v&\u00fa\u00d4\u00c0H12\u008c5u\u0083H\u00d8\u0093\u0004\u00d9e\u00b9o\u00ac\u00a8\u00ff\u00d0\u001eo\u008d=\u00efJ\u009f\u0008\u009c#\u00cfq\u00b0Q^\u00db\u00d5$\u0014\u001f\u00e1\u00d7jx\u001a\u0099\u000b\u00ef\u0013\u00a0t\u001a;y\u009fm\u00f1\u0016eb\u00b8u\u00e8A\u00fc+\u0003\u0011\u009e\u00ab-y\u00c7\u00e9\u00fa\u00ea\u009a\u00d4)\u00ed\u0082&H\u001a\u00ca3\u00d1,2\u00c9\u00c5\u0010*Y\u00ae\u00c4\u0006\u000b\u008a\u00ad}\u0099\u00e7\u00a5\u000f\u0004!T\u0087D:sn\u00c6\u0087\n(\u00b8o>", "\u0012\u00ff\u008c\"\u0094\u00928\u0004\u00c2\u00da\u0017\u00c5\u0008e\u0001\u00d8\u0015V\u00cco\u0097" };
		char[] firstLengths = { '\u0015', '\f' };
		for (int seg = 0; seg < segments.length; seg++) {
			String data = segments[seg];
			char len = firstLengths[seg];
			int pos = 0;
			while (true) {
				char[] ca = data.substring(pos, pos + len).toCharArray();
				int i = 0;
				do {
					int k;
					switch (i % 7) {
					case 0: k = 118; break;
					case 1: k = 36; break;
					case 2: k = 69; break;
					case 3: k = 51; break;
					case 4: k = 122; break;
					case 5: k = 83; break;
					default: k = 106; break;
					}
					ca[i] = (char) (ca[i] ^ k);
					i++;
				} while (i < ca.length);
				pieces[count++] = new String(ca).intern();
				pos += len;
				if (pos >= data.length())
					break;
				len = data.charAt(pos);
				pos++;
			}
		}
		encoded = pieces;
		decoded = new String[14];
	}

	private static String decode(int id, int seed) {
		int idx = (id ^ 0x767d) & 0xffff;
		if (decoded[idx] == null) {
			char[] dec = encoded[idx].toCharArray();
			int d;
			switch (dec[0] & 255) {
			case 0: d = 188; break;
			case 1: d = 94; break;
			case 2: d = 3; break;
			case 3: d = 153; break;
			case 4: d = 54; break;
			case 5: d = 77; break;
			case 6: d = 47; break;
			case 7: d = 118; break;
			case 8: d = 146; break;
			case 9: d = 25; break;
			case 10: d = 207; break;
			case 11: d = 211; break;
			case 12: d = 125; break;
			case 13: d = 201; break;
			case 14: d = 74; break;
			case 15: d = 89; break;
			case 16: d = 166; break;
			case 17: d = 212; break;
			case 18: d = 223; break;
			case 19: d = 239; break;
			case 20: d = 32; break;
			case 21: d = 149; break;
			case 22: d = 90; break;
			case 23: d = 208; break;
			case 24: d = 250; break;
			case 25: d = 16; break;
			case 26: d = 5; break;
			case 27: d = 137; break;
			case 28: d = 144; break;
			case 29: d = 226; break;
			case 30: d = 189; break;
			case 31: d = 113; break;
			case 32: d = 23; break;
			case 33: d = 49; break;
			case 34: d = 184; break;
			case 35: d = 114; break;
			case 36: d = 152; break;
			case 37: d = 253; break;
			case 38: d = 198; break;
			case 39: d = 120; break;
			case 40: d = 187; break;
			case 41: d = 121; break;
			case 42: d = 233; break;
			case 43: d = 71; break;
			case 44: d = 196; break;
			case 45: d = 179; break;
			case 46: d = 6; break;
			case 47: d = 21; break;
			case 48: d = 251; break;
			case 49: d = 31; break;
			case 50: d = 64; break;
			case 51: d = 57; break;
			case 52: d = 123; break;
			case 53: d = 83; break;
			case 54: d = 11; break;
			case 55: d = 172; break;
			case 56: d = 13; break;
			case 57: d = 93; break;
			case 58: d = 4; break;
			case 59: d = 229; break;
			case 60: d = 133; break;
			case 61: d = 79; break;
			case 62: d = 15; break;
			case 63: d = 67; break;
			case 64: d = 173; break;
			case 65: d = 191; break;
			case 66: d = 240; break;
			case 67: d = 181; break;
			case 68: d = 128; break;
			case 69: d = 194; break;
			case 70: d = 242; break;
			case 71: d = 219; break;
			case 72: d = 104; break;
			case 73: d = 195; break;
			case 74: d = 247; break;
			case 75: d = 66; break;
			case 76: d = 107; break;
			case 77: d = 161; break;
			case 78: d = 209; break;
			case 79: d = 124; break;
			case 80: d = 78; break;
			case 81: d = 9; break;
			case 82: d = 142; break;
			case 83: d = 203; break;
			case 84: d = 17; break;
			case 85: d = 244; break;
			case 86: d = 43; break;
			case 87: d = 141; break;
			case 88: d = 99; break;
			case 89: d = 112; break;
			case 90: d = 81; break;
			case 91: d = 8; break;
			case 92: d = 192; break;
			case 93: d = 163; break;
			case 94: d = 96; break;
			case 95: d = 177; break;
			case 96: d = 37; break;
			case 97: d = 130; break;
			case 98: d = 140; break;
			case 99: d = 215; break;
			case 100: d = 84; break;
			case 101: d = 162; break;
			case 102: d = 136; break;
			case 103: d = 58; break;
			case 104: d = 106; break;
			case 105: d = 169; break;
			case 106: d = 167; break;
			case 107: d = 170; break;
			case 108: d = 111; break;
			case 109: d = 204; break;
			case 110: d = 63; break;
			case 111: d = 34; break;
			case 112: d = 135; break;
			case 113: d = 178; break;
			case 114: d = 145; break;
			case 115: d = 26; break;
			case 116: d = 101; break;
			case 117: d = 190; break;
			case 118: d = 231; break;
			case 119: d = 75; break;
			case 120: d = 97; break;
			case 121: d = 243; break;
			case 122: d = 55; break;
			case 123: d = 227; break;
			case 124: d = 197; break;
			case 125: d = 100; break;
			case 126: d = 22; break;
			case 127: d = 91; break;
			case 128: d = 115; break;
			case 129: d = 205; break;
			case 130: d = 174; break;
			case 131: d = 186; break;
			case 132: d = 42; break;
			case 133: d = 214; break;
			case 134: d = 245; break;
			case 135: d = 132; break;
			case 136: d = 19; break;
			case 137: d = 76; break;
			case 138: d = 98; break;
			case 139: d = 150; break;
			case 140: d = 87; break;
			case 141: d = 70; break;
			case 142: d = 221; break;
			case 143: d = 228; break;
			case 144: d = 225; break;
			case 145: d = 252; break;
			case 146: d = 129; break;
			case 147: d = 92; break;
			case 148: d = 224; break;
			case 149: d = 148; break;
			case 150: d = 202; break;
			case 151: d = 254; break;
			case 152: d = 82; break;
			case 153: d = 168; break;
			case 154: d = 116; break;
			case 155: d = 46; break;
			case 156: d = 122; break;
			case 157: d = 157; break;
			case 158: d = 29; break;
			case 159: d = 230; break;
			case 160: d = 105; break;
			case 161: d = 7; break;
			case 162: d = 30; break;
			case 163: d = 2; break;
			case 164: d = 200; break;
			case 165: d = 155; break;
			case 166: d = 69; break;
			case 167: d = 151; break;
			case 168: d = 52; break;
			case 169: d = 14; break;
			case 170: d = 10; break;
			case 171: d = 95; break;
			case 172: d = 154; break;
			case 173: d = 143; break;
			case 174: d = 210; break;
			case 175: d = 45; break;
			case 176: d = 164; break;
			case 177: d = 222; break;
			case 178: d = 249; break;
			case 179: d = 234; break;
			case 180: d = 183; break;
			case 181: d = 206; break;
			case 182: d = 18; break;
			case 183: d = 171; break;
			case 184: d = 182; break;
			case 185: d = 246; break;
			case 186: d = 102; break;
			case 187: d = 199; break;
			case 188: d = 41; break;
			case 189: d = 80; break;
			case 190: d = 40; break;
			case 191: d = 193; break;
			case 192: d = 33; break;
			case 193: d = 109; break;
			case 194: d = 159; break;
			case 195: d = 36; break;
			case 196: d = 110; break;
			case 197: d = 248; break;
			case 198: d = 220; break;
			case 199: d = 180; break;
			case 200: d = 213; break;
			case 201: d = 62; break;
			case 202: d = 119; break;
			case 203: d = 165; break;
			case 204: d = 20; break;
			case 205: d = 50; break;
			case 206: d = 176; break;
			case 207: d = 185; break;
			case 208: d = 216; break;
			case 209: d = 235; break;
			case 210: d = 127; break;
			case 211: d = 138; break;
			case 212: d = 12; break;
			case 213: d = 35; break;
			case 214: d = 44; break;
			case 215: d = 56; break;
			case 216: d = 60; break;
			case 217: d = 59; break;
			case 218: d = 147; break;
			case 219: d = 86; break;
			case 220: d = 238; break;
			case 221: d = 117; break;
			case 222: d = 39; break;
			case 223: d = 160; break;
			case 224: d = 38; break;
			case 225: d = 218; break;
			case 226: d = 88; break;
			case 227: d = 158; break;
			case 228: d = 131; break;
			case 229: d = 0; break;
			case 230: d = 103; break;
			case 231: d = 255; break;
			case 232: d = 48; break;
			case 233: d = 108; break;
			case 234: d = 1; break;
			case 235: d = 24; break;
			case 236: d = 241; break;
			case 237: d = 53; break;
			case 238: d = 126; break;
			case 239: d = 28; break;
			case 240: d = 236; break;
			case 241: d = 27; break;
			case 242: d = 139; break;
			case 243: d = 61; break;
			case 244: d = 72; break;
			case 245: d = 237; break;
			case 246: d = 217; break;
			case 247: d = 73; break;
			case 248: d = 232; break;
			case 249: d = 68; break;
			case 250: d = 156; break;
			case 251: d = 85; break;
			case 252: d = 134; break;
			case 253: d = 65; break;
			case 254: d = 51; break;
			default: d = 175; break;
			}
			int valueChar = (seed & 255) - d;
			if (valueChar < 0) valueChar += 256;
			int keyChar = ((seed & 65535) >>> 8) - d;
			if (keyChar < 0) keyChar += 256;
			for (int i = 0; i < dec.length; i++) {
				if (i % 2 == 0) {
					dec[i] = (char) (dec[i] ^ valueChar);
					valueChar = (((valueChar >>> 3 | valueChar << 5) ^ dec[i]) & 255);
				} else {
					dec[i] = (char) (dec[i] ^ keyChar);
					keyChar = (((keyChar >>> 3 | keyChar << 5) ^ dec[i]) & 255);
				}
			}
			decoded[idx] = new String(dec).intern();
		}
		return decoded[idx];
	}

}
