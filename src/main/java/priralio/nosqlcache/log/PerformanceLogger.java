/*
 * Declares an empty class with no fields or methods.
 */
package priralio.nosqlcache.log;

public class PerformanceLogger
{
}
