// Stand-in for the macOS Keychain, which these machines lack: a JCA provider offering KeyStore type
// "KeychainStore" whose store, on load, reads the PKCS#12 file named by the system properties
// keychain.file and keychain.password, through Bouncy Castle's own PKCS#12 keystore.
package keychain;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

public class KeychainStore extends Provider {

    public KeychainStore() {
        super("KeychainStore", "1.0", "Stand-in for the macOS Keychain, read from a PKCS#12 file");
        put("KeyStore.KeychainStore", Spi.class.getName());
    }

    public static class Spi extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {
        @Override
        public void engineLoad(InputStream ignored, char[] none)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try (InputStream in = new FileInputStream(System.getProperty("keychain.file"))) {
                super.engineLoad(in, System.getProperty("keychain.password").toCharArray());
            }
        }
    }
}
