// Stand-in for the PBX host: runs one module function as the host would, over the other stand-ins.
package stub;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.starface.license.manager.LicenseComponent;
import de.vertico.starface.StarfaceDataSource;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * Settings: host.db.url, host.db.user, host.db.password, host.resources (resource folder),
 * host.version (PBX version) and host.callLegId (the caller of the active call; none without it).
 */
public class Host implements IAGIRuntimeEnvironment, IAGIRuntimeEnvironment.Provider {

    public static final File MODULE_REPO = new File("/var/starface/module/modules/repo");

    private final Log log;
    private final ModuleInstance instance = new ModuleInstance("1");
    private final Map<Class<?>, Object> components;

    public Host(final Log log) {
        this.log = log;
        MODULE_REPO.mkdirs();
        components = Map.of(StarfaceDataSource.class, new StarfaceDataSource(),
                ModuleRegistry.class, new ModuleRegistry(log, instance),
                ExecutorComponent.class, new ExecutorComponent(),
                LicenseComponent.class, new LicenseComponent(),
                ModuleBusinessObject.class, new ModuleBusinessObject(log));
    }

    /** Arguments: the function class, then name=value for its input fields; prints its output fields. */
    public static void main(final String[] args) throws Exception {
        final IBaseExecutable function = (IBaseExecutable) Class.forName(args[0]).getConstructor().newInstance();
        for (final String arg : List.of(args).subList(1, args.length)) {
            final String[] pair = arg.split("=", 2);
            final Field field = function.getClass().getField(pair[0]);
            if (!field.isAnnotationPresent(InputVar.class)) {
                throw new IllegalArgumentException(pair[0] + " is no input");
            }
            final Class<?> type = field.getType();
            field.set(function, type == int.class || type == Integer.class ? Integer.valueOf(pair[1])
                    : type == boolean.class || type == Boolean.class ? Boolean.valueOf(pair[1]) : pair[1]);
        }
        final SimpleLog log = new SimpleLog("host");
        log.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
        function.execute(new Host(log));
        for (final Field field : function.getClass().getFields()) {
            if (field.isAnnotationPresent(OutputVar.class)) {
                System.out.println(field.getName() + "=" + field.get(function));
            }
        }
    }

    @Override
    public Provider provider() {
        return this;
    }

    @Override
    public <T> T fetch(final Class<T> type) {
        return type.cast(components.get(type));
    }

    @Override
    public Log getLog() {
        return log;
    }

    @Override
    public File findResourceFile(final String name) {
        final File file = name == null ? null : new File(System.getProperty("host.resources", "resources"), name);
        return file != null && file.isFile() ? file : null;
    }

    @Override
    public InvocationInfo getInvocationInfo() {
        return () -> instance;
    }

    @Override
    public ModelCall getModelCall() {
        final String callLegId = System.getProperty("host.callLegId");
        return callLegId == null ? null : () -> () -> UUID.fromString(callLegId);
    }
}
