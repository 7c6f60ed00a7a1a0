/*
 * Hands out R ids from the com.jz550.xlddz package, so callers elsewhere need not import it.
 */
package res.game;

import com.jz550.xlddz.R;

/**
 * The resource ids that the bridge and the WeChat activities look up.
 */
public class Resource {
	public static int GetWXAppID() {
		return R.string.wx_app_id;
	}

	public static int GetLogo144x144() {
		return R.drawable.logo_144_144;
	}
}
