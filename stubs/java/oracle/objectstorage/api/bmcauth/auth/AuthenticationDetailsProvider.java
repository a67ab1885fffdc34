/*
 * Stand-in for the object-storage library's signing identity: the key id and private key that
 * requests are signed with.
 */
package oracle.objectstorage.api.bmcauth.auth;

public interface AuthenticationDetailsProvider
{
  /** <tenancy>/<user>/<key fingerprint>. */
  String getKeyId();

  /** The private key in PEM form. */
  String getPrivateKeyPEM();
}
