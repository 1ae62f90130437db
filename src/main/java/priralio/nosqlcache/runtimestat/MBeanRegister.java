/*
 * Registers the six runtime beans with the platform MBean server, each under the name its class
 * builds. Registration runs in order, and any exception stops the rest. A second call fails on the
 * first name with InstanceAlreadyExistsException, so beans already registered stay and nothing is
 * added. Errors are only printed, never rethrown.
 */
package priralio.nosqlcache.runtimestat;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeanRegister {
        
    public static void registerBeans() {
        
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        
            server.registerMBean(new ConnectionPolicyImpl(), new ObjectName(ConnectionPolicyImpl.getObjectName()));
            server.registerMBean(new LoggingPolicyImpl(), new ObjectName(LoggingPolicyImpl.getObjectName()));
            server.registerMBean(new StatisticsPolicyImpl(), new ObjectName(StatisticsPolicyImpl.getObjectName()));
            server.registerMBean(new RedisConnecctionStatImpl(), new ObjectName(RedisConnecctionStatImpl.getObjectName()));
            server.registerMBean(new HBaseConnectionStatImpl(), new ObjectName(HBaseConnectionStatImpl.getObjectName()));
            server.registerMBean(new RedisConnecctionImpl(), new ObjectName(RedisConnecctionImpl.getObjectName()));
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
