/*
 * Carries the result of applink creation back to the client. After CREATE_APP_LINK succeeds,
 * createAppLink copies the binder locals named dAppLinkAccessToken, dAppLinkID,
 * dAppLinkRefreshToken and dEmbedUrl into these fields. JsonUtils.convertBeanToJSON then turns the
 * bean into the body of a 201 response. The setters store whatever the binder returned, with no
 * check or conversion.
 */
package zendatra.rest.beans;

/**
 * Bean to construct the response for creating an applink.
 */
public class AppLinkCreateResponseBean
{
	/**
	 * Each value is taken as is from the binder local of the same name, so its content is whatever
	 * the service left in the binder.
	 */
	private String dAppLinkID;
	private String dAppLinkAccessToken;
	private String dAppLinkRefreshToken;
	private String dEmbedUrl;
	
	/**
	 * Get the app link ID.
	 * @return a {@code String} containing the app link ID
	 */
	public String getdAppLinkID()
	{
		return dAppLinkID;
	}
	
	/**
	 * Set the app link ID.
	 * @param dAppLinkID a {@code String} containing the app link ID
	 */
	public void setdAppLinkID(String dAppLinkID)
	{
		this.dAppLinkID = dAppLinkID;
	}
	
	/**
	 * Get the app link access token.
	 * @return a {@code String} containing the app link access token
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
	 * @return a {@code String} containing the app link refresh token
	 */
	public String getdAppLinkRefreshToken()
	{
		return dAppLinkRefreshToken;
	}
	
	/**
	 * Set the app link refresh token.
	 * @param dAppLinkRefreshToken a {@code String} containing the app
	 * link refresh token
	 */
	public void setdAppLinkRefreshToken(String dAppLinkRefreshToken)
	{
		this.dAppLinkRefreshToken = dAppLinkRefreshToken;
	}
	
	/**
	 * Get the app link embed URL.
	 * @return a {@code String} containing the app link embed URL
	 */
	public String getdEmbedUrl()
	{
		return dEmbedUrl;
	}
	
	/**
	 * Set the app link embed URL.
	 * @param dEmbedUrl a {@code String} containing the app link embed URL
	 */
	public void setdEmbedUrl(String dEmbedUrl)
	{
		this.dEmbedUrl = dEmbedUrl;
	}
	
	/**
	 * Returns a fixed string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173271 $";
	}
}
