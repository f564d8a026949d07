/*
 * Tests the signing command-line tool end to end against throwaway PKCS#12 keystores built with
 * the JDK's keytool and a one-page PDF built with iText, all under a per-test temporary folder.
 * Each test signs through the tool's main method or its Keychain methods, then reopens the output
 * with PdfReader to check the signature names, the cryptographic validity, the widget rectangle,
 * the certification level and the metadata. The Keychain tests first point system properties at a
 * PKCS#12 file, which the KeychainStore provider reads when the store is loaded.
 */
package firmado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class firmadoDigitalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Merging stderr into stdout lets one readAllBytes drain all output before waitFor, so the
     * child cannot block on a full pipe; the output becomes the assertion message when the exit
     * code is not zero.
     */
    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * Every call targets the same cert.p12, so successive calls add entries to one store, and the
     * first -genkeypair creates it.
     */
    String keytool(String... args) throws Exception {
        String p12 = tmp.getRoot() + "/cert.p12";
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
                "-keystore", p12, "-storetype", "PKCS12", "-storepass", "clave123"));
        command.addAll(List.of(args));
        run(command.toArray(new String[0]));
        return p12;
    }

    String keystore() throws Exception {
        return keytool("-genkeypair", "-alias", "firmante", "-keyalg", "RSA", "-dname", "CN=Prueba");
    }

    /** The stand-in Keychain: key entries "firmante" and "otro", and a trusted certificate "raiz". */
    void keychain() throws Exception {
        System.setProperty("keychain.file", keystore());
        System.setProperty("keychain.password", "clave123");
        // Generating "otro", exporting its certificate and re-importing it as "raiz" leaves two
        // key entries and one certificate entry, which is exactly what the listing test expects.
        keytool("-genkeypair", "-alias", "otro", "-keyalg", "RSA", "-dname", "CN=Otro");
        keytool("-exportcert", "-alias", "otro", "-file", tmp.getRoot() + "/otro.cer");
        keytool("-importcert", "-noprompt", "-alias", "raiz", "-file", tmp.getRoot() + "/otro.cer");
    }

    String pdf() throws Exception {
        File pdf = tmp.newFile("in.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Documento de prueba"));
        // Closing the document is what writes the finished PDF to disk.
        document.close();
        return pdf.getPath();
    }

    /**
     * Arguments are positional: keystore, password, input, output, then left, bottom, right, top
     * of the signature box, then the certification level.
     */
    static String sign(String p12, String in, String out, String level) throws Exception {
        firmadoDigital.main(new String[] {p12, "clave123", in, out, "100", "100", "300", "150", level});
        return out;
    }

    interface Call {
        void run() throws Exception;
    }

    static String printed(Call call) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes sure every println reaches the buffer; the finally block restores the
        // real stream even when the call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static PdfPKCS7 verified(AcroFields fields, String name) throws Exception {
        // Checking verify() means the digest and the signature must both match the signed bytes,
        // not just that the field exists.
        PdfPKCS7 pkcs7 = fields.verifySignature(name);
        assertTrue(name, pkcs7.verify());
        return pkcs7;
    }

    static String box(AcroFields fields, String name) {
        // Uses the first widget only; an invisible signature shows up as a zero-size rectangle,
        // for example "page 1 [0.0 0.0 0.0 0.0]".
        AcroFields.FieldPosition position = fields.getFieldPositions(name).get(0);
        Rectangle r = position.position;
        return "page " + position.page + " [" + r.getLeft() + " " + r.getBottom() + " " + r.getRight() + " " + r.getTop() + "]";
    }

    @Test
    public void helpExitsZero() throws Exception {
        // A separate JVM is started so that the exit status can be asserted; with no arguments
        // only the help hint is printed, and "-H" as the second argument prints the full usage.
        String java = System.getProperty("java.home") + "/bin/java";
        String cp = System.getProperty("java.class.path");
        assertTrue(run(java, "-cp", cp, "firmado.firmadoDigital").contains("Ayuda --> java -jar firmadoDigital.jar -h"));
        String usage = run(java, "-cp", cp, "firmado.firmadoDigital", "x", "-H");
        assertTrue(usage.contains("MODO DE USO") && usage.contains("[9] NIVEL DE CERTIFICACION"));
    }

    @Test
    public void levelOneSignsVisibleBox() throws Exception {
        String p12 = keystore(), in = pdf(), out = tmp.getRoot() + "/out.pdf";
        String printed = printed(() -> sign(p12, in, out, "1"));
        // The input path must be echoed, and the password must never appear in the output.
        assertTrue(printed, printed.contains("Parametro: " + in) && !printed.contains("clave123"));
        PdfReader reader = new PdfReader(out);
        AcroFields fields = reader.getAcroFields();
        assertEquals(List.of("firma1"), fields.getSignatureNames());
        PdfPKCS7 pkcs7 = verified(fields, "firma1");
        assertTrue(fields.signatureCoversWholeDocument("firma1"));
        assertEquals("page 1 [100.0 100.0 300.0 150.0]", box(fields, "firma1"));
        assertEquals(1, reader.getCertificationLevel());
        assertEquals("SII", pkcs7.getReason());
        assertEquals("CO", pkcs7.getLocation());
        // Reason, location and hash algorithm are not passed in, so these values are fixed inside
        // the tool.
        assertEquals("SHA512", pkcs7.getHashAlgorithm());
    }

    @Test
    public void otherLevelSignsInvisibly() throws Exception {
        PdfReader reader = new PdfReader(sign(keystore(), pdf(), tmp.getRoot() + "/out.pdf", "2"));
        List<String> names = reader.getAcroFields().getSignatureNames();
        assertEquals(1, names.size());
        // The field name is not asserted, so it is taken from the list.
        assertEquals("page 1 [0.0 0.0 0.0 0.0]", box(reader.getAcroFields(), names.get(0)));
        assertEquals(2, reader.getCertificationLevel());
    }

    @Test
    public void signingAgainKeepsFirstSignatureValid() throws Exception {
        String p12 = keystore();
        String once = sign(p12, pdf(), tmp.getRoot() + "/once.pdf", "2");
        // The once-signed file is signed again at level 1; both signatures must still verify, so
        // the second signing has to leave the first revision's bytes intact.
        AcroFields twice = new PdfReader(sign(p12, once, tmp.getRoot() + "/twice.pdf", "1")).getAcroFields();
        List<String> names = twice.getSignatureNames();
        assertEquals(2, names.size());
        verified(twice, names.get(0));
        verified(twice, names.get(1));
    }

    @Test
    public void keychainSignsWithNamedAlias() throws Exception {
        keychain();
        String out = tmp.getRoot() + "/out.pdf";
        new firmadoDigital().firmaKEYCHAINSTORE("otro", "clave123", pdf(), out);
        PdfReader reader = new PdfReader(out);
        PdfPKCS7 pkcs7 = verified(reader.getAcroFields(), "firma");
        // The subject CN=Otro proves that the named alias was used rather than the first key
        // entry.
        assertEquals("CN=Otro", pkcs7.getSigningCertificate().getSubjectX500Principal().getName());
        assertEquals("page 1 [10.0 10.0 200.0 50.0]", box(reader.getAcroFields(), "firma"));
        assertEquals(1, reader.getCertificationLevel());
        assertEquals("SHA256", pkcs7.getHashAlgorithm());
    }

    @Test
    public void keychainListsTypeAndEntries() throws Exception {
        keychain();
        List<String> lines = List.of(printed(() -> new firmadoDigital().listarKeyStore()).split("\n"));
        assertEquals("KEYCHAINSTORE", lines.get(0));
        // Aliases are sorted before comparing because the keystore does not guarantee an
        // enumeration order.
        assertEquals(List.of("firmante (key)", "otro (key)", "raiz (certificate)"), lines.subList(1, lines.size()).stream().sorted().toList());
    }
}
