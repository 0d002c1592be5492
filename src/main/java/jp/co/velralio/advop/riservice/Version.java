/*
 * Holds the application version string as a single public constant.
 */
package jp.co.velralio.advop.riservice;

public class Version{
	public static final String APP_VERSION = "1.00.11c";
}
