/*
 * Holds the four optional values a client sends when asking for an applink.
 * WCCAppLinksRestImplementation.createAppLink fills one from the request body through
 * JsonUtils.parseToBean. It then copies each value that is not null into the service binder, under
 * a key equal to the field's name, before running CREATE_APP_LINK. The accessors do no checks, so
 * empty or malformed strings reach the service unchanged.
 */
package zendatra.rest.beans;

/**
 * Bean corresponding to the JSON for an applink creation request.
 */
public class AppLinkCreateRequestBean
{
	/**
	 * Every field starts null and stays null when the request leaves it out; a null value is
	 * skipped rather than written to the binder.
	 */
	private String dAssignedUser;
	private String dLinkPrivilege;
	private String dUserLocale;
	private String dUserTimeZone;

	/**
	 * Get the assigned user for an applink.
	 * @return a {@code String} containing the assigned user
	 */
	public String getdAssignedUser()
	{
		return dAssignedUser;
	}

	/**
	 * Set the assigned user for an applink.
	 * @param dAssignedUser a {@code String} containing the assigned user
	 */
	public void setdAssignedUser(String dAssignedUser)
	{
		this.dAssignedUser = dAssignedUser;
	}

	/**
	 * Get the link privilege for an applink.
	 * @return a {@code String} containing the link privilege
	 */
	public String getdLinkPrivilege()
	{
		return dLinkPrivilege;
	}

	/**
	 * Set the link privilege for an applink.
	 * @param dLinkPrivilege a {@code String} containing the link privilege
	 */
	public void setdLinkPrivilege(String dLinkPrivilege)
	{
		this.dLinkPrivilege = dLinkPrivilege;
	}

	/**
	 * Get the user locale to set when the user is assigned to the applink.
	 * @return a {@code String} containing the user locale
	 */
	public String getdUserLocale()
	{
		return dUserLocale;
	}

	/**
	 * Set the user locale to set when the user is assigned to the applink.
	 * @param dUserLocale a {@code String} containing the user locale
	 */
	public void setdUserLocale(String dUserLocale)
	{
		this.dUserLocale = dUserLocale;
	}

	/**
	 * Get the user time zone to set when the user is assigned to the
	 * applink.
	 * @return a {@code String} containing the user time zone
	 */
	public String getdUserTimeZone()
	{
		return dUserTimeZone;
	}

	/**
	 * Set the user time zone to set when the user is assigned to the
	 * applink.
	 * @param dUserTimeZone a {@code String} containing the user time zone
	 */
	public void setdUserTimeZone(String dUserTimeZone)
	{
		this.dUserTimeZone = dUserTimeZone;
	}

	/**
	 * Returns a fixed string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173271 $";
	}
}
