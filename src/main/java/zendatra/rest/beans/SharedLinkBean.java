/*
 * Holds the thirteen string properties of a shared link, from its identity and target item through
 * its access settings to its audit dates. Each field has a plain getter and setter pair that
 * stores and returns the value unchanged, with no validation, trimming or defaulting, so every
 * field is null until set. Dates, privileges and user lists are kept as raw strings, and parsing
 * or checking their format is left to whoever reads them.
 */
package zendatra.rest.beans;

/**
 * Bean corresponding to the JSON for a shared link.
 */
public class SharedLinkBean
{
	private String dLinkID;
	private String dLinkType;
	private String dLinkName;
	private String dLinkDesc;
	/**
	 * Stored bare, with no fFileGUID: or fFolderGUID: prefix added here, unlike the item local
	 * that createAppLink writes into the binder.
	 */
	private String fItemGUID;
	private String fOwner;
	/**
	 * Same raw string form as the privilege in an applink creation request; no set of allowed
	 * values is checked here.
	 */
	private String dLinkPrivilege;
	/**
	 * A single String despite the plural name: any list of users is held in one string whose
	 * separator this bean neither sets nor checks.
	 */
	private String dAssignedUsers;
	/**
	 * Stored and returned exactly as given, with no masking or encoding.
	 */
	private String dAccessCode;
	/**
	 * The three date fields are free-form strings; no format is parsed and no order among
	 * creation, modification and expiration is enforced.
	 */
	private String dCreatedDate;
	private String dLastModifiedDate;
	private String dExpirationDate;
	/**
	 * Independent of fOwner; nothing here ties the two together, so creator and owner can hold
	 * different values.
	 */
	private String dCreator;

	/**
	 * Get the ID of the link.
	 * @return a {@code String} containing the link's ID
	 */
	public String getdLinkID()
	{
		return dLinkID;
	}

	/**
	 * Set the link's ID.
	 * @param dLinkID a {@code String} containing the link's ID
	 */
	public void setdLinkID(String dLinkID)
	{
		this.dLinkID = dLinkID;
	}

	/**
	 * Get the link type of the link.
	 * @return a {@code String} containing the link type
	 */
	public String getdLinkType()
	{
		return dLinkType;
	}

	/**
	 * Set the link type of the link.
	 * @param linkType a {@code String} containing the link type
	 */
	public void setdLinkType(String linkType)
	{
		// The parameter name lacks the d prefix, but the value still lands in dLinkType.
		this.dLinkType = linkType;
	}

	/**
	 * Get the link name.
	 * @return a {@code String} containing the link name
	 */
	public String getdLinkName()
	{
		return dLinkName;
	}

	/**
	 * Set the link name.
	 * @param dLinkName a {@code String} containing the link name
	 */
	public void setdLinkName(String dLinkName)
	{
		this.dLinkName = dLinkName;
	}

	/**
	 * Get the link description.
	 * @return a {@code String} containing the link description
	 */
	public String getdLinkDesc()
	{
		return dLinkDesc;
	}

	/**
	 * Set the link description.
	 * @param dLinkDesc a {@code String} containing the link description
	 */
	public void setdLinkDesc(String dLinkDesc)
	{
		this.dLinkDesc = dLinkDesc;
	}

	/**
	 * Get the item's GUID.
	 * @return a {@code String} containing the item's GUID
	 */
	public String getfItemGUID()
	{
		return fItemGUID;
	}

	/**
	 * Set the item's GUID.
	 * @param itemGUID a {@code String} containing the item's GUID
	 */
	public void setfItemGUID(String itemGUID)
	{
		// The parameter name lacks the f prefix, but the value still lands in fItemGUID.
		this.fItemGUID = itemGUID;
	}

	/**
	 * Get the shared folder's item ID's owner.
	 * @return a {@code String} containing the owner's name
	 */
	public String getfOwner()
	{
		return fOwner;
	}

	/**
	 * Set the shared folder's item ID's owner.
	 * @param fOwner a {@code String} containing the owner's name
	 */
	public void setfOwner(String fOwner)
	{
		this.fOwner = fOwner;
	}

	/**
	 * Get the link privilege.
	 * @return a {@code String} containing the link privilege
	 */
	public String getdLinkPrivilege()
	{
		return dLinkPrivilege;
	}

	/**
	 * Set the link privilege.
	 * @param dLinkPrivilege a {@code String} containing the link privilege
	 */
	public void setdLinkPrivilege(String dLinkPrivilege)
	{
		this.dLinkPrivilege = dLinkPrivilege;
	}

	/**
	 * Get the assigned users.
	 * @return a {@code String} containing the assigned users
	 */
	public String getdAssignedUsers()
	{
		return dAssignedUsers;
	}

	/**
	 * Set the assigned users.
	 * @param dAssignedUsers a {@code String} containing the assigned users
	 */
	public void setdAssignedUsers(String dAssignedUsers)
	{
		this.dAssignedUsers = dAssignedUsers;
	}

	/**
	 * Get the link's access code.
	 * @return a {@code String} containing the access code
	 */
	public String getdAccessCode()
	{
		return dAccessCode;
	}

	/**
	 * Set the link's access code.
	 * @param dAccessCode a {@code String} containing the access code
	 */
	public void setdAccessCode(String dAccessCode)
	{
		this.dAccessCode = dAccessCode;
	}

	/**
	 * Get the shared link's creation date.
	 * @return a {@code String} containing the creation date
	 */
	public String getdCreatedDate()
	{
		return dCreatedDate;
	}

	/**
	 * Set the shared link's creation date.
	 * @param dCreatedDate a {@code String} containing the creation date
	 */
	public void setdCreatedDate(String dCreatedDate)
	{
		this.dCreatedDate = dCreatedDate;
	}

	/**
	 * Get the shared link's last modification date.
	 * @return a {@code String} containing the modification date
	 */
	public String getdLastModifiedDate()
	{
		return dLastModifiedDate;
	}

	/**
	 * Set the shared link's last modification date.
	 * @param dLastModifiedDate a {@code String} containing the modification date
	 */
	public void setdLastModifiedDate(String dLastModifiedDate)
	{
		this.dLastModifiedDate = dLastModifiedDate;
	}

	/**
	 * Get the expiration date.
	 * @return a {@code String} containing the expiration date
	 */
	public String getdExpirationDate()
	{
		return dExpirationDate;
	}

	/**
	 * Set the expiration date.
	 * @param dExpirationDate a {@code String} containing the expiration date
	 */
	public void setdExpirationDate(String dExpirationDate)
	{
		this.dExpirationDate = dExpirationDate;
	}

	/**
	 * Get the link's creator.
	 * @return a {@code String} containing the creator
	 */
	public String getdCreator()
	{
		return dCreator;
	}

	/**
	 * Set the link's creator.
	 * @param dCreator a {@code String} containing the creator
	 */
	public void setdCreator(String dCreator)
	{
		this.dCreator = dCreator;
	}

	/**
	 * Returns a fixed string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 172744 $";
	}
}
