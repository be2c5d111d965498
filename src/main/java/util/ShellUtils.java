package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs shell commands for the network tool.
 */
public class ShellUtils {

	/**
	 * Runs command with the blank-separated args and returns group 1 of the first output line that
	 * matches regex. Gives null when no line matches or the command cannot run.
	 */
	public static String runAndMatch(String command, String args, String regex) {
		List<String> commandLine = new ArrayList<String>();
		commandLine.add(command);
		String trimmed = args.trim();
		if (trimmed.length() > 0) {
			commandLine.addAll(Arrays.asList(trimmed.split("\\s+")));
		}
		Pattern pattern = Pattern.compile(regex);
		Process process = null;
		try {
			process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String result = null;
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				if (result == null && matcher.matches()) {
					result = matcher.group(1);
				}
			}
			reader.close();
			return result;
		} catch (Exception ex) {
			return null;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
