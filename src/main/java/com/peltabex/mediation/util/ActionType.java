package com.peltabex.mediation.util;

/**
 * The SDK's server actions, by the codes the server uses for them (e.g. in the response time
 * tracking list).
 */
public enum ActionType {

	/** An action code this SDK does not know. */
	UNKNOWN(0),

	SESSION_START(1),
	REGISTER_EVENT(2),
	AD_CHECK(3),
	AD_SHOW(4),
	GAME_DATA_GET(5),
	GAME_DATA_SET(6),
	FRIENDS_LIST(7),
	PURCHASE(8),
	SERVER_TIME(9);

	/** The action code. */
	private final int code;

	private ActionType(int code) {
		this.code = code;
	}

	/**
	 * Gets the action type for a given code.
	 *
	 * @param code the action code
	 * @return the matching action type, or UNKNOWN
	 */
	public static ActionType getActionTypeByCode(int code) {
		for (ActionType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
