/*
 * Stand-in for the credential store's entry type.
 */
package oracle.security.jps.service.credstore;

public interface Credential
{
}
