package com.game.core;

/**
 * The addresses of the game's web service: the server list, the last chosen servers,
 * and the version files and resources.
 * <p>
 * All of them hang off one base address, read once from the system property
 * {@code game.web} (for example {@code -Dgame.web=http://127.0.0.1:8081/}); without it
 * they point at this machine.
 */
public final class GameUrls
{
	/** The setting that holds the base address. */
	public static final String SETTING = "game.web";

	/** The base address (with a trailing slash) the others are made from. */
	static final String base = withSlash(System.getProperty(SETTING, "http://127.0.0.1:8081/"));

	/** Login: answers {"ipq":..,"serverList":[...]} for user, device and screen (LoginRequest). */
	public static String baseUrl = base + "login";

	/** Saves the player's last avatars (user, key, serverId=[...]) on logout (LoginController.sendLastInfo). */
	public static String serverListUrl = base + "saveServer";

	/** The player's last chosen servers: user -> {"lastSelServerList":[...]} (ServerListCallback2). */
	public static String userRegistUrl = base + "lastServer";

	/** A file of the resource folder: String.format(versionUrlFormat, fileName, ResourceDownloader.resourcePath). */
	public static String versionUrlFormat = base + "%2$s/%1$s";

	private GameUrls()
	{
	}

	private static String withSlash(String url)
	{
		return url.endsWith("/") ? url : url + "/";
	}
}
