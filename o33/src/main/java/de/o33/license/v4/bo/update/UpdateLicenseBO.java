/*
 * Posts the current license's values as form parameters to the webhook URL. If the answer has a
 * 2xx status and starts with a PGP armor header, it writes that answer over the license file at
 * the DTO's path and logs the update. Each failure leaves the file untouched, except a failed
 * write.
 */
package de.o33.license.v4.bo.update;

import de.o33.license.v4.bo.LicenseFileBO;
import de.o33.license.v4.dto.LicenseDTO;
import de.o33.license.v4.exception.AutoUpdateFailedException;
import de.o33.license.v4.exception.FetchLicenseException;
import de.o33.license.v4.exception.ReplaceLicenseException;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Asks the vendor's webhook for a license of the current version and writes it over the license
 * file.
 */
public class UpdateLicenseBO {

    private final IRuntimeEnvironment context;
    private final LicenseDTO licenseDTO;
    private final String webhookUrl;

    public UpdateLicenseBO(IRuntimeEnvironment context, LicenseDTO licenseDTO, String webhookUrl) {
        this.context = context;
        this.licenseDTO = licenseDTO;
        this.webhookUrl = webhookUrl;
    }

    public void execute() throws FetchLicenseException, AutoUpdateFailedException, ReplaceLicenseException {
        final PostMethod post = new PostMethod(this.webhookUrl);
        post.addParameter("serverLicenseKey", this.licenseDTO.serverLicenseKey());
        post.addParameter("version", String.valueOf(this.licenseDTO.version()));
        // LocalDate.toString gives the ISO form that LicenseFileBO parses back.
        post.addParameter("validUntil", String.valueOf(this.licenseDTO.validUntil()));
        post.addParameter("maxAllowedUsers", String.valueOf(this.licenseDTO.maxAllowedUsers()));
        // The parameter name is the module's product number variable name, the same key the
        // license text uses.
        post.addParameter(this.licenseDTO.productNumberVarName(), this.licenseDTO.productNumber());
        final String answer;
        try {
            // Any status outside 200 to 299, such as 403, becomes FetchLicenseException before the
            // body is read.
            final int status = new HttpClient().executeMethod(post);
            if (status < 200 || status >= 300) {
                throw new FetchLicenseException();
            }
            answer = post.getResponseBodyAsString();
        } catch (IOException e) {
            throw new FetchLicenseException();
        } finally {
            // Runs on every path, including the throws above, so the connection is always
            // released.
            post.releaseConnection();
        }
        // A null body, or a body without the armor header, throws AutoUpdateFailedException and
        // leaves the file as it was.
        if (answer == null || !LicenseFileBO.isArmoredPGP(answer)) {
            throw new AutoUpdateFailedException();
        }
        try {
            // writeString truncates and overwrites the file; characters that US-ASCII cannot
            // encode make it throw, which becomes ReplaceLicenseException.
            Files.writeString(Paths.get(this.licenseDTO.path()), answer, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new ReplaceLicenseException();
        }
        this.context.getLog().info("License file " + this.licenseDTO.path() + " updated");
    }
}
