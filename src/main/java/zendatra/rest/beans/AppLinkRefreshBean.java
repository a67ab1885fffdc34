/*
 * Pairs an applink access token with its refresh token and serves both directions of a token
 * refresh. refreshAppLinkAccessToken parses the request body into one of these and copies its
 * non-null tokens into the binder. After GET_APP_LINK_ACCESS_TOKEN it builds a fresh one from the
 * binder and serializes it as the response.
 */
package zendatra.rest.beans;

/**
 * Bean to refresh an access token for an applink.
 */
public class AppLinkRefreshBean
{
	private String dAppLinkAccessToken;
	private String dAppLinkRefreshToken;
	
	/**
	 * Get the app link access token.
	 * @return the dAppLinkAccessToken a {@code String} containing the app 
	 * link access token
	 */
	public String getdAppLinkAccessToken()
	{
		return dAppLinkAccessToken;
	}
	
	/**
	 * Set the app link access token.
	 * @param dAppLinkAccessToken a {@code String} containing the app link 
	 * access token
	 */
	public void setdAppLinkAccessToken(String dAppLinkAccessToken)
	{
		this.dAppLinkAccessToken = dAppLinkAccessToken;
	}
	
	/**
	 * Get the app link refresh token.
	 * @return the dAppLinkRefreshToken a {@code String} containing the app
	 * link refresh token
	 */
	public String getdAppLinkRefreshToken()
	{
		return dAppLinkRefreshToken;
	}
	
	/**
	 * Set the app link refresh token. 
	 * @param dAppLinkRefreshToken a {@code String} containing the app link 
	 * refresh token
	 */
	public void setdAppLinkRefreshToken(String dAppLinkRefreshToken)
	{
		this.dAppLinkRefreshToken = dAppLinkRefreshToken;
	}
	
	/**
	 * Returns a fixed string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173271 $";
	}
}
