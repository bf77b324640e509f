/*
 * Loads a license from a path. It reads the bytes, rejects anything that does not start with a PGP
 * armor header, verifies the one-pass signature against the key ring loaded from a class-path
 * resource, and parses the signed text as properties into a LicenseDTO. From those values the
 * constructor builds five conditions, and keeps the version condition in its own field as well.
 * The query methods run isValid again on every call, so the expiry check uses the date at call
 * time, not at load time.
 */
package de.o33.license.v4.bo;

import de.o33.license.v4.bo.validate.condition.Condition;
import de.o33.license.v4.bo.validate.condition.ExpiryCondition;
import de.o33.license.v4.bo.validate.condition.MaxUsersCondition;
import de.o33.license.v4.bo.validate.condition.ProductCondition;
import de.o33.license.v4.bo.validate.condition.StarfaceServerLicenseCondition;
import de.o33.license.v4.bo.validate.condition.VersionCondition;
import de.o33.license.v4.dto.LicenseDTO;
import de.o33.license.v4.exception.ErrorParsingLicenseException;
import de.o33.license.v4.exception.ErrorReadingLicenseException;
import de.o33.license.v4.exception.FileIsNotPGPException;
import de.o33.license.v4.exception.InvalidPublicKeyException;
import de.o33.license.v4.exception.TamperedLicenseException;
import de.o33.license.v4.util.IDateTimeUtil;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;

/**
 * A license file: an ASCII-armored OpenPGP message signed by the vendor, whose text holds the
 * license's values as Java properties, and the conditions those values must meet.
 */
public class LicenseFileBO {

    /** The vendor's public key; the project holds none, so every license is refused. */
    private static final String PUBLIC_KEY = "/de/o33/license/v4/publicKey.asc";

    /**
     * Used by the server-license condition and for logging failed conditions.
     */
    private final IRuntimeEnvironment context;
    private final LicenseDTO licenseDTO;
    private final VersionCondition versionCondition;
    /**
     * Built with List.of, so it cannot change; its order is the order in which failures are
     * logged.
     */
    private final List<Condition> conditions;

