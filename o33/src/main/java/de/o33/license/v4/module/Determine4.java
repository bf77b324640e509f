/*
 * Checks the module's license and reports the result through output variables. execute calls
 * handleLicense and joins any license exception message into one error text; when success is still
 * false afterwards, it logs that text and disables this module instance. handleLicense accepts an
 * NFR server without reading the license file. Otherwise it builds a LicenseFileBO from the
 * license resource and accepts only when every condition is valid. A license whose only fault is
 * its version triggers an update through the webhook and then re-runs execute on the same object.
 */
package de.o33.license.v4.module;

import de.o33.license.v4.bo.CallboardLicenseStringBO;
import de.o33.license.v4.bo.LicenseFileBO;
import de.o33.license.v4.bo.update.UpdateLicenseBO;
import de.o33.license.v4.exception.AutoUpdateFailedException;
import de.o33.license.v4.exception.ErrorParsingLicenseException;
import de.o33.license.v4.exception.ErrorReadingLicenseException;
import de.o33.license.v4.exception.FetchLicenseException;
import de.o33.license.v4.exception.FileIsNotPGPException;
import de.o33.license.v4.exception.InvalidPublicKeyException;
import de.o33.license.v4.exception.MissingLicenseFileException;
import de.o33.license.v4.exception.ReplaceLicenseException;
import de.o33.license.v4.exception.TamperedLicenseException;
import de.o33.license.v4.util.DateTimeUtil;
import de.o33.license.v4.util.IDateTimeUtil;
import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.jpa.v3.License;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceProject;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

@Function(visibility = Visibility.Private)
public class Determine4 implements IBaseExecutable {
    private static final String ERROR_MSG = "There is an issue with your license:\n";

    @InputVar(type = VariableType.FILE_RESOURCE)
    public String license;

    @InputVar(type = VariableType.STRING)
    public String productNumberVarName;

    @InputVar(type = VariableType.LIST)
    public ArrayList<ArrayList<String>> groupLoginIds;

    @InputVar(type = VariableType.STRING)
    public String webhookUrl = "http://license.vendor.example:8000/hooks/create-muv-license-webhook";

    @OutputVar(type = VariableType.BOOLEAN)
    public boolean success = false;

    @OutputVar(type = VariableType.BOOLEAN)
    public boolean isNFR = false;

    @OutputVar(type = VariableType.STRING)
    public String encMaxAllowedUsers = "";

    /**
     * Counts update attempts across the nested execute calls on this instance and is never reset:
     * the first and second attempts each re-run execute, and the third does not.
     */
    private int retries = 0;

    @Override
    public void execute(final IRuntimeEnvironment context) {
        final Log log = context.getLog();
        final StringBuilder sb = new StringBuilder(ERROR_MSG);
        try {
            handleLicense(context, DateTimeUtil.getInstance());
        } catch (MissingLicenseFileException | AutoUpdateFailedException | ErrorReadingLicenseException |
                 ErrorParsingLicenseException | TamperedLicenseException | InvalidPublicKeyException |
                 FileIsNotPGPException | FetchLicenseException | ReplaceLicenseException e) {
            // Known license exceptions add their message; any other exception adds only a generic
            // line, so its details are not logged.
            sb.append("\n - ").append(e.getMessage()).append(" - \n");
        } catch (Exception e) {
            sb.append("\n - Error in module.\n");
        }
        // Re-runs call execute on the same object, so this check also runs in the outer call after
        // a nested call returns, and reads whatever success that call left.
        if (!success) {
            log.error(sb.toString());
            this.deactivate(context);
        }
    }

    void handleLicense(final IRuntimeEnvironment context, final IDateTimeUtil dateTimeUtil) throws ErrorReadingLicenseException, TamperedLicenseException, ErrorParsingLicenseException, FileIsNotPGPException, InvalidPublicKeyException, FetchLicenseException, ReplaceLicenseException, AutoUpdateFailedException, URISyntaxException, MissingLicenseFileException, InterruptedException {

        final File path = context.findResourceFile(this.license);
        final CallboardLicenseStringBO callboardLicenseStringBO = new CallboardLicenseStringBO();

        if (this.isNFR(context)) {
            // nextInt excludes its upper bound, so the random limit lies between 500 and 999
            // inclusive.
            int maxAllowed = ThreadLocalRandom.current().nextInt(500, 1000);
            encMaxAllowedUsers = callboardLicenseStringBO.getMaxAllowedUsersAsEncodedString(maxAllowed);
            this.isNFR = true;
            this.success = true;
            return;
        }

        // The null check follows the NFR branch, so a missing file fails only non-NFR servers.
        if (path == null) {
            throw new MissingLicenseFileException();
        }

        final LicenseFileBO licenseFileBO;
        // Only a list with exactly one entry passes its first inner list on; a null, empty or
        // longer list passes null.
        if (this.groupLoginIds != null && this.groupLoginIds.size() == 1) {
            licenseFileBO = new LicenseFileBO(context, path.getPath(), this.productNumberVarName, this.groupLoginIds.get(0), dateTimeUtil);
        } else {
            licenseFileBO = new LicenseFileBO(context, path.getPath(), this.productNumberVarName, null, dateTimeUtil);
        }
        if (licenseFileBO.allValid()) {
            this.success = true;
            final int maxAllowedUser = licenseFileBO.getMaxAllowedUser();
            encMaxAllowedUsers = callboardLicenseStringBO.getMaxAllowedUsersAsEncodedString(maxAllowedUser);
        } else if (licenseFileBO.getNumInvalidConditions() == 1 && licenseFileBO.isInvalidVersion()) {
            final UpdateLicenseBO updateLicenseBO = new UpdateLicenseBO(context, licenseFileBO.getLicenseDTO(), this.webhookUrl);
            updateLicenseBO.execute();
            this.retries += 1;
            if (this.retries <= 2) {
                // After one second, the whole check runs again, and the license resource is looked
                // up afresh.
                Thread.sleep(1000);
                this.execute(context);
            }
        } else {
            // success stays false here, so execute logs the error text and deactivates the
            // instance.
            licenseFileBO.printInvalidCauses();
        }
    }

    private void deactivate(final IRuntimeEnvironment context) {
        try {
            final ModuleInstance thisInstance = context.getInvocationInfo().getModuleInstance();
            final ModuleRegistry moduleRegistry = (ModuleRegistry) context.provider().fetch(ModuleRegistry.class);
            // Only an enabled instance is edited: its editable copy is marked inactive and, after
            // a short pause, saved through updateModuleInstance.
            if (!thisInstance.getDisabled()) {
                ModuleInstanceProject iEditable = moduleRegistry.getInstance4Edit(thisInstance.getId());
                moduleRegistry.activateModuleInstance(iEditable, false);
                Thread.sleep(100L);
                moduleRegistry.updateModuleInstance(iEditable);
            }
        } catch (Exception e) {
            // swallow errors
        }
    }

    private boolean isNFR(final IRuntimeEnvironment context) {
        try {
            final LicenseComponent licenseComponent = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
            if (licenseComponent == null) {
                return false;
            }
            final License serverLicense = licenseComponent.getServerLicense();
            // A null license or a blank product name falls through to false. Otherwise the name
            // matches when it contains "NFR" or "nfr", so a name containing "Nfr" does not match.
            if (serverLicense != null && StringUtils.isNotBlank(serverLicense.getProductName())) {
                return StringUtils.containsAny(serverLicense.getProductName(), "NFR", "nfr");
            }
        } catch (Exception e) {
            // A lookup error is logged and treated as not NFR, so the license file check still
            // runs.
            context.getLog().error(e);
        }
        return false;
    }
}
