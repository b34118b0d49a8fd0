package com.peltabex.mediation.util;

public class Mail {

	private int id;
	private String alias;
	private String fuseId;
	private String message;
	private String date;
	private Gift gift;

	/**
	 * Instantiates a new default mail instance.
	 */
	public Mail(){}

	/**
	 * Instantiates a new mail object.
	 *
	 * @param id the mail id
	 * @param alias the mail alias
	 * @param fuseId the fuse id of the mail
	 * @param message the message of the mail
	 * @param date the date of the mail
	 * @param gift the gift associated with the mail
	 */
	public Mail(int id, String alias, String fuseId, String message, String date, Gift gift) {
		this.id = id;
		this.alias = alias;
		this.fuseId = fuseId;
		this.message = message;
		this.date = date;
		this.gift = gift;
	}

	/**
	 * Gets the mail alias.
	 *
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Gets the date of the mail.
	 *
	 * @return the date of the mail
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Gets the fuse id.
	 *
	 * @return the fuse id
	 */
	public String getFuseId() {
		return fuseId;
	}

	/**
	 * Gets the gift associated with the mail.
	 *
	 * @return the gift associated with the mail
	 */
	public Gift getGift() {
		return gift;
	}

	/**
	 * Gets the mail id.
	 *
	 * @return the mail id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the mail alias.
	 *
	 * @param alias the alias to be set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Sets the date of the mail.
	 *
	 * @param date the date of the mail
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Sets the fuse id.
	 *
	 * @param fuseId the fuse id to be set
	 */
	public void setFuseId(String fuseId) {
		this.fuseId = fuseId;
	}

	/**
	 * Sets the gift to be associated with the mail.
	 *
	 * @param gift the gift to be associated with the mail
	 */
	public void setGift(Gift gift) {
		this.gift = gift;
	}

	/**
	 * Sets the mail id.
	 *
	 * @param id the mail id to be set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Sets the message of the mail.
	 *
	 * @param message the message to be set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Mail [id=" + id + ", alias=" + alias + ", fuseId=" + fuseId + ", message=" + message + ", date=" + date
				+ ", gift=" + gift + "]";
	}
}
