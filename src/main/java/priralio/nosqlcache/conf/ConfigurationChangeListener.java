/*
 * Callback with one method for reacting to a configuration change.
 */
package priralio.nosqlcache.conf;

public interface ConfigurationChangeListener {
    public void updateConfigurations();
}
