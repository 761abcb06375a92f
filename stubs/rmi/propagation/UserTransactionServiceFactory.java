/*
 * Stand-in for the commercial add-on that propagates transactions over RMI, which no registry serves:
 * builds the served standalone transaction service and, once it is initialised, installs the importing
 * and exporting manager of this folder in its place.
 */
package rmi.propagation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Properties;

import com.atomikos.icatch.config.UserTransactionService;
import com.atomikos.icatch.system.Configuration;

public class UserTransactionServiceFactory implements com.atomikos.icatch.config.UserTransactionServiceFactory {

	public UserTransactionService getUserTransactionService(Properties properties) {
		UserTransactionService service = new com.atomikos.icatch.standalone.UserTransactionServiceFactory()
				.getUserTransactionService(properties);
		RmiTransactionManager manager = new RmiTransactionManager();
		return (UserTransactionService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UserTransactionService.class }, (proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("getImportingTransactionManager") || name.equals("getExportingTransactionManager"))
						return manager;
					Object result;
					try {
						result = method.invoke(service, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					if (name.equals("init")) {
						Configuration.installImportingTransactionManager(manager);
						Configuration.installExportingTransactionManager(manager);
					}
					return result;
				});
	}
}
