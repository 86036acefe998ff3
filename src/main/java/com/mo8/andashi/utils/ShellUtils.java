package com.mo8.andashi.utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs command lines as root through the su found on PATH, as a phone does: the command line is
 * written to su's stdin, which is then closed.
 */
public class ShellUtils {

	/**
	 * 1 once su ran a command as uid 0, -1 when PATH holds no su. A refusal (0) is not kept, so
	 * root granted later is seen on the next check.
	 */
	private static volatile int rooted = 0;

	public static boolean hasRooted() {
		return get_hasRooted() > 0;
	}

	/**
	 * 1: su runs commands as root; 0: su is there but refuses; -1: no su on PATH, no way to root.
	 */
	public static int get_hasRooted() {
		if (rooted != 0) {
			return rooted;
		}
		if (!hasSu()) {
			rooted = -1;
		} else {
			String out = run("id");
			rooted = (out != null && out.contains("uid=0")) ? 1 : 0;
		}
		return rooted;
	}

	/**
	 * 以root身份执行命令行，退出码为0时返回true
	 */
	public static boolean runCmdWithoutResult(String cmd) {
		return run(cmd) != null;
	}

	private static boolean hasSu() {
		String path = System.getenv("PATH");
		if (path == null) {
			return false;
		}
		for (String dir : path.split(":")) {
			if (dir.length() > 0 && new File(dir, "su").canExecute()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns su's output (stdout and stderr) when it exited 0, else null.
	 */
	private static String run(String cmd) {
		Process process = null;
		try {
			process = new ProcessBuilder("su").redirectErrorStream(true).start();
			OutputStream os = process.getOutputStream();
			os.write((cmd + "\n").getBytes("UTF-8"));
			os.flush();
			os.close();
			InputStream is = process.getInputStream();
			StringBuilder sb = new StringBuilder();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, len, "UTF-8"));
			}
			return process.waitFor() == 0 ? sb.toString() : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
