package certa.mentor.tool;

public class VersionInfo {
	public static final String fullString = "1.0";
}