    public LicenseFileBO(IRuntimeEnvironment context, String path, String productNumberVarName, List<String> groupLoginIds,
                         IDateTimeUtil dateTimeUtil) throws ErrorReadingLicenseException, FileIsNotPGPException,
            InvalidPublicKeyException, TamperedLicenseException, ErrorParsingLicenseException {
        this.context = context;
        final byte[] content;
        try {
            // Any IOException, including a file that does not exist, becomes
            // ErrorReadingLicenseException.
            content = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new ErrorReadingLicenseException();
        }
        // Decoding as US-ASCII is enough because only the leading header is compared; bytes that
        // are not ASCII cannot produce a false match.
        if (!isArmoredPGP(new String(content, StandardCharsets.US_ASCII))) {
            throw new FileIsNotPGPException();
        }
        // The key ring is read before the signature is checked, so a missing key resource fails
        // with InvalidPublicKeyException even for a well-formed file.
        final byte[] signedText = verify(content, readPublicKeys());
        try {
            final Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(signedText));
            // A missing serverLicenseKey trips requireNonNull, and a missing or malformed version,
            // validUntil (ISO yyyy-MM-dd) or maxAllowedUsers throws from parseInt or
            // LocalDate.parse; all of these are RuntimeExceptions mapped below. An absent product
            // number only leaves productNumber null, which makes ProductCondition fail instead of
            // parsing.
            this.licenseDTO = new LicenseDTO(path, Objects.requireNonNull(properties.getProperty("serverLicenseKey")),
                    Integer.parseInt(properties.getProperty("version")), LocalDate.parse(properties.getProperty("validUntil")),
                    Integer.parseInt(properties.getProperty("maxAllowedUsers")), productNumberVarName,
                    productNumberVarName == null ? null : properties.getProperty(productNumberVarName));
        } catch (IOException | RuntimeException e) {
            throw new ErrorParsingLicenseException();
        }
        // Kept apart so that isInvalidVersion can test the version alone.
        this.versionCondition = new VersionCondition(this.licenseDTO.version());
        this.conditions = List.of(new StarfaceServerLicenseCondition(context, this.licenseDTO.serverLicenseKey()),
                this.versionCondition, new ExpiryCondition(dateTimeUtil, this.licenseDTO.validUntil()),
                new ProductCondition(productNumberVarName, this.licenseDTO.productNumber()),
                new MaxUsersCondition(groupLoginIds, this.licenseDTO.maxAllowedUsers()));
    }

    /**
     * @return true if the text begins with a PGP armor header line
     */
    public static boolean isArmoredPGP(String text) {
        // Only a prefix check: an armored file without a valid signed message passes here and is
        // refused later in verify.
        return text.startsWith("-----BEGIN PGP ");
    }

    private static PGPPublicKeyRingCollection readPublicKeys() throws InvalidPublicKeyException {
        // The leading slash resolves the name from the class-path root; a null stream means the
        // resource is absent.
        try (InputStream in = LicenseFileBO.class.getResourceAsStream(PUBLIC_KEY)) {
            if (in == null) {
                throw new InvalidPublicKeyException();
            }
            // getDecoderStream accepts both armored and binary key data.
            return new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
        } catch (IOException | PGPException e) {
            throw new InvalidPublicKeyException();
        }
    }

    /**
     * @return the signed text, if one of the keys made its signature
     */
    private static byte[] verify(byte[] content, PGPPublicKeyRingCollection keys) throws TamperedLicenseException {
        try {
            // getDecoderStream removes the ASCII armor, so the factory reads binary packets.
            PGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(content)));
            Object object = factory.nextObject();
            // One layer of compression is unwrapped, so compressed and uncompressed signed
            // messages are read the same way.
            if (object instanceof PGPCompressedData) {
                factory = new BcPGPObjectFactory(((PGPCompressedData) object).getDataStream());
                object = factory.nextObject();
            }
            // Expects the packet order one-pass signature list, literal data, signature list, and
            // uses only the first one-pass signature; any other shape throws ClassCastException,
            // which is caught below.
            final PGPOnePassSignature onePassSignature = ((PGPOnePassSignatureList) object).get(0);
            // The literal data must be read in full before the factory can reach the signature
            // packet that follows it.
            final byte[] signedText = ((PGPLiteralData) factory.nextObject()).getInputStream().readAllBytes();
            // Finds the signer by key ID; an unknown signer leaves key null and goes straight to
            // the tamper exception.
            final PGPPublicKey key = keys.getPublicKey(onePassSignature.getKeyID());
            if (key != null) {
                onePassSignature.init(new BcPGPContentVerifierBuilderProvider(), key);
                onePassSignature.update(signedText);
                // Checks against the first signature in the trailing list.
                if (onePassSignature.verify(((PGPSignatureList) factory.nextObject()).get(0))) {
                    return signedText;
                }
            }
        } catch (IOException | PGPException | RuntimeException e) {
            // not a signed message: it cannot be trusted either
        }
        // Reached on an unknown signer, a signature that does not match, or any error while
        // parsing.
        throw new TamperedLicenseException();
    }

    public boolean allValid() {
        return getNumInvalidConditions() == 0;
    }

    public int getNumInvalidConditions() {
        // Runs every condition again on each call; the result ranges from 0 to 5.
        return (int) this.conditions.stream().filter(condition -> !condition.isValid()).count();
    }

    public boolean isInvalidVersion() {
        return !this.versionCondition.isValid();
    }

    public int getMaxAllowedUser() {
        return this.licenseDTO.maxAllowedUsers();
    }

    public void printInvalidCauses() {
        // Logs one error line for each failing condition, in list order, as evaluated at the time
        // of the call.
        this.conditions.stream().filter(condition -> !condition.isValid())
                .forEach(condition -> this.context.getLog().error(condition.getError()));
    }

    public LicenseDTO getLicenseDTO() {
        return this.licenseDTO;
    }
}
