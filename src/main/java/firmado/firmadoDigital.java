/*
 * Signs PDF files with a detached CMS signature through iText, taking the private key and
 * certificate chain either from the platform's KEYCHAINSTORE key store or from a PKCS#12 file.
 * Each signing method opens the source PDF, creates a signing stamper that writes to the output
 * path, sets up the signature appearance, registers Bouncy Castle, loads the key store, and passes
 * key, chain and digest to MakeSignature.signDetached, which writes the signed file. The
 * command-line entry point parses nine positional arguments and calls only the PKCS#12 method,
 * while listarKeyStore prints the keychain's aliases.
 */
package firmado;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class firmadoDigital {
    
    /**
     * Loads the KEYCHAINSTORE with a null stream and null password, so the password is used only
     * by getKey to unlock the entry named by the alias. The signature always certifies with no
     * changes allowed, is visible on page 1 in field "firma", and is made with SHA-256.
     */
    public void firmaKEYCHAINSTORE(String ALIAS_CERTIFICADO, String PASS_CERTIFICADO, String RUTA_PDF_ORIGEN,
        String RUTA_PDF_SALIDA) 
            throws GeneralSecurityException, IOException, DocumentException {

        PdfReader reader = new PdfReader(RUTA_PDF_ORIGEN);
        FileOutputStream os = new FileOutputStream(RUTA_PDF_SALIDA);
        // The '\0' keeps the source PDF's version. Without append mode the document is rewritten
        // rather than extended.
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

        appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        appearance.setVisibleSignature(new Rectangle(10, 10, 200, 50), 1, "firma");

        BouncyCastleProvider provider = new BouncyCastleProvider();
        // Provider.getName is passed to PrivateKeySignature below, so the signing itself runs
        // through Bouncy Castle.
        Security.addProvider(provider);

        KeyStore ks = KeyStore.getInstance("KEYCHAINSTORE");
        ks.load(null, null);
        PrivateKey pk = (PrivateKey) ks.getKey(ALIAS_CERTIFICADO, PASS_CERTIFICADO.toCharArray());
        Certificate[] chain = ks.getCertificateChain(ALIAS_CERTIFICADO);
        ExternalDigest digest = new BouncyCastleDigest();
        ExternalSignature signature = new PrivateKeySignature(pk, "SHA-256", provider.getName());

        // The three nulls mean no CRL, OCSP or timestamp data is embedded, and size 0 lets iText
        // estimate the space reserved for the signature.
        MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0,
                MakeSignature.CryptoStandard.CMS);

    }

    /**
     * The Float and Integer parameters are unboxed, so a null level throws NullPointerException in
     * setCertificationLevel. Null coordinates fail only at the one level that builds the
     * rectangle.
     */
    public void firmaPKCS12(String RUTA_CERTIFICADO, String PASS_CERTIFICADO, String RUTA_PDF_ORIGEN,
            String RUTA_PDF_SALIDA, Float lx, Float ly, Float rx, Float ry, Integer NIVEL_CERTIFICACION)
            throws GeneralSecurityException, IOException, DocumentException {

        PdfReader reader = new PdfReader(RUTA_PDF_ORIGEN);
        FileOutputStream os = new FileOutputStream(RUTA_PDF_SALIDA);
        // Append mode keeps the original bytes and adds the signature as an incremental update,
        // which leaves earlier signatures valid. The null temporary file keeps the work in memory.
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setReason("SII");
        appearance.setLocation("CO");
        appearance.setCertificationLevel(NIVEL_CERTIFICACION);
        // The Integer is unboxed, so this compares values. Only at this level is the signature
        // visible, with field name "firma" plus the level. At any other level it is invisible.
        if (NIVEL_CERTIFICACION == PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED) {
            appearance.setVisibleSignature(new Rectangle(lx, ly, rx, ry), 1, "firma" + NIVEL_CERTIFICACION);
            // Date.toString formats the time in the JVM's default time zone.
            appearance.setLayer2Text("Fecha de Certificación:  " + new Date().toString());
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
        }

        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream contenido_pfx = new FileInputStream(RUTA_CERTIFICADO)) {
            ks.load(contenido_pfx, PASS_CERTIFICADO.toCharArray());
        }

        // Only the first alias is used, and an empty store makes nextElement throw
        // NoSuchElementException. The same password unlocks both the file and the key.
        String alias = ks.aliases().nextElement();
        PrivateKey pk = (PrivateKey) ks.getKey(alias, PASS_CERTIFICADO.toCharArray());
        Certificate[] chain = ks.getCertificateChain(alias);
        ExternalDigest digest = new BouncyCastleDigest();
        ExternalSignature signature = new PrivateKeySignature(pk, "SHA-512", provider.getName());
        MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0,
                MakeSignature.CryptoStandard.CMS);
    }

    public void listarKeyStore()
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {

        KeyStore ks = KeyStore.getInstance("KEYCHAINSTORE");
        System.out.println(ks.getType());

        ks.load(null, null);
        Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            // Certificate entries are tested first, and an alias that is neither kind is printed
            // with "???".
            if (ks.isCertificateEntry(alias)) {
                System.out.printf("%s (certificate)\n", alias);
            } else if (ks.isKeyEntry(alias)) {
                System.out.printf("%s (key)\n", alias);
            } else {
                System.out.printf("%s (???)\n", alias);
            }
        }

    }
    public static void main(String[] args)
            throws NoSuchAlgorithmException, GeneralSecurityException, DocumentException, IOException, Exception {
        
        // With no arguments it prints only a hint and exits with status 0.
        if(args.length <= 0) {
            System.out.println("	 ");
            System.out.println("Ayuda --> java -jar firmadoDigital.jar -h");
            System.out.println("	 ");
            System.exit(0);
        }
        if ( args.length > 0){
            for (String arg: args){
                // A "-h" in either case at any position prints the usage and exits before anything
                // is parsed.
                if ( arg.toUpperCase().equals("-H") ){
                    System.out.println("	 ");
                    System.out.println("MODO DE USO (argumentos):");
                    System.out.println("	 [1] RUTA DEL CERTIFICADO");
                    System.out.println("	 [2] CLAVE PRIVADA DEL CERTIFICADO");
                    System.out.println("	 [3] RUTA DEL ARCHIVO PDF A FIRMAR");
                    System.out.println("	 [4] RUTA DEL ARCHIVO PDF FIRMADO");
                    System.out.println("	 [5] COORDENADA LX");
                    System.out.println("	 [6] COORDENADA LY");
                    System.out.println("	 [7] COORDENADA RX");
                    System.out.println("	 [8] COORDENADA RY");
                    System.out.println("	 [9] NIVEL DE CERTIFICACION");
                    System.out.println("	 ");
                    System.exit(0);
                }
            }
        }
        
        // The second argument is the certificate's password and is not shown.
        for (int i = 0; i < args.length; i++){
            // The password argument at index 1 is masked. The other arguments are echoed as given.
            System.out.println("Parametro: "+(i == 1 ? "********" : args[i]));
        }
        
        firmadoDigital app = new firmadoDigital();

        // Fewer than nine arguments throw ArrayIndexOutOfBoundsException, and non-numeric text
        // throws NumberFormatException. (lx, ly) is the lower-left corner and (rx, ry) the
        // upper-right corner in PDF units. For example, 10 10 200 50 gives a box 190 wide and 40
        // high.
        float lx = Float.parseFloat(args[4]);
        float ly = Float.parseFloat(args[5]);
        float rx = Float.parseFloat(args[6]);
        float ry = Float.parseFloat(args[7]);
        int nivel = Integer.parseInt(args[8]);

        app.firmaPKCS12(args[0], args[1], args[2], args[3], lx, ly, rx, ry, nivel);
        
    }

}
