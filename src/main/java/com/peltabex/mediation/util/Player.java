package com.peltabex.mediation.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A player of the game, e.g. in a friends list.
 */
public class Player {

	public String fuseId;
	public String accountId;
	public String alias;

	/** 
	 * Represents this <code>Player</code> in a string format.
	 * 
	 * @return A JSON representation of this <code>Player</code>.
	 */
	@Override
	public String toString() {
		String result = "{ \"Player\" : \"\" }";
		try {
			result = new JSONStringer()
				.object()
					.key("Player")
					.object()
						.key("fuseId").value(fuseId)
						.key("accountId").value(accountId)
						.key("alias").value(alias)
					.endObject()
				.endObject().toString();
		} catch (JSONException e) {};

		return result;
	}
}
